/*
 * Loads and draws multi-part animated sprites described by a binary .dat table plus PNG or JPG
 * images, and holds static helpers for pixel arrays and PNG palette recoloring. An instance is
 * built by loadData, which reads the tables and sizes the image slots; images are then marked used
 * and loadSprites fetches either one file per image or whole sheets that cutSheet slices by clip
 * rectangle. Groups point to runs of frames, frames point to runs of parts, and each part places
 * one image with an offset and a transform; draw, accumulateBounds and getFrameImage all walk this
 * same chain. Per-group bounding boxes are rebuilt after each load or rescale and drive anchoring,
 * sizes and pointer hit tests.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	static boolean enabled;
	/**
	 * When set, filtered or debug loading reads the PNG bytes itself and tries PngDecoder before
	 * falling back to Image.createImage.
	 */
	static boolean debug;
	/**
	 * Incremented once per drawImage or drawRegion issued by draw, counted separately for the
	 * camera and the Graphics target.
	 */
	private static int drawCount;
	/**
	 * Pairs per group: start index into frameRanges, then the group's total frame length, so the
	 * group count is length >> 1.
	 */
	short[] groupRanges;
	/**
	 * Triples per frame entry: how many animation frames it lasts, start index into partData, and
	 * number of parts.
	 */
	private short[] frameRanges;

	/**
	 * Quads per part: x offset, y offset, transform bits, and image index.
	 */
	private short[] partData;
	private Image[] images;
	/**
	 * Per group {minX, minY, maxX, maxY} over all its frames' parts, filled by buildBounds.
	 */
	short[][] bounds;
	/**
	 * Pairs per group: start index into pointData and number of points.
	 */
	short[] pointRanges;
	short[][] pointData;
	/**
	 * Whole sheet images, indexed by sheet number; while non-null, draw cuts regions from these at
	 * draw time instead of using images.
	 */
	private Image[] rawImages;
	/**
	 * Sheet number for each image slot.
	 */
	private short[] imageIndex;
	/**
	 * Four shorts per image slot (x, y, width, height) inside its sheet; null means each image is
	 * its own file.
	 */
	private short[] clipRects;
	/**
	 * Marks which image slots loadSprites should fetch; markUsed and markAllUsed set entries.
	 */
	private boolean[] usedFlags;
	private String baseName;
	private ColorFilter filter;
	/**
	 * Global switch read by draw to mirror every part horizontally.
	 */
	static boolean mirror;
	/**
	 * Extra pixels added on every side of a drawn box when hitTest checks the pointer.
	 */
	static int margin;
	/**
	 * Shared by all instances; drawTiled saves the caller's clip here and restores it after
	 * tiling.
	 */
	private static int savedClipX,savedClipY,savedClipWidth,savedClipHeight;
	/**
	 * Indexed [vx][vy][image]: copies of every image resampled at a grid of sub-pixel offsets by
	 * buildVariants.
	 */
	private Image[][][] scaledVariants;
	private int variantsX;
	private int variantsY;

	/**
	 * Reads a short count followed by that many big-endian shorts; a count of zero or less yields
	 * null rather than an empty array.
	 */
	private static short[] readShortArray( DataInputStream stream ) throws IOException{
		GameController.refreshBusy();
		short[] arr;
		short n;
		if ( ( n=stream.readShort() )<=0 )	return null;
		arr = new short[n];
		for ( int i=0; i<arr.length; i++ )	arr[i] = stream.readShort();
		return arr;
	}

	/**
	 * Reads a count of nested arrays, each in readShortArray form, so any single entry can be
	 * null.
	 */
	private short[][] readShortArrays( DataInputStream stream ) throws IOException{
		short n;
		if ((n=stream.readShort())<=0)	return null;
		short[][] arrs= new short[n][];
		for ( int i=0; i<arrs.length; i++ ){
				arrs[i] = readShortArray( stream );
		}
		return arrs;
	}

	static Sprite load( String name,int divisor ){
		return load( name,null,true,0,0,false,1 );
	}
	static Sprite load( String name,ColorFilter pak,int divisor ){
		return load( name,pak,true,0,0,false,1 );
	}

	static Sprite load( String name,boolean load,int divisor ){
		return load( name,null,false,0,0,false,1);
	}

	static Sprite load( String base ){
		return load( base,null,true,0,0,false );
	}
	static Sprite load( String base,boolean patch ){
		return load( base,null,false,0,0,false );
	}

	/**
	 * Loads and cuts all images and scales them by factor/total; equal factor and total means no
	 * scaling.
	 */
	static Sprite load( String base,int factor,int total,boolean blur ){
		return load( base,null,true,factor,total,blur );
	}
	/**
	 * Reads the tables and, when load is true, marks every image used and loads them all; any
	 * IOException turns into a null result.
	 */
	static Sprite load( String base,ColorFilter pak,boolean load,int factor,int total,boolean blur ){
		new StringBuffer().append("load: ").append(base).append(" ").append(pak).append(" ").append(load).toString();
		Sprite res = new Sprite();
		try{
			res.loadData( base,pak,0 );
			if ( load ){
				res.markAllUsed( true );
				res.loadSprites( false,factor,total,blur,0 );
			}
		}catch( IOException e ){
			e.toString();
			return null;
		}
		return res;
	}

	/**
	 * A positive divisor makes loadData and loadSprites open resources through
	 * Main.openResourceUnchecked instead of Main.openResource.
	 */
	private static Sprite load(String base, ColorFilter pak, boolean load, int factor, int total, boolean blur, int divisor) {
		new StringBuffer().append("load: ").append(base).append(" ").append(pak).append(" ").append(load).toString();
		Sprite res = new Sprite();
		try{
			res.loadData( base,pak,divisor );
			if ( load ){
				res.markAllUsed( true );
				res.loadSprites( false,0,0,false,divisor );
			}
		}catch( IOException e ){
			e.toString();
			return null;
		}
		return res;
	}

	/**
	 * The .dat stream must hold its sections in exactly this order, since each read consumes the
	 * next length-prefixed block.
	 */
	private void loadData( String base, ColorFilter pak, int divisor ) throws IOException{
		baseName = base;
		filter = pak;
		InputStream stream = divisor > 0 ? Main.openResourceUnchecked(base + ".dat") : Main.openResource(base + ".dat");
		if ( stream==null ) {
			new StringBuffer().append(base).append(" not found !").toString();
			throw new IOException( new StringBuffer() .append( base ).append( " not found !" ).toString()	);
		}
		DataInputStream input = new DataInputStream( stream );
		groupRanges = readShortArray( input );
		frameRanges= readShortArray( input );
		partData = readShortArray( input );
		int imageCount = input.readShort();
		pointRanges= readShortArray( input );
		pointData = readShortArrays( input );
		imageIndex = readShortArray( input );
		clipRects= readShortArray( input );
		input.close();
		// Slots stay null until loadSprites or cutSheet fills them.
		images = new Image[imageCount];
		bounds = new short[groupRanges.length >> 1][];
		// Bounds computed here use clip rectangle sizes, or zero when there are no clip
		// rectangles, because no image is loaded yet.
		buildBounds();
		GameController.refreshBusy();
	}

	/**
	 * Cuts every sheet and then drops all sheets, so draw switches to the per-image path
	 * afterwards.
	 */
	final void cutAll(){
		int sheetCount = sheetCount();
		for ( int i=0; i<sheetCount; i++ )	cutSheet( i );
		rawImages = null;
	}

	/**
	 * Slices every used image that lives on this sheet, then releases the sheet; calling it again
	 * for the same sheet does nothing.
	 */
	private void cutSheet( int index ){
		int i;
		if ( rawImages==null ) return;
		if ( rawImages[index]==null ) return;
		new StringBuffer().append( baseName ).append( " " ).append(index).append(" cut").toString();
		int imgW = rawImages[index].getWidth();
		int imgH = rawImages[index].getHeight();
		for ( i=0; i<images.length; i++ ){
			if ( imageIndex[i]!=index||!usedFlags[i] ) continue;
			int r = i<<2;
			// A clip covering the whole sheet reuses the sheet image itself instead of allocating
			// a copy.
			if (clipRects[r]==0&&clipRects[r+1]==0&&clipRects[r+2]==imgW&&clipRects[r+3]==imgH){
				new StringBuffer().append( baseName ).append( " full clip ").append(i).toString();
				images[i] = rawImages[index];
			}else{
				images[i] = Image.createImage( rawImages[index],clipRects[r],clipRects[r+1],clipRects[r+2],clipRects[r+3],0 );	// Sprite.TRANS_NONE
				GameController.refreshBusy();
			}
		}
		rawImages[index] = null;
	}

	final void loadSprites( int divisor ){
		loadSprites( false,0,0,false,divisor );
	}

	/**
	 * Fetches only images flagged in usedFlags, scaling each by factor/total when they differ;
	 * afterwards part offsets are scaled to match and bounds are rebuilt from real image sizes.
	 */
	final void loadSprites( boolean cut,int factor,int total,boolean blur,int divisor ){
		int len;
		int i;
		if ( usedFlags==null )	len=0;
		else{
			len = 0;
			for ( i = 0; i < images.length; i++ ){
				if ( usedFlags[i] )	len++;
			}
		}
		int used = len;
		// Nothing flagged, or no flags array yet, leaves images, offsets and bounds untouched.
		if ( used==0 )	return;
		new StringBuffer().append( baseName ).append(" ").append(used).append(" to load").toString();
		ImageScaler scaler = null;
		// The scaler mode depends on blur: 0 when blur is set, 1 otherwise.
		if ( factor != total )
			scaler = new ImageScaler( blur ? 0 : 1 );
		GameController.refreshBusy();
		// Without clip rectangles each image i is a separate file named baseName + i.
		if ( clipRects==null ){
			for ( i=0; i<images.length; i++ ){
				if ( !usedFlags[i] ) continue;
				// The flag is cleared so a later call does not load the same image again.
				usedFlags[i] = false;
				Image img;
				if ((img=loadImage( baseName+i,filter, divisor ) )==null)	{
						new StringBuffer().append( baseName ).append(" sprite ").append(i).append(" not found").toString();
				}else{
					if ( scaler!=null )
						img = scaler.scaleImage( img,( img.getWidth()*factor )/total,( img.getHeight()*factor )/total,0,0 );
					images[i] = img;
					GameController.refreshBusy();
				}
			}
			if ( factor!=total )	scaleOffsets( factor,total );
			buildBounds();
			return;
		}
		int sheetCount = sheetCount();
		if ( rawImages==null ) rawImages = new Image[sheetCount];
		// Marks which sheets hold at least one used image so unneeded sheets are never opened.
		boolean[] compacted = new boolean[sheetCount];
		for ( i=0; i<usedFlags.length; i++ ){
			if ( usedFlags[i]==true )	compacted[ imageIndex[i] ] = true;
		}
		// Scaling works on the cut images, so any scaling forces sheets to be cut.
		if ( scaler!=null )	cut = true;
		for ( i=0; i<sheetCount; i++ ){
			if ( !compacted[i] ) continue;
			rawImages[i] = loadImage( baseName+i,filter,divisor );
			if ( cut )	cutSheet( i );
			if ( scaler!=null ){
				for ( int j=0; j<images.length; j++ ){
					if ( imageIndex[j]!=i||images[j]==null ) continue;
					int newW = (images[j].getWidth()*factor)/total;
					int newH = (images[j].getHeight()*factor)/total;
					// Scaled images are kept at least 2x2 so very small parts do not shrink to
					// nothing.
					if ( newW < 2) newW = 2;
					if ( newH < 2 ) newH = 2;
					images[j] = scaler.scaleImage( images[j],newW,newH,0,0 );
					GameController.refreshBusy();
				}
				System.gc();
			}
		}
		// Without cutting, rawImages is kept and draw clips regions from the sheets directly.
		if ( cut )	rawImages = null;
		if ( factor!=total )	scaleOffsets( factor,total );
		buildBounds();
	}

	/**
	 * Sheet count is the highest sheet number plus one, e.g. imageIndex {0,2,1} gives 3.
	 */
	private int sheetCount(){
		int max = 0;
		for ( int i = 0; i < imageIndex.length; i++ ){
			if ( imageIndex[i] > max ) max = imageIndex[i];
		}
		max++;
		return max;
	}

	/**
	 * Bounds cover every frame of every group, from frame 0 with no end limit.
	 */
	private void buildBounds(){
		for ( int i = 0; i < bounds.length; i++ ){
			bounds[i] = getBounds( i, 0, Integer.MAX_VALUE, null );
		}
		GameController.refreshBusy();
	}

	final boolean draw( Graphics g, int id, int x, int y, int frame, int anchor ){
		return draw( g,null,id,x,y,frame,anchor );
	}

	final boolean draw( Camera camera,int id,int x,int y,int frame,int anchor ){
		return draw( null,camera,id,x,y,frame,anchor );
	}

	/**
	 * Draws the group's frame at (x, y), adjusted by the anchor, to the camera and/or the
	 * Graphics, either of which may be null; returns whether the pointer lies in the drawn box.
	 */
	final boolean draw( Graphics g,Camera camera,int id,int x,int y,int frame,int anchor ){
		int groupIndex = id;
		x += getAnchorX( groupIndex,anchor );
		y += getAnchorY( groupIndex,anchor );
		int frameCount = groupRanges[ (groupIndex<<1) ];
		int frameTotal = groupRanges[ (groupIndex<<1)+1 ];
		if ( frameTotal<=0 ) return false;
		// The frame wraps modulo the group length, so callers can pass an ever-growing counter.
		frame = ( frameTotal==1) ? 0 : (frame %frameTotal);
		int currentFrame = 0;
		int i = 0;
		int nPart = 0;
		// Walks frame entries subtracting each duration until the frame goes negative; durations 2
		// and 3 with frame 3 give 3-2=1, then 1-3=-2, selecting the second entry.
		while ( frame >= 0 ){
			currentFrame = frameRanges[frameCount++];
			i = frameRanges[frameCount++];
			nPart = frameRanges[frameCount++];
			frame -= currentFrame;
		}
		while ( nPart-- > 0 ){
			int dx = partData[i++];
			int dy = partData[i++];
			int nFrame = partData[i++];
			int imgIndex = partData[i++];
			if ( mirror ) nFrame ^= 2; // Sprite.TRANS_MIRROR
			// With sheets still loaded each part is drawn as a region of its sheet, using the
			// part's clip rectangle.
			if ( rawImages!=null ){
				int clip = imgIndex<<2;
				if ( camera!=null ){
					camera.drawRegionClipped( rawImages[ imageIndex[imgIndex] ],clipRects[clip],clipRects[clip+1],clipRects[clip+2],clipRects[clip+3],nFrame,x+dx,y+dy );
					drawCount++;
				}
				if ( g!=null ){
					g.drawRegion( rawImages[ imageIndex[imgIndex] ],clipRects[clip],clipRects[clip+1],clipRects[clip+2],clipRects[clip+3],nFrame,x+dx,y+dy,20 );	// Graphics.LEFT | Graphics.TOP
					drawCount++;
				}
			}else{
				if ( images[imgIndex]!=null  ){
					// Mirroring the offset about x keeps the part on the opposite side: dx 5 with
					// width 10 becomes -15.
					if ( mirror ) dx = -dx - images[imgIndex].getWidth();
					if ( camera!=null ){
						if ( nFrame==0 ){
							camera.drawImage( images[imgIndex],x+dx,y+dy );
						}else{
							camera.drawRegionClipped( images[imgIndex],0,0,images[imgIndex].getWidth(),images[imgIndex].getHeight(),nFrame,x+dx,y+dy );
						}
						drawCount++;
					}
					if ( g!=null ){
						if ( nFrame==0 ){
							g.drawImage( images[imgIndex],x+dx,y+dy,0 );
						}else{
							g.drawRegion( images[imgIndex],0,0,images[imgIndex].getWidth(),images[imgIndex].getHeight(),nFrame,x+dx,y+dy,20 );	// Graphics.LEFT | Graphics.TOP
						}
						drawCount++;
					}
				}
			}
		}
		// The hit box is the group's full bounds placed at the anchored position, whatever frame
		// was drawn.
		return hitTest( x + getOffsetX( groupIndex ),y + getOffsetY( groupIndex ),getWidth( groupIndex ),getHeight( groupIndex ) );
	}

	static boolean hitTest( int x,int y,int w,int h ){
		return isInside( GameCanvas.pointerX,GameCanvas.pointerY,x,y,w,h,margin );
	}

	/**
	 * The rectangle grows by m on every side: x 10, w 20, m 2 accepts px from 8 up to but not
	 * including 32.
	 */
	static boolean isInside( int px,int py,int x,int y,int w,int h,int m ){
		x -= m;
		y -= m;
		return px>=x&&py>=y&&px<x+(w+(m+m))&&py<y+(h+(m+m));
	}

	/**
	 * Mins start at 32767 and maxes at -32768 so the first part accumulated replaces both.
	 */
	static void resetBounds( short[] b ){
		b[3] = b[2] = b[1] = b[0] = 32767;
		b[3] = b[2] = -32768;
	}

	final short[] getBounds( int group,int start,int end,short[] bounds ){
		if ( bounds == null )	resetBounds( bounds=new short[4] );
		accumulateBounds( group,start,end,bounds,false );
		// A group with no parts leaves the min at 32767, and then all four values are set to zero.
		return bounds[0]!=32767?bounds:  (bounds[3]=bounds[2]=bounds[1]=bounds[0]=0)!=0?bounds:bounds;
	}

	/**
	 * Flags images used by frames starting in [start, end) without computing bounds; loadSprites
	 * then fetches only those.
	 */
	final void markUsed( int group,int start,int end ){
		new StringBuffer().append(baseName).append(" markUsed id ").append(group).append(" ").append(start).append(" ").append(end).toString();
		accumulateBounds( group,start,end,null,true );
	}

	final void markAllUsed( boolean verbose ){
		if ( usedFlags==null )	usedFlags = new boolean[images.length];
		for ( int i=0; i<images.length; i++ ){
			usedFlags[i] = true;
		}
	}

	/**
	 * Visits frame entries whose starting frame number lies in [start, end), with end capped at
	 * the group length, and either widens bounds by each part's box, flags its image used, or
	 * both.
	 */
	private void accumulateBounds( int groupId,int start,int end,short[] bounds,boolean markUsed ){
		int frame = groupRanges[ (groupId<<1) ];
		int frameTotal = groupRanges[ (groupId<<1)+1 ];
		if ( frameTotal<=0 ) return;
		if (end>frameTotal) end = frameTotal;
		for ( int n=0; n<end;){
			int currentFrame = frameRanges[ frame++ ];
			int part = frameRanges[ frame++ ];
			int partTotal = frameRanges[ frame++ ];
			if (n>=start&&n<end){
				while ( partTotal-->0 ){
					int dx = partData[part++];
					int dy = partData[part++];
					int nFrame = partData[part++];
					int imgIndex = partData[part++];
					if (bounds!=null){
						int w,h;
						// Size comes from the loaded image when present, otherwise from the clip
						// rectangle, otherwise zero.
						if ( images[imgIndex]!=null ){
							w = images[imgIndex].getWidth();
							h = images[imgIndex].getHeight();
						}else if ( clipRects!=null ){
							int r = imgIndex<<2;
							w = clipRects[r+2];
							h = clipRects[r+3];
						}else{
							h = w = 0;
						}
						if ( (nFrame&4)!=0 ){		// rotated by 90 degrees
							int tmp = w;
							w = h;
							h = tmp;
						}
						bounds[0] = (short)Math.min( bounds[0],dx );
						bounds[1] = (short)Math.min( bounds[1],dy );
						bounds[2] = (short)Math.max( bounds[2],dx + w );
						bounds[3] = (short)Math.max( bounds[3],dy + h );
					}
					if (markUsed){
						if (usedFlags==null)	usedFlags = new boolean[images.length];
						usedFlags[imgIndex] = true;
					}
				}
			}
			n+=currentFrame;
		}
	}

	/**
	 * Returns the image of the first part of the given frame; frame is not wrapped, so it must be
	 * below the group length.
	 */
	final Image getFrameImage( int group,int frame ){
		int part = 0;
		int part_total = 0;
		short currentFrame = 0;
		int frameBase = groupRanges[group<<1];
		int frameTotal = groupRanges[(group<<1)+1];
		if ( frameTotal<=0 ) return null;
		while ( frame >= 0 ){
			currentFrame = frameRanges[ frameBase++ ];
			part = frameRanges[ frameBase++ ];
			part_total = frameRanges[ frameBase++ ];
			frame -= currentFrame;
		}
		if( part_total==0 )	return null;
		int img_index = partData[part+3];
		if( images[img_index]!=null ) return images[img_index];
		int clip = img_index<<2;
		// When only the sheet is loaded, each call allocates a new region image.
		Image img = Image.createImage( rawImages[imageIndex[img_index]],clipRects[clip],clipRects[(clip)+1],clipRects[(clip)+2],clipRects[(clip)+3],0 );
		return img;
	}

	final int getFrameCount( int groupIndex ){
		return groupRanges[ (groupIndex << 1) + 1 ];
	}

	/**
	 * Width is maxX - minX from the group's bounds, e.g. -10 and 30 give 40.
	 */
	final int getWidth( int index ){
		return bounds[index][2] - bounds[index][0];
	}

	final int getHeight( int index ){
		return bounds[index][3] - bounds[index][1];
	}

	final int getOffsetX( int index ){
		return bounds[ index][0];
	}

	final int getOffsetY( int index ){
		return bounds[ index][1];
	}

	/**
	 * Returns null when the point index is at or beyond the group's point count.
	 */
	final short[] getPointData( int groupIndex,int point_index ){
		int total_points=pointRanges[ (groupIndex<<1)+1 ];
		if ( point_index>=total_points )return null;
		return pointData[ pointRanges[ groupIndex<<1 ]+point_index ];
	}

	final int getPointCount( int groupIndex ){
		return (int)pointRanges[ (groupIndex << 1) + 1 ];
	}

	/**
	 * Scales every point value in place by newWidth/originalWidth with truncation, so 30 at
	 * 240/320 becomes 22; repeated calls compound.
	 */
	final void rescale( int newWidth, int originalWidth ){
		if ( newWidth == originalWidth )	return;
		if ( pointData == null )	return;
		for ( int i = 0; i < pointData.length; i++ ){
			short[] values = pointData[i];
			if ( values!=null ){
				for ( int j = 0; j < values.length; j++ )
					values[j] = (short)((values[j] * newWidth) / originalWidth);
			}
		}
	}

	/**
	 * Returns the x shift that puts the chosen edge at the draw position; with HCENTER, bounds -10
	 * and 30 give -(20)>>1 = -10.
	 */
	final int getAnchorX(int index,int anchor){
		if ( (anchor&4)!=0 )		return -bounds[index][0]; // Graphics.LEFT
		if ( (anchor&8)!=0 )	return -bounds[index][2]; // Graphics.RIGHT
		if ( (anchor&1)!=0 )	return -(bounds[index][0]+bounds[index][2])>>1; // Graphics.HCENTER
		return 0;
	}

	final int getAnchorY(int index,int anchor){
		if ( (anchor&16)!=0 )		return -bounds[index][1]; // Graphics.TOP
		if ( (anchor&32)!=0 )	return -bounds[index][3]; // Graphics.BOTTOM
		if ( (anchor&2)!=0 )	return -(bounds[index][1]+bounds[index][3])>>1; // Graphics.VCENTER
		return 0;
	}

	/**
	 * Fills the rectangle with copies of the group's frame starting at its top-left; clipRect
	 * intersects with the current clip, so the last row and column are cut at the edges.
	 */
	final void drawTiled(Graphics g,int index,int x,int y,int w,int h,int frame){
		int tileW = getWidth(index);
		int tileH = getHeight(index);
		if ( tileW <= 0 || tileH <= 0 ) return;
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		g.clipRect( x,y,w,h );
		for ( int tx = 0; tx < w; tx += tileW ){
			for ( int ty = 0; ty < h; ty += tileH ){
				draw( g,index,x+tx,y+ty,frame,20 );	//Graphics.LEFT | Graphics.TOP
			}
		}
		g.setClip( savedClipX,savedClipY,savedClipWidth,savedClipHeight );
	}

	/**
	 * Tries baseName.png first and falls back to baseName.jpg when that yields null.
	 */
	static Image loadImage( String base, ColorFilter pak, int divisor ){
		new StringBuffer().append("loadImage ").append(base).append(" ").append(pak).toString();
		GameController.refreshBusy();
		Image img;
		if ((img=loadImageFile( base+".png",pak, divisor ))!= null ) return img;
		return loadJpg( base+".jpg", divisor );
	}

	private static Image loadImageFile(String path, ColorFilter pak, int divisor) {
		InputStream is = null;
		DataInputStream dis = null;
		try{
			// Filtered or debug loading needs the raw bytes, so the file is read fully instead of
			// handed to Image.createImage.
			if ( debug||pak!=null ){
				is = divisor > 0 ? Main.openResourceUnchecked(path) : Main.openResource( path );
				if ( is != null ){
					dis = new DataInputStream( is );
					byte[] data = applyFilter( Utils.readAllBytes( dis ),pak );
					if ( debug )
					{
						Image pngImg = PngDecoder.decode(data);
						new StringBuffer().append("pngreader ").append(path).append(pngImg!=null?" ok":" FAIL").toString();
						if ( pngImg != null )
							return pngImg;
					}
					return Image.createImage( data,0,data.length );
				}
			}else{
				// A positive divisor goes through Main.openResourceUnchecked; otherwise the path
				// is loaded by Image.createImage directly.
				if ( divisor > 0 && ( is = Main.openResourceUnchecked( path ) ) != null )	return Image.createImage( is );
				return Image.createImage( path );
			}
		}catch ( IOException unused ){
			return null;
		}finally{
			try{
				if ( dis != null )	dis.close();
				if ( is != null )	is.close();
			}catch ( Exception unused ){
			}
		}
		return null;
	}

	/**
	 * Errors while loading become null so loadImage can report a missing image.
	 */
	private static Image loadJpg(String base,int divisor){		// jpg
		try
		{
			if ( divisor <= 0 )	return Image.createImage( base );
			InputStream jpegResource = Main.openResourceUnchecked( base );
			try{
				return Image.createImage( jpegResource );
			}finally{
				NetworkUtil.close( jpegResource );
			}
		}catch( IOException e ){
			return null;
		}
	}

	/**
	 * Reverses each row in place; width >> 1 swaps per row, so the middle pixel of an odd width
	 * stays put.
	 */
	static void flipHorizontal( int[] pixelData,int width,int height ){
		for ( int row=0; row<height; row++ ){
			int left = row*width;
			int right=left+width-1;
			for( int mid=width>>1; mid-->0; ){
				int temp = pixelData[ left ];
				pixelData[left] = pixelData[right];
				pixelData[right] = temp;
				left++;right--;
			}
		}
	}

	/**
	 * Recolors an indexed PNG through the filter: finds the PLTE and tRNS chunks, lets the filter
	 * remap, then rewrites checksums and the transparency chunk.
	 */
	private static byte[] applyFilter( byte[] data,ColorFilter pak ){
		if ( pak==null ) return data;
		// The first eight bytes must be the PNG signature; anything else returns null.
		if ( readInt( data,0 )!=0x89504e47 ) return null;
		if ( readInt( data,4 )!=0xd0a1a0a ) return null;
		int indexedOffset=0;
		int transparencyOffset=0;
		// Each chunk spans length + 12 bytes: 4 for the length, 4 for the type, the data, and a
		// 4-byte CRC.
		for ( int s=8; s<data.length; ){
			int chunkLen = readInt( data,s );
			int chunkType = readInt( data,s+4 );
			if ( chunkType==0x504c5445 )	indexedOffset = s; // PLTE
			if ( chunkType==0x74524e53 )	transparencyOffset = s; // tRNS
			s += chunkLen +12;
		}
		// Without a palette there is nothing to recolor and the bytes come back unchanged.
		if ( indexedOffset==0 )	return data; // not indexed
		int pltLen = readInt( data,indexedOffset );
		int colorCount = (pltLen) / 3;
		int alphaLen = transparencyOffset==0?0:readInt( data,transparencyOffset);
		byte[] result = pak.remap( data,indexedOffset+8,colorCount,transparencyOffset+8,alphaLen );
		// The PLTE CRC covers its type and data and is recomputed after remap has had access to
		// the buffer.
		int crc = ImagePack.crc32( data,indexedOffset+4,pltLen+4 );
		writeInt( data,indexedOffset+8+pltLen,crc );
		if ( result!=null ){
			int oldChunkOffset = transparencyOffset;
			int oldChunkSize   = alphaLen;
			// With no tRNS chunk the new one goes right after PLTE; a size of -12 makes the old
			// chunk's total length zero, so nothing is overwritten.
			if ( oldChunkOffset==0 ){
				// no tRNS chunk yet: insert one right after PLTE
				oldChunkOffset = indexedOffset+pltLen+12;
				oldChunkSize   = -12;
			}
			byte[] src = data;
			int oldTotal = oldChunkSize + 12;
			int newTotal = result.length + 12;
			// The buffer is reused when the new chunk has the same total size; otherwise it is
			// resized by the difference, e.g. inserting 16 alpha bytes adds 28.
			byte[] dst = oldTotal == newTotal ? src : new byte[src.length+newTotal-oldTotal];
			System.arraycopy( src,0,dst,0,oldChunkOffset );
			int tail = oldChunkOffset + oldTotal;
			System.arraycopy( src,tail,dst,oldChunkOffset+newTotal,src.length-tail );
			data = dst;
			System.arraycopy( result,0,data,oldChunkOffset+8,result.length );
			writeInt( data,oldChunkOffset,result.length );	// chunk length
			writeInt( data,oldChunkOffset+4,0x74524e53 ); // tRNS
			writeInt( data,oldChunkOffset+result.length+8, ImagePack.crc32( data,oldChunkOffset+4,result.length+4 ) ); // CRC
		}
		return data;
	}

	/**
	 * Reads a big-endian 32-bit value, matching PNG chunk fields.
	 */
	private static int readInt( byte[] data,int index ){
		return ((data[index]&255)<<24)|((data[index+1]&255)<<16)|((data[index+2]&255)<<8)|(data[index+3]&255);
	}

	private static void writeInt( byte[] data,int index,int value ){
		data[index] = (byte)(value>>24);
		data[index+1] = (byte)(value>>>16);
		data[index+2] = (byte)(value>>>8);
		data[index+3] = (byte)value;
	}

	/**
	 * Loads and cuts all images, then builds nx by ny copies of each, shrunk by downscale and
	 * shifted by fractions of a pixel, for smooth sub-pixel placement by drawVariant.
	 */
	final void buildVariants( String spriteData,ColorFilter filter,int nx,int ny,int downscale ){
		try{
			loadData( spriteData,filter,0 );
			markAllUsed( true );
			loadSprites( 0 );
		}catch( IOException e ){
			e.printStackTrace();
			return;
		}
		cutAll();
		buildBounds();
		variantsX = nx;
		variantsY = ny;
		Image[] src = this.images;
		ImageScaler scaler = new ImageScaler( 1 );
		scaledVariants = new Image[variantsX][][];
		for ( int vx = 0; vx < variantsX; vx++ ){
			scaledVariants[vx] = new Image[variantsY][];
			for ( int vy = 0; vy < variantsY; vy++ ){
				scaledVariants[vx][vy] = new Image[src.length];
				for ( int i = 0; i < src.length; i++ ){
					int w = src[i].getWidth() / downscale;
					int h = src[i].getHeight() / downscale;
					// Offsets are in 1/256 pixel: with nx 4 the columns get 0, 64, 128 and 192.
					int xOff=(vx<<8)/variantsX;
					int yOff = (vy<<8)/variantsY;
					scaledVariants[vx][vy][i] = scaler.scaleImage( src[i],w,h,xOff,yOff );
				}
			}
		}
		// Variant [0][0] becomes the active set so bounds and plain draws use the unshifted
		// copies.
		images = scaledVariants[0][0];
		buildBounds();
	}

	/**
	 * Coordinates are in 1/16 pixel: the low four bits pick the variant and the rest the pixel, so
	 * x 37 with 4 variants uses variant (5*4)>>4 = 1 at pixel 2; always draws frame 0 and leaves
	 * that variant active.
	 */
	final boolean drawVariant( Graphics g, int groupIndex, int x, int y, int anim_frame, int anchor ){
		int fx = x & 0xF;
		int fy = y & 0xF;
		int vx = (fx * variantsX) >> 4;
		int vy = (fy * variantsY) >> 4;
		images = scaledVariants[vx][vy];
		return draw( g,null,groupIndex,x>>4,y>>4,0,anchor );
	}

	/**
	 * Scales each part's x and y offsets by scale/divisor, adding half of scale before dividing:
	 * offset 10 at 2/3 gives (20+1)/3 = 7.
	 */
	private void scaleOffsets( int scale,int divisor ){
		int half = scale>>1;
		short[] offsets = partData;
		for ( int i=0; i<offsets.length; i+=4 ){
			offsets[i] = (short)( (offsets[i]*scale+half)/divisor );
			offsets[i+1] = (short)( (offsets[i+1]*scale+half)/divisor );
		}
		GameController.refreshBusy();
	}

	/**
	 * Each iteration runs a forward and a backward averaging pass over every row, then over every
	 * column, softening all four channels including alpha.
	 */
	static void blur( int[] pixelData,int width,int height,int iterations ){
		while ( iterations-->0 ){
			int rowIdx = 0;
			for ( int i=0; i<height; i++ ){
				blurLine( pixelData,rowIdx,1,width );
				blurLine( pixelData,rowIdx+width-1,-1,width );
				rowIdx+=width;
			}
			int colIdx = 0;
			for ( int j=0; j<width; j++ ){
				blurLine( pixelData,colIdx,width,height );
				blurLine( pixelData,colIdx+width*height-width,-width,height );
				colIdx++;
			}
		}
	}

	/**
	 * Replaces each pixel with the average of itself and its next neighbour, using values read
	 * before overwriting; the last pixel of the run is unchanged.
	 */
	private static void blurLine( int[] pixelData,int index,int increment,int count ){
		int prev = pixelData[index];
		while ( count-->1 ){
			int cur = pixelData[index+increment];
			// Halving each channel and masking with 0x7F7F7F7F stops bits spilling into the next
			// channel, so channels 0xFF and 0x01 average to 0x7F.
			pixelData[index] = ((prev>>1)&0x7F7F7F7F)+((cur>>1)&0x7F7F7F7F);
			prev = cur;
			index += increment;
		}
	}

	/**
	 * Returns the image's ARGB pixels inside a zero-filled border of margin pixels on each side,
	 * reading one row per call with the padded row width as scan length.
	 */
	static int[] getPixels( Image img,int margin ){
		int w = img.getWidth();
		int h = img.getHeight();
		int actualW = w + margin + margin;
		int actualH = h + margin + margin;
		int[] px = new int[actualW*actualH];
		int px_index = 0 + margin*actualW+margin;
		for ( int i=0; i<h; i++, px_index+=actualW ){
			img.getRGB( px,px_index,w,0,i,w,1 );
		}
		return px;
	}

	/**
	 * Copies the pixels into the centre of a zero-filled array grown by newMargin on each side.
	 */
	static int[] padPixels( int[] pixelData,int width,int height,int newMargin ){
		int newWidth = width + newMargin + newMargin;
		int newHeight = height + newMargin + newMargin;
		int[] result = new int[newWidth*newHeight];
		int start = newMargin*newWidth+newMargin;
		for ( int y=0;y<height; y++, start+=newWidth ){
			System.arraycopy( pixelData,y*width,result,start,width );
		}
		return result;
	}

	/**
	 * Composites src over dest per pixel, writing the result into dest; both arrays must have
	 * dest's length.
	 */
	static void alphaBlend(int[] dest,int[] src){
		int i;
		for ( i=0; i<dest.length; i++ ){
			int oldAlpha = src[i]>>>24;
			int oldRed = (src[i]>>16)&255;
			int oldGreen = (src[i]>>8)&255;
			int oldBlue = src[i]&255;
			int newAlpha = dest[i]>>>24;
			int newRed = (dest[i]>>16)&255;
			int newGreen = (dest[i]>>8)&255;
			int newBlue = dest[i]&255;
			// Combined alpha is src + dest*(256-src)/256; src 128 over dest 255 gives 255, and
			// colors then weigh src by (128<<8)/255 = 128 out of 256.
			int totalAlpha = oldAlpha + ((newAlpha*(256-oldAlpha))>>8);
			int oldAlphaFactor;
			if(totalAlpha == 0) {
				oldAlphaFactor = 0;
			} else {
				oldAlphaFactor = (oldAlpha<<8)/totalAlpha;
			}
			int newAlphaFactor = 256-oldAlphaFactor;
			dest[i] = totalAlpha<<24
				| ((oldRed*oldAlphaFactor + newRed*newAlphaFactor)>>8)<<16
				| ((oldGreen*oldAlphaFactor + newGreen*newAlphaFactor)>>8)<<8
				| ((oldBlue*oldAlphaFactor + newBlue*newAlphaFactor)>>8);
		}
	}

	static void shiftAlpha(int[] px,int shift){
		int i;
		for ( i=0; i<px.length; i++ ){
			int alpha8=px[i]>>>24;
			// Alpha is multiplied by 2^shift and clamped: 100 with shift 1 gives 200, and 200
			// gives 255.
			int alphaBits=alpha8<<shift;
			if ( alphaBits<0 ){
				alphaBits=0;
			}else if ( alphaBits>255 ){
				alphaBits=255;
			}
			// The RGB bits are kept and only the top byte is replaced.
			px[i] = px[i]&0x00FFFFFF|alphaBits<<24;
		}
	}
}

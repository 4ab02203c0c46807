/*
 * Image whose pixels arrive later: create builds it and hands it to NewsManager.enqueue, and
 * onLoaded later receives the bytes, decodes them and sets loadState to 2 while holding the
 * object's lock. Until then draw and drawRegion show a spinner and getWidth and getHeight report
 * the fallback size given to create. With a null or empty URL the image stays in state 0, draws
 * nothing and reports zero size.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadableImage extends GImage implements Loadable {

	// member state: 0 no source, 1 pending, 2 ready
	private volatile int loadState;
	/**
	 * Static, so all instances draw the same spinner; each instance keeps its own lastTick.
	 */
	private static AnimatedImage spinner = AnimatedImage.loadFromAnimation(7, 0);
	private long lastTick = 0;

	// resource contents
	private String imageUrl;
	private String imageName;
	
	private int fallbackWidth;
	private int fallbackHeight;

	public final String getUrl() {
		return imageUrl;
	}

	public final String getCacheKey() {
		return imageName;
	}
	
	public static DownloadableImage create(String imageUrl, String imageName, int fallbackWidth, int fallbackHeight) {
		DownloadableImage img = new DownloadableImage(imageUrl, imageName, fallbackWidth, fallbackHeight);
		NewsManager.enqueue(img);
		return img;
	}

	// Loadable implementation
	public final void onLoaded(byte[] content, String status) {

		// A non-Ok status, null content or an undecodable image leaves loadState unchanged, so a
		// pending image keeps showing the spinner.
		if (content != null && status.startsWith("Ok")) {
			Log.main.log("Img(" + imageName + ") dl: " + status);
			try {
				synchronized(this) {
					image = Image.createImage(content, 0, content.length);
					loadState = 2;
				}
			} catch (Exception e) {
				Log.main.log("DlImg::onDlCmplt: invalid image received (" + imageName + ", " + imageUrl + " " + e.getMessage());
				return;
			}
		} else {
			Log.main.log("Img(" + imageName + ") dl: failed/" + status);
		}
	}

	public final void draw(Graphics g, int x, int y, int anchor) {

		switch (loadState) {
			case 2:
				super.draw(g, x, y, anchor);
				break;
			case 0:
				break;
			case 1:
				// draw spinner
				drawSpinner(g, x, y, anchor);
			default:
		}
	}

	public final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		switch (loadState) {
			case 2:
				super.drawRegion(g, srcX, srcY, width, height, transform, x, y, anchor);
				break;
			case 0:
				break;
			case 1:
				// draw spinner
				drawSpinner(g, x, y, anchor);
			default:
		}
	}

	/**
	 * Frame index is the milliseconds since lastTick divided by 100, wrapped every 1200 ms, so it
	 * runs 0 to 11; 1350 ms elapsed resets lastTick, wraps to 150 and draws frame 1.
	 */
	private void drawSpinner(Graphics g, int x, int y, int anchor) {
		// draw spinner
		long t = 0;
		Calendar calFormat = Calendar.getInstance();
		t = calFormat.getTime().getTime();
		long et = t - lastTick;
		if( et >= 1200 ) {
			lastTick = t;
			et %= 1200;
		}
		et /= 100;
		spinner.drawFrame(g, x, y, (int)et);
	}

	// Constructor
	private DownloadableImage(String source, String name, int fallbackWidth, int fallbackHeight) {
		this.imageUrl = source;
		this.imageName = name;
		this.fallbackWidth = fallbackWidth;
		this.fallbackHeight = fallbackHeight;

		// A null or empty URL means there is nothing to wait for, so the state stays 0 instead of
		// pending.
		loadState = 0;
		if (this.imageUrl != null) {
			if (this.imageUrl.length() > 0) {
				loadState = 1;
			}
		}
	}

	public final int getWidth() {
		int ret = 0;
		switch (loadState) {
			case 2:
				ret = super.getWidth();
				break;
			case 1:
				ret = fallbackWidth;
				break;
			default:
		}
		return ret;
	}

	public final int getHeight() {
		int ret = 0;
		switch (loadState) {
			case 2:
				ret = super.getHeight();
				break;
			case 1:
				ret = fallbackHeight;
				break;
			default:
		}
		return ret;
	}
}

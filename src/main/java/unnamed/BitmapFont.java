package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image-based font class.
 * 
 */

public final class BitmapFont {
	private char[] chars;
	/**
	 * The font glyph metrics: x offset, y offset and x advance.
	 */
	private byte[][] glyphMetrics;
	private Image[] glyphImages;
	private int lineHeight;
	private int spaceWidth;
	private int punctuationStart = -1;
	private int punctuationEnd = -1;
	private int upperStart = -1;
	private int upperEnd = -1;
	private int lowerStart = -1;
	private int lowerEnd = -1;
	private int cyrillicUpperStart = -1;
	private int cyrillicUpperEnd = -1;
	private int cyrillicLowerStart = -1;
	private int cyrillicLowerEnd = -1;
	private static char escapeChar = '^';
	private static final String escapeCharString = "" + escapeChar;

	public BitmapFont() {}

	/**
	 * Loads a bitmap font from numbered files, first with the ".dat"
	 * extension and then with the ".dti" extension. Each metrics file holds:
	 * <ul>
	 * <li>One byte for the number of characters in the file.</li>
	 * <li>For each character, a two byte character code followed by one byte
	 * each for the x offset, the y offset and the x advance.</li>
	 * <li>One byte for the line height.</li>
	 * </ul>
	 * The glyph images are read from the matching ".pak" file.
	 */
	public static BitmapFont load(String fileName, int imagePadding, int rowLength, int imagesPerFile, boolean dtiUsed, boolean hCentered) {
		BitmapFont bf;
		Vector glyphImages;
		Vector glyphMetrics;
		bf = new BitmapFont();
		glyphImages = new Vector();
		glyphMetrics = new Vector();
		String unicodeChars = "";
		boolean fileExists = true;
		int fileIndex = 0;
		boolean dtiMode = false;
		boolean seenUpperI = false;
		boolean seenLowerI = false;
		while (fileExists) {
			String fn = fileName + fileIndex;
			InputStream iS;
			if (!dtiMode) {
				iS = Main.openResource(fn + ".dat");
			} else
				iS = Main.openResource(fn + ".dti");
			if (iS == null) {
				if (dtiMode) {
					fileExists = false;
					if (fileIndex == 0)
						System.out.print("Font not found: " + fn + '\n');
					break;
				}
				dtiMode = true;
				continue;
			}
			DataInputStream dIS = new DataInputStream(iS);
		    char[] ca;
			byte[][] ba;
		    int count;
		    try {
				// The count is read as an unsigned byte, so one file holds at most 255 glyphs.
				ca = new char[count = dIS.readByte() & 255];
				ba = new byte[count][3];
				for (int n = 0; n < count; n++) {
					// Glyphs from .dti files are moved into the 0xFF00 block. Strings reach them
					// with an underscore prefix.
					ca[n] = dtiMode ? (char) (dIS.readChar() | 65280) : dIS.readChar();
					// Only the first 'I' and 'i' glyphs are used.
					if (seenUpperI) {
						if (ca[n] == 'I')
							ca[n] = (char) 65535;
					} else if (ca[n] == 'I')
						seenUpperI = true;
					if (seenLowerI) {
						if (ca[n] == 'i')
							ca[n] = (char) 65535;
					} else if (ca[n] == 'i')
						seenLowerI = true;
					ba[n][0] = dIS.readByte();
					ba[n][1] = dIS.readByte();
					ba[n][2] = dIS.readByte();
				}
				bf.lineHeight = dIS.readByte();
				dIS.close();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    }

		    iS = Main.openResource(fn + ".pak");
		    PakImageLoader pil = new PakImageLoader(iS);
			pil.load(0, 0, 0, false);
			for (int n = 0; n < count; n++) {
				// The space glyph has no image. Only its advance is kept, and it is used as
				// spaceWidth.
				if (ca[n] != 32) {
					unicodeChars += ca[n];
					glyphMetrics.addElement(ba[n]);
					glyphImages.addElement(pil.images[n]);
				} else {
					bf.spaceWidth = ba[n][2];
				}
			}
			fileIndex++;
			try {
				iS.close();
			} catch (Exception e) {
			}
			pil.images = null;
		}

		int glyphCount = unicodeChars.length();
		bf.chars = new char[glyphCount];
		unicodeChars.getChars(0, glyphCount, bf.chars, 0);
		
		bf.glyphImages = new Image[glyphMetrics.size()];
	    glyphImages.copyInto(bf.glyphImages);
	    bf.glyphMetrics = new byte[glyphMetrics.size()][];
	    glyphMetrics.copyInto(bf.glyphMetrics);
	    

		int i;
		int j;
		int k;
		char ch;
		char minimumChar;
		// Sort the glyphs by character and record the start and end of known ranges.
		for (i = 0; i < glyphCount; ++i) {
			for (minimumChar = bf.chars[i], j = i, k = i + 1; k < glyphCount; ++k)
				if (minimumChar > bf.chars[k]) {
					minimumChar = bf.chars[k];
					j = k;
				}
			if (i != j) {
				ch = bf.chars[i];
				Image glyphImage = bf.glyphImages[i];
				byte[] metrics = bf.glyphMetrics[i];
				bf.chars[i] = bf.chars[j];
				bf.glyphImages[i] = bf.glyphImages[j];
				bf.glyphMetrics[i] = bf.glyphMetrics[j];
				bf.chars[j] = ch;
				bf.glyphImages[j] = glyphImage;
				bf.glyphMetrics[j] = metrics;
			}
			switch (bf.chars[i]) {
				case '!':
					bf.punctuationStart = i;
				break;
				case '@':
					bf.punctuationEnd = i;
				break;
				case 'A':
					bf.upperStart = i;
				break;
				case 'Z':
					bf.upperEnd = i;
				break;
				case 'a':
					bf.lowerStart = i;
				break;
				case 'z':
					bf.lowerEnd = i;
				break;
				case '\u0410':
					bf.cyrillicUpperStart = i;
				break;
				case '\u042f':
					bf.cyrillicUpperEnd = i;
				break;
				case '\u0430':
					bf.cyrillicLowerStart = i;
				break;
				case '\u044f':
					bf.cyrillicLowerEnd = i;
				break;
				default:
				break;
			}
		}
		return bf;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	public final boolean contains(char ch) {
		if (indexOf(ch) != -1)
			return true;
		return false;
	}

	private int indexOf(char ch) {
		int start = 0;
		int end = chars.length - 1;
		int middle;
		char midChar;
		// When a range marker is present, the whole contiguous range is assumed to be present, so
		// a char maps straight to an index. For example, 'C' maps to upperStart + 2. Otherwise the
		// search narrows to the part outside that range.
		if (punctuationStart != -1) {
			if (ch >= 33 && ch <= 64)
				return punctuationStart + (ch - 33);
			if (ch < 33)
				end = punctuationStart - 1;
			else
				start = punctuationEnd + 1;
		}
		if (upperStart != -1) {
			if (ch >= 65 && ch <= 90)
				return upperStart + (ch - 65);
			if (ch < 65)
				end = upperStart - 1;
			else
				start = upperEnd + 1;
		}
		if (lowerStart != -1) {
			if (ch >= 97 && ch <= 122)
				return lowerStart + (ch - 97);
			if (ch < 97)
				end = lowerStart - 1;
			else
				start = lowerEnd + 1;
		}
		if (cyrillicUpperStart != -1) {
			if (ch >= 1040 && ch <= 1071)
				return cyrillicUpperStart + (ch - 1040);
			if (ch < 1040)
				end = cyrillicUpperStart - 1;
			else
				start = cyrillicUpperEnd + 1;
		}
		if (cyrillicLowerStart != -1) {
			if (ch >= 1072 && ch <= 1103)
				return cyrillicLowerStart + (ch - 1072);
			if (ch < 1072)
				end = cyrillicLowerStart - 1;
			else
				start = cyrillicLowerEnd + 1;
		}
		if (start > end)
			return -1;
		// This handles the last slot, which the half-open binary search below can never settle on.
		if (chars[end] == ch)
			start = end;
		while (end - start > 1) {
			middle = end + start >> 1;
			if ((midChar = chars[middle]) > ch)
				end = middle;
			else if (midChar < ch)
				start = middle;
			else
				start = end = middle;
		}
		if (ch == chars[start])
			return start;
		return -1;
	}

	public final int getStringWidth(String string) {
		int totalWidth = 0;
		char ch;
		int charIndex;
		int spaceWidth = this.spaceWidth;
		for (int n = 0; n < string.length(); ++n) {
			if ((ch = string.charAt(n)) == 32)
				totalWidth += spaceWidth;
			// An underscore escapes the next char into the 0xFF00 block. An underscore at the end
			// of the string throws StringIndexOutOfBoundsException.
			if (ch == '_') {
				++n;
				ch = (char) (65280 | string.charAt(n));
			}
			if ((charIndex = indexOf(ch)) != -1)
				totalWidth += glyphMetrics[charIndex][2];
		}
		return totalWidth;
	}

	/**
	 * Draws a string starting at coordinate (x, y).
	 * 
	 * @param g The graphics context for drawing operations.
	 * @param string The text to draw.
	 * @param x The x-axis coordinate of the left side of the text to draw.
	 * @param y The y-axis coordinate of the top of the text to draw.
	 * @param anchor The anchor point.
	 */
	public final void drawString(Graphics g, String string, int x, int y, int anchor) {
		int currentX;
		char ch;
		int charIndex;
		// The anchor bits match Graphics constants: HCENTER (1), RIGHT (8), VCENTER (2 in
		// Graphics, tested here as 64) and BOTTOM (32).
		if ((anchor & 1) == 1)
			x -= getStringWidth(string) >> 1;
		if ((anchor & 8) == 8)
			x -= getStringWidth(string);
		if ((anchor & 64) == 64)
			y -= lineHeight >> 1;
		if ((anchor & 32) == 32)
			y -= lineHeight;
		currentX = x;
		int spaceWidth = this.spaceWidth;
		for (int n = 0; n < string.length(); ++n) {
			if ((ch = string.charAt(n)) == 32)
				currentX += spaceWidth;
			if (ch == '_') {
				++n;
				ch = (char) (65280 | string.charAt(n));
			}
			if ((charIndex = indexOf(ch)) != -1) {
				// 20 is TOP | LEFT, so the glyph's metric offsets place it relative to the pen
				// position.
				g.drawImage(glyphImages[charIndex], currentX + glyphMetrics[charIndex][0], y + glyphMetrics[charIndex][1], 20);
				currentX += glyphMetrics[charIndex][2];
			}
		}
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A class to scale images using a Lanczos or cubic filter kernel whose
 * weights are loaded from a resource table.
 */

public final class ImageScaler {
	private static short[] lanczosTable = loadTable("/lanczos3");
	private static short[] cubicTable = loadTable("/cubic");

	private static short[] loadTable(String fileName) {
		try {
			DataInputStream is;
			// The first short is the number of weights that follow, so the table length comes from
			// the resource itself.
			short[] table = new short[(is = new DataInputStream(Main.openResource(fileName))).readShort()];
			for (int i = 0; i < table.length; i++)
				table[i] = is.readShort();
			is.close();
			return table;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		// A failed read leaves the table null, and constructing a scaler with that mode then fails
		// when it reads weights.length.
		return null;
	}

	private short[] weights;
	/**
	 * The number of weight values either side of zero.
	 */
	private int tapCount;
	private ScaleTable horizontalContributions;
	private ScaleTable verticalContributions;

	/**
	 * @param mode The scaling method to use; 0 for Lanczos, 1 for cubic.
	 */
	ImageScaler(int mode) {
		// Only modes 0 and 1 set weights; any other mode leaves it null, and the next line then
		// throws.
		switch (mode) {
			case 1: weights = cubicTable; break;
			case 0: weights = lanczosTable; break;
		}
		// Half the table length (for example 7 >> 1 = 3) is the offset of zero within the weights,
		// so offsets run from -tapCount to +tapCount.
		tapCount = weights.length >> 1;
	}

	/**
	 * Returns the weight for the kernel at the specified offset from zero.
	 * 
	 * @param x The offset from zero along the x-axis formatted as a
	 * 10-bit signed fixed point value.
	 */
	final int kernelWeight(int x) {
		// Shifting away the 10 fraction bits and adding tapCount turns a signed offset into a
		// table index; for example, with tapCount 3 an offset of -2048 becomes -2 + 3 = 1. Offsets
		// outside the table give a zero weight.
		return ((x = (x >> 10) + tapCount) >= 0 && x < weights.length) ? weights[x] : 0;
	}

	/**
	 * Scales an image to the specified size. If the source image already
	 * has that size, its pixels are returned unscaled.
	 *
	 * @param srcImage The source image to scale.
	 * @return The scaled pixels as ARGB colours.
	 * @param horizontalScale The horizontal filter scale, shifted left by
	 * six bits before use.
	 * @param verticalScale The vertical filter scale, shifted left by
	 * six bits before use.
	 */
	final int[] scale(Image srcImage, int width, int height, int horizontalScale, int verticalScale) {
		int srcWidth = srcImage.getWidth();
		int srcHeight = srcImage.getHeight();
		if (srcWidth == width && srcHeight == height) {
			int pixelCount;
			int[] pixels;
			srcImage.getRGB(pixels = new int[pixelCount = width * height], 0, width, 0, 0, width, height);
			return pixels;
		}
		horizontalScale <<= 6;
		verticalScale <<= 6;
		if (horizontalContributions == null)
			horizontalContributions = new ScaleTable(this);
		if (verticalContributions == null)
			verticalContributions = new ScaleTable(this);
		horizontalContributions.configure(srcWidth, width, horizontalScale);
		verticalContributions.configure(srcHeight, height, verticalScale);
		// One buffer serves as a source row in the first pass and as a source column in the
		// second, so it is sized for the longer side.
		int[] currentSrcRow = new int[Math.max(srcWidth, srcHeight)];
		// The buffer holds the horizontally scaled rows (width x srcHeight) and is reused for the
		// vertical pass output (width x height), so it is sized for the larger of the two.
		int[] interimPixels = new int[width * Math.max(height, srcHeight)];
		int interimPixelOffset = 0;
		for (int srcY = 0; srcY < srcHeight; ++srcY) {
			srcImage.getRGB(currentSrcRow, 0, srcWidth, 0, srcY, srcWidth, 1);
			for (int destX = 0; destX < width; ++destX)
				interimPixels[interimPixelOffset++] = applyContributions(horizontalContributions, destX, currentSrcRow);
			GameController.refreshBusy();
		}
		// The second pass copies each column out before overwriting it in place. This works
		// because column destX is read in full before any of its entries are written, and other
		// columns are left alone.
		for (int destX = 0; destX < width; ++destX) {
			int interimPixelIndex = destX;
			for (int i = 0; i < srcHeight; ++i) {
				currentSrcRow[i] = interimPixels[interimPixelIndex];
				interimPixelIndex += width;
			}
			interimPixelIndex = destX;
			for (int destY = 0; destY < height; ++destY) {
				interimPixels[interimPixelIndex] = applyContributions(verticalContributions, destY, currentSrcRow);
				interimPixelIndex += width;
			}
			GameController.refreshBusy();
		}
		// Rows left over from the first pass below the scaled image are cut off.
		return Utils.resizeInts(interimPixels, width * height);
	}

	/**
	 * Samples the specified array of pixels using the specified interval table
	 * and returns an ARGB colour for the resampled pixel.
	 *
	 * @param contributions The ScaleTable containing the source pixel intervals
	 * and weights.
	 * @param targetPixel The index of the target pixel to resample.
	 * @param srcPixels The array of pixels to resample.
	 * @return The resampled pixel as an ARGB colour.
	 */
	private static int applyContributions(ScaleTable contributions, int targetPixel, int[] srcPixels) {
		int a = 0;
		int r = 0;
		int g = 0;
		int b = 0;
		int intervalIndex = contributions.startIndices[targetPixel];
		int intervalEnd = contributions.startIndices[targetPixel + 1];
		short[] pixelIndices = contributions.pixelIndices;
		short[] weights = contributions.weights;
		for (; intervalIndex < intervalEnd; ++intervalIndex) {
			int source;
			int sa = (source = srcPixels[pixelIndices[intervalIndex]]) >>> 24;
			int sr = source >> 16 & 0xFF;
			int sg = source >> 8 & 0xFF;
			int sb = source & 0xFF;
			int weight = weights[intervalIndex];
			a += sa * weight;
			r += sr * weight;
			g += sg * weight;
			b += sb * weight;
		}
		// Convert from fixed point and clamp each channel to 0..255.
		a >>= 14;
		r >>= 14;
		g >>= 14;
		b >>= 14;
		if (a < 0)
			a = 0;
		if (a > 255)
			a = 255;
		if (r < 0)
			r = 0;
		if (r > 255)
			r = 255;
		if (g < 0)
			g = 0;
		if (g > 255)
			g = 255;
		if (b < 0)
			b = 0;
		if (b > 255)
			b = 255;
		return a << 24 | r << 16 | g << 8 | b;
	}

	final Image scaleImage(Image srcImage, int width, int height, int horizontalScale, int verticalScale) {
		int[] scaledRgb = scale(srcImage, width, height, horizontalScale, verticalScale);
		boolean transparent = false;
		// An alpha below 224 in any pixel marks the result as transparent.
		for (int i = scaledRgb.length; i-- > 0; )
			if (scaledRgb[i] >>> 24 < 224) {
				transparent = true;
				break;
			}
		return Image.createRGBImage(scaledRgb, width, height, transparent);
	}
}

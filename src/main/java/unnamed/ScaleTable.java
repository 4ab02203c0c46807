package unnamed;

final class ScaleTable
{
    private int cachedSrc;      // input pixel count from last configure()
    private int cachedDst;      // output pixel count from last configure()
    private int cachedFactor;   // source offset parameter from last configure()

    int[] startIndices;         // Per-output: start offset into pixelIndices/weights
    short[] pixelIndices;       // Source pixel indices for each output pixel (variable length)
    short[] weights;            // Corresponding weights (14-bit fixed point)

	private final ImageScaler scaler;

    ScaleTable(ImageScaler scaler) { this.scaler = scaler; }

    /**
     * Builds per-output-pixel lists of source indices and 14-bit weights. It rebuilds only when
     * src, dst or factor change, and needs src and dst both above 1 to avoid dividing by zero.
     */
    final void configure(int src, int dst, int factor)
    {
        if (src != cachedSrc || dst != cachedDst || factor != cachedFactor)
        {
            cachedSrc = src;
            cachedDst = dst;
            cachedFactor = factor;

            startIndices = null;
            weights = pixelIndices = null;

        	// Fixed-point ratios in units of 16384: dst/src and src/dst. Going from 101 to 51
        	// pixels gives 8192 and 32768.
        	int dstOverSrc = ((dst - 1) << 14) / (src - 1);
        	int srcOverDst = ((src - 1) << 14) / (dst - 1);
            int srcShift = (factor * srcOverDst) >> 14;

            // Radius of the kernel's support region, adjusted for downscaling
            boolean downscaling = dst < src;
        	// Upscaling uses a 3-pixel radius (49152 = 3 << 14); downscaling widens it by src/dst.
        	int kernelRadius = downscaling ? (srcOverDst * 3) : 49152;

            // Estimate total supersampled columns for buffer allocation.
            int capacity = dst * ((kernelRadius + kernelRadius + 1) >> 14);
            // One eighth extra plus 100 covers rounding at the window edges; overflowing it
            // throws.
            capacity += capacity >> 3;

            // Allocate entries for each column
            capacity += 100;
            startIndices = new int[dst+1];
            pixelIndices = new short[capacity];
            weights = new short[capacity];
			int totalCount = 0;

    		for (int dstIdx  = 0; dstIdx < dst; dstIdx++)
    		{

                // Range of source pixels that contribute to this output pixel:
                // from floor(srcPos - kernelRadius) to ceil(srcPos + kernelRadius), 14-bit fixed point.
    			int srcPos = dstIdx * srcOverDst - srcShift;
    			// The window is rounded out to whole source pixels on both sides.
    			int kernelLow = (srcPos - kernelRadius) & ~0x3fff;
    			int firstIndex = kernelLow >> 14;
    			int lastIndex = ((srcPos + kernelRadius) | 0x3fff) + 1 >> 14;
                startIndices[dstIdx] = totalCount;

                // Accumulate contributions from each source pixel within the kernel radius
                for (int i = firstIndex; i <= lastIndex; i++)
                {
                    int delta = srcPos - (i << 14);

                    // For downscaling, scale the delta by dstOverSrc (fixed-point).
                    if (downscaling)
                    {
                        // When downscaling, distances are squeezed into the kernel's own scale,
                        // and the weights are scaled by the same ratio.
                        delta = delta * dstOverSrc >> 14;
                    }

                    int weight = scaler.kernelWeight(delta);

                    // For downscaling, scale the weight as well
                    if (downscaling)
                    {
                        weight = weight * dstOverSrc >> 14;
                    }

                    if (weight != 0)
                    {
                        // Clamp source index to valid range
                    	int srcIndex = (i < 0) ? 0 : (i >= src ? src - 1 : i);

                        // Store the source pixel index and weight
                    	pixelIndices[totalCount] = (short) srcIndex;
                    	weights[totalCount] = (short) weight;
                    	totalCount++;

                    }
                }

                // Find the largest weight of this output pixel
    			short maxWeight = 0;
    			int maxIndex = 0;
    			int accumulator = 0;

                for (int i = startIndices[dstIdx]; i < totalCount; i++)
                {
                    accumulator += weights[i];
                    if (weights[i] > maxWeight)
                    {
                        maxWeight = weights[i];
                        maxIndex = i;
                    }
                }

                // Adjust this weight so the total sums to 16384
    			weights[maxIndex] += 16384 - accumulator;
            }
            // The extra end entry lets the taps of output i run from startIndices[i] up to
            // startIndices[i+1].
            startIndices[dst] = totalCount;
        }
    }
}

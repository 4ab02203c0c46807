package unnamed;

/**
 * Colour transform for PNG palettes and ARGB pixels. Each colour channel becomes
 * (channel * mul >> 8) + add and alpha likewise with its own pair, clamped to 0..255; a mul of
 * 256 and an add of 0 leave a channel unchanged.
 */
final class ColorFilter {
    /** Reddish: green and blue kept at a quarter (fontDigitsRed). */
    static final ColorFilter redTint = new ColorFilter(256, 64, 64, 0, 0, 0, 256, 0);
    /** Dimmed and flattened: awards not earned yet. */
    static final ColorFilter altTint = new ColorFilter(64, 64, 64, 64, 64, 64, 256, 0);
    /** Half transparent: the scroll marks. */
    static final ColorFilter scrollFilter = new ColorFilter(256, 256, 256, 0, 0, 0, 128, 0);
    /** Brightened: the blinking active map position. */
    static final ColorFilter highlightTint = new ColorFilter(256, 256, 256, 96, 96, 96, 256, 0);
    /** Half dark: locked map positions, and the scenes of levels past 2. */
    static final ColorFilter midTint = new ColorFilter(128, 128, 128, 0, 0, 0, 256, 0);
    /** Dark: locked mini-game cards. */
    static final ColorFilter selectTint = new ColorFilter(64, 64, 64, 32, 32, 32, 256, 0);

    private final int mulR, mulG, mulB, addR, addG, addB, mulA, addA;

    /** One flat colour 0xRRGGBB; alpha becomes (alpha * alphaMul >> 8) + alphaAdd. */
    ColorFilter(int color, int alphaMul, int alphaAdd) {
        // With the multipliers at zero every pixel becomes the given colour. Example: 0xFF8000
        // gives adds 255, 128, 0.
        this(0, 0, 0, color >> 16 & 255, color >> 8 & 255, color & 255, alphaMul, alphaAdd);
    }

    ColorFilter(int mulR, int mulG, int mulB, int addR, int addG, int addB, int mulA, int addA) {
        this.mulR = mulR;
        this.mulG = mulG;
        this.mulB = mulB;
        this.addR = addR;
        this.addG = addG;
        this.addB = addB;
        this.mulA = mulA;
        this.addA = addA;
    }

    private static int channel(int value, int mul, int add) {
        // Example: 200 with mul 64 gives 200 * 64 >> 8 = 50. A negative add clamps to 0.
        value = (value * mul >> 8) + add;
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Rewrites the colorCount RGB triplets of a PLTE chunk's data at paletteOff in place. Returns
     * the new tRNS data (one alpha per colour; colours past alphaCount count as opaque), or null
     * when this filter leaves alpha unchanged.
     */
    final byte[] remap(byte[] png, int paletteOff, int colorCount, int alphaOff, int alphaCount) {
        for (int i = 0, p = paletteOff; i < colorCount; i++, p += 3) {
            // & 255 reads each signed byte as 0..255.
            png[p] = (byte) channel(png[p] & 255, mulR, addR);
            png[p + 1] = (byte) channel(png[p + 1] & 255, mulG, addG);
            png[p + 2] = (byte) channel(png[p + 2] & 255, mulB, addB);
        }
        // The palette is rewritten either way. null tells the caller to keep the existing tRNS
        // data.
        if (mulA == 256 && addA == 0) {
            return null;
        }
        byte[] alpha = new byte[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Colours without a tRNS entry start from 255 before the alpha transform.
            alpha[i] = (byte) channel(i < alphaCount ? png[alphaOff + i] & 255 : 255, mulA, addA);
        }
        return alpha;
    }

    final void apply(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // >>> keeps alpha unsigned; the other channels are masked to 0..255.
            argb[i] = channel(c >>> 24, mulA, addA) << 24
                    | channel(c >> 16 & 255, mulR, addR) << 16
                    | channel(c >> 8 & 255, mulG, addG) << 8
                    | channel(c & 255, mulB, addB);
        }
    }
}

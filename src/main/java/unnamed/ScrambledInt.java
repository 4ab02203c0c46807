/*
 * Keeps an int in memory and in streams only in a scrambled form: its bits reversed and then XORed
 * with a fixed mask. encode and decode convert between this form and the plain number, and
 * decrementBy chains the two. readFrom and writeTo move the scrambled form unchanged, so a stored
 * value reads back exactly. equals and hashCode use the scrambled form, which agrees with plain
 * equality because the mapping is one-to-one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScrambledInt {
    // stored bit-reversed and XOR-masked
    private int value;
    private boolean plainOutput = false;

    public ScrambledInt(int initial) {
        this.encode(initial);
    }

    public final int decode() {
        // The mask is undone first, then the bits are reversed again; reversing twice restores the
        // original order.
        int masked = this.value ^ 0xf75af96e;
        int result = 0;

        for (int bit = 0; bit < 32; ++bit) {
            result |= (masked >>> 31 - bit & 1) << bit;
        }

        return result;
    }

    public final int encode(int plain) {
        int reversed = 0;

        for (int bit = 0; bit < 32; ++bit) {
            // Bit i of plain moves to bit 31 - i, so plain 1 becomes 0x80000000 before masking.
            reversed |= (plain >>> 31 - bit & 1) << bit;
        }

        this.value = reversed ^ 0xf75af96e;
        // The plain value is returned so callers can use the result of an update directly.
        return plain;
    }

    public final void copyFrom(ScrambledInt other) {
        this.value = other.value;
    }

    public final int decrementBy(int amount) {
        // The subtraction follows Java int arithmetic, so it wraps on overflow.
        return this.encode(this.decode() - amount);
    }

    public final void readFrom(DataInputStream stream) throws IOException {
        this.value = stream.readInt();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeInt(this.value);
    }

    public final String toString() {
        int shown = this.value;
        // With plainOutput set, the raw stored form is printed instead of the decoded number.
        if (!this.plainOutput) {
            shown = this.decode();
        }

        return new StringBuffer().append("").append(shown).toString();
    }

    public final boolean equals(Object other) {
        try {
            // A null or non-ScrambledInt argument throws inside the try and yields false.
            if (((ScrambledInt) other).value == this.value) {
                return true;
            }
        } catch (Throwable e) {
        }

        return false;
    }

    public final int hashCode() {
        return this.value;
    }

    // always builds six entries holding 6; the arguments are not used
    public static final ScrambledInt[] createArray(int count, int initialValue) {
        ScrambledInt[] result = new ScrambledInt[6];
        int initial = 6;

        for (int i = 0; i < result.length; ++i) {
            result[i] = new ScrambledInt(initial);
        }

        return result;
    }

    static final ScrambledInt ofPlain(int plain) {
        ScrambledInt result = new ScrambledInt(plain);
        // The flag affects only toString.
        result.plainOutput = true;
        return result;
    }

    static final ScrambledInt plainOf(ScrambledInt source) {
        return ofPlain(source.decode());
    }
}

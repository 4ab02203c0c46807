/*
 * Static helpers for the rest of the program: integer and 16.16 fixed-point math with a
 * whole-degree sine table, easing and clamping, random numbers and shuffling, array resizing and
 * counting, string splitting and parsing, and a key/value table behind localize. It also writes
 * and reads length-prefixed arrays through data streams. Resources come from Main.openResource and
 * are read until EOF. The static strings table is shared state: localize and its siblings fall
 * back to the id or default while it is null. Each write* method pairs with the read* method of
 * the same type, and they must be called in the same order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;

final class Utils {
    /**
     * Shared generator behind nextNonNegativeInt, randomInRange and the shuffles.
     */
    static Random random = new Random();
    /**
     * One entry per whole degree from 0 to 90 inclusive (91 values), scaled so that 90 degrees
     * gives 65536, which is 1.0 in the 16.16 format of fixedMultiply; sinDegrees and cosDegrees
     * fold every angle into this range.
     */
    private static final int[] sinTable = {
            0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252,
            11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336,
            22414, 23485, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
            32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
            42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460,
            50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
            56755, 57319, 57864, 58392, 58903, 59395, 59870, 60326, 60763, 61183,
            61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
            64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
            65536
    };
    /**
     * Key/value table read by localize, localizeInt and localizeWithDefault; while it is null they
     * return their fallback.
     */
    static Hashtable strings;

    static void collectGarbage() {
        Runtime runtime = Runtime.getRuntime();
        long freeKB = runtime.freeMemory() / 1024L;
        // totalBytes holds bytes rather than kilobytes, so usedKB mixes units; the message string is
        // built and then dropped.
        long totalBytes = runtime.totalMemory();
        long usedKB = totalBytes - freeKB;

        String message = "gc (" + (usedKB >> 10) + "K/" + (totalBytes >> 10) + "K)";

        // Requests a collection, then pauses 200 ms through sleep before returning.
        System.gc();
        sleep(200L);
    }
    static void sleep(long millis) {
        // Zero or a negative delay only yields the thread; an interrupt is swallowed, so the sleep
        // can end early without the caller knowing.
        if (millis <= 0L) {
            Thread.yield();
        } else {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }
    /**
     * Prints the current call stack without stopping execution, by throwing and catching at once.
     */
    static void printTrace() {
        try {
            throw new Exception("here");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    static int nextNonNegativeInt() {
        // Masking the sign bit gives a value in 0..2^31-1.
        return random.nextInt() & 0x7FFFFFFF;
    }

    static int randomInRange(int min, int max) {
        // Scales a 31-bit random value by the span and drops 31 bits, giving min inclusive to max
        // exclusive; for example min 10, max 20 and a draw of 2^30 give 10 + (10*2^30 >> 31) = 15.
        // The long cast keeps the product from overflowing.
        return min + (int)((long)(random.nextInt() & 0x7FFFFFFF) * (max - min) >> 31);
    }

    /**
     * Scrambles the bits of an int with alternating add-shift and xor-shift steps, so nearby
     * inputs give widely different outputs.
     */
    static int hashMix(int hash) {
        hash += ~(hash << 15);
        hash ^= hash >> 10;
        hash += hash << 3;
        hash ^= hash >> 6;
        hash += ~(hash << 11);
        hash ^= hash >> 16;
        return hash;
    }

    /**
     * Newton iteration for the integer square root, rounded down. For 10: the guess 5 becomes 3,
     * then stays 3, so it returns 3. For 1 it returns 1 at once.
     */
    static final int isqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int old = value;
        int res = (value + 1) >> 1;

        while (true) {
            res = (res + value / res) >> 1;
            if (old <= res) {
                return old;
            }
            old = res;
        }
    }

    /**
     * Counts up from 0 to period and back down: with period 5, tick 7 gives 7 % 10 = 7, folded to
     * 10 - 7 = 3. A zero period returns 0 so the modulo cannot divide by zero.
     */
    static int triangleWave(int tick, int period) {
        if (period == 0) {
            return 0;
        } else {
            int idx = tick % (period << 1);
            if (idx >= period) {
                idx = (period << 1) - idx;
            }

            return idx;
        }
    }

    static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Rounds the quotient up for positive operands: 10 and 4 give 3.
     */
    static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /**
     * Ray-casting test: true when the edge spans py on the half-open interval, so a shared vertex
     * is counted once, and the point lies right of the edge's x at py. Horizontal edges fail the
     * span test before the division, which keeps toY - fromY from being zero.
     */
    private static boolean crossesEdge(int px, int py, int fromX, int fromY, int toX, int toY) {
        if ((fromY <= py && py < toY || toY <= py && py < fromY)
                && px > (toX - fromX) * (py - fromY) / (toY - fromY) + fromX) {
            return true;
        }
        return false;
    }

    /**
     * points holds x,y pairs and needs at least three vertices (six shorts) and an even length.
     * Each edge crossed to the right of the point flips inside, so an odd count means inside.
     */
    static boolean pointInPolygon(short[] points, int px, int py) {
        if (points == null) return false;
        if (points.length < 6) return false;

        boolean inside = false;
        int idx = 0;
        short curX = points[idx++], curY = points[idx++];

        while (idx < points.length) {
            short nextX = points[idx++], nextY = points[idx++];
            if (crossesEdge(px, py, curX, curY, nextX, nextY)) {
                inside = !inside;
            }
            curX = nextX;
            curY = nextY;
        }
        // Closes the polygon with the edge from the last vertex back to the first.
        if (crossesEdge(px, py, curX, curY, points[0], points[1])) {
            inside = !inside;
        }
        return inside;
    }

    /**
     * Returns sine in 16.16 fixed point, using the symmetries of each quadrant: 200 gives
     * -sinTable[20]; 400 recurses on (400 - 180) % 360 = 220 and negates, which gives
     * sinTable[40]. Negative angles use sin(-a) = -sin(a).
     */
    static int sinDegrees(int degrees) {
        if (degrees < 180) {
            if (degrees < 0) {
                return -sinDegrees(-degrees % 360);
            } else {
                return degrees < 90 ? sinTable[degrees] : sinTable[180 - degrees];
            }
        } else if (degrees < 270) {
            return -sinTable[degrees - 180];
        } else if (degrees < 360) {
            return -sinTable[360 - degrees];
        } else {
            return -sinDegrees((degrees - 180) % 360);
        }
    }

    /**
     * Returns cosine in 16.16 fixed point by looping instead of recursing: a negative angle
     * becomes its positive mirror (cosine is even), and one of 360 or more is reduced modulo 360.
     * For example 120 gives -sinTable[30], -0.5.
     */
    static int cosDegrees(int degrees) {
        while(true) {
            if (degrees < 180) {
                if (degrees < 0) {
                    degrees = -degrees % 360;
                    continue;
                }

                return degrees < 90 ? sinTable[90 - degrees] : -sinTable[degrees - 90];
            }

            if (degrees < 270) {
                return -sinTable[270 - degrees];
            }

            if (degrees < 360) {
                return sinTable[degrees - 270];
            }

            degrees %= 360;
        }

    }

    /**
     * Multiplies two 16.16 values in a long and drops 16 fraction bits: 2.0 (131072) times 1.5
     * (98304) gives 196608, which is 3.0.
     */
    static int fixedMultiply(int a, int b) {
        long result = (long)a * b;
        return (int)(result >> 16);
    }

    /**
     * Shifting the dividend up 32 bits before the long division keeps the fraction bits, and the
     * final shift returns to 16.16: 3.0 / 2.0 gives 98304, which is 1.5. A zero divisor throws
     * ArithmeticException.
     */
    static int fixedDivide(int dividend, int divisor) {
        long result = (long)dividend << 32;
        result /= divisor;
        return (int)(result >> 16);
    }

    final static int fixedToInt(int fixed) {
        return fixed >> 16;
    }

    final static int intToFixed(int value) {
        return value << 16;
    }

    /**
     * Eases current toward target by diff*speed/128 per call, clamped to plus or minus maxStep,
     * but always moves at least 1 so it reaches target exactly. With current 0, target 100 and
     * speed 32 the step is 25; from 99 the scaled step is 0, so the result is 100.
     */
    static int moveTowardCapped(int current, int target, int speed, int maxStep) {
        int diff = target - current;
        if (diff == 0) {
            return target;
        } else {
            int newVal = diff * speed;
            // A positive value shifts right exactly (floor); a negative value is negated around
            // the shift so it rounds toward zero as well.
            newVal = newVal >= 0 ? newVal >> 7 : -(-newVal >> 7);

            if (newVal < -maxStep) {
                newVal = -maxStep;
            }

            if (newVal > maxStep) {
                newVal = maxStep;
            }

            if (newVal != 0) {
                return current + newVal;
            } else if (target > current) {
                return 1 + current;
            } else {
                return current - 1;
            }
        }
    }

    static int moveToward(int current, int target, int speed) {
        // 0xFFFFFF acts as a cap large enough to leave the step unclamped for ordinary distances.
        return moveTowardCapped(current, target, speed, 0xFFFFFF);
    }
    /**
     * Returns the same array when the size already matches, otherwise a new one with the shared
     * prefix copied; growing pads with zeros and shrinking drops the tail, so callers must keep
     * the returned reference. resizeShorts, resizeInts and resizeStrings follow the same rule,
     * padding with zeros or nulls.
     */
    static byte[] resizeBytes(byte[] old, int newSize) {
        if (old.length == newSize) {
            return old;
        }

        byte[] newArray = new byte[newSize];
        System.arraycopy(old, 0, newArray, 0, Math.min(old.length, newArray.length));
        return newArray;
    }

    static short[] resizeShorts(short[] old, int newSize) {
        if (old.length == newSize) {
            return old;
        }

        short[] newArray = new short[newSize];
        System.arraycopy(old, 0, newArray, 0, Math.min(old.length, newArray.length));
        return newArray;
    }

    static int[] resizeInts(int[] old, int newSize) {
        if (old.length == newSize) {
            return old;
        }

        int[] newArray = new int[newSize];
        System.arraycopy(old, 0, newArray, 0, Math.min(old.length, newArray.length));
        return newArray;
    }

    static String[] resizeStrings(String[] old, int newSize) {
        if (old.length == newSize) {
            return old;
        }

        String[] newArray = new String[newSize];
        System.arraycopy(old, 0, newArray, 0, Math.min(old.length, newArray.length));
        return newArray;
    }

    /**
     * The sum wraps silently on int overflow.
     */
    static int sumInts(int[] array) {
        int sum = 0;
        for (int i = 0; i < array.length; ++i) {
            sum += array[i];
        }
        return sum;
    }

    static int countTrue(boolean[] array) {
        return countTrueRange(array, 0, array.length);
    }

    static int countTrueRange(boolean[] array, int start, int end) {
        int count = 0;
        for (int i = 0; i < end; ++i) {
            if (array[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Length of the longest stretch of consecutive true values: true, true, false, true gives 2;
     * an empty array gives 0.
     */
    static int longestTrueRun(boolean[] values) {
        int best = 0;
        int run = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                run++;
                if (run > best) {
                    best = run;
                }
            } else {
                run = 0;
            }
        }
        return best;
    }

    /**
     * Reads UTF strings until the stream ends; the end shows up as EOFException, since readUTF
     * does not return null. Capacity grows from 0 to 8, 24, 56 and so on, and the result is
     * trimmed to the count read. On other errors the strings read so far are still returned.
     */
    static String[] readStringArray(String name) {
        DataInputStream in = new DataInputStream(Main.openResource(name));
        String[] result = {};
        int count = 0;

        try {
            String s;
            while ((s = in.readUTF()) != null) {
                if (count >= result.length) {
                    result = resizeStrings(result, (8 + (result.length << 1)));
                }
                result[count++] = s;
            }
        } catch (EOFException e) {
            // expected
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }

        result = resizeStrings(result, count);
        return result;
    }


    /**
     * Builds a new table from "key: value" entries, dropping one space after the colon and
     * changing each en dash in the value to a hyphen. Entries with no colon are skipped, and a
     * repeated key keeps its last value because Hashtable.put replaces the earlier one.
     */
    static Hashtable loadTable(Hashtable previousTable, String resourceName, char limit) {
        DataInputStream in = new DataInputStream(Main.openResource(resourceName));
        Hashtable result = new Hashtable();

        try {
            String s;
            while ((s = in.readUTF()) != null) {
                int separator = s.indexOf(':');
                if (separator >= 0) {
                    int valueStart = separator + 1;
                    // A line that ends right after ':' has an empty value.
                    if (valueStart < s.length() && s.charAt(valueStart) == ' ') {
                        ++valueStart;
                    }

                    String key = s.substring(0, separator);
                    String value = s.substring(valueStart);

                    if (value.indexOf('\u2013') >= 0) {
                        value = value.replace('\u2013', '-');
                    }

                    result.put(key, value);
                }
            }
        } catch (EOFException e) {
            // expected
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    static String lookup(Hashtable strings, String key, String fallback) {
        if (strings == null) {
            return fallback;
        }
        String value = (String) strings.get(key);
        // return the fallback value if the key isn't present
        return (value == null) ? fallback : value;
    }

    /**
     * The value is parsed with parseIntRange, which stops at the first non-digit: "12px" gives 12,
     * "abc" gives 0, and an empty value gives Integer.MIN_VALUE rather than the fallback.
     */
    static int lookupInt(Hashtable table, String key, int fallback) {
        if (table == null) {
            return fallback;
        } else {
            String value = (String) table.get(key);
            if (value == null) {
                return fallback;
            } else {
                try {
                    return parseIntRange(value, 0, value.length());
                } catch (NumberFormatException ex) {
                    return fallback;
                }
            }
        }
    }

    /**
     * Returns the id itself when the table is missing or has no such key, so untranslated ids show
     * up as is.
     */
    static String localize(String id) {
        return lookup(strings, id, id);
    }

    static int localizeInt(String id, int defaultValue) {
        return lookupInt(strings, id, defaultValue);
    }

    static String localizeWithDefault(String id, String defaultValue) {
        return lookup(strings, id, defaultValue);
    }

    static String[] localizedLines(String id) {
        // Characters 10 and 44 are newline and comma.
        return split(localize(id), (char)10);
    }

    static String[] localizedCsv(String id) {
        return split(localize(id), (char)44);
    }

    /**
     * Splits on every separator, sizing the array as separator count plus one; empty fields become
     * null rather than "". For example "a,,b" gives a, null, b; "a," gives a, null; "" gives a
     * single null.
     */
    static String[] split(String s, char separator) {
        if (s == null) return null;
        int separators = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                separators++;
            }
        }
        String[] array = new String[separators + 1];

        int pos = 0;
        int count = 0;
        int len = s.length();

        do {
            int next = s.indexOf(separator, pos);
            if (next < 0) next = len;

            // Storing null for an empty field lets callers test fields with a null check.
            String value = (pos == next) ? null : s.substring(pos, next);
            array[count++] = value;

            pos = next + 1;
        } while (pos < len);

        return array;
    }

    static int parseIntOrZero(String s) {
        // A null string gives 0; other inputs follow parseIntRange.
        return s == null ? 0 : parseIntRange(s, 0, s.length());
    }

    /**
     * Parses an optional sign and then decimal digits up to end or the first non-digit: "-42x"
     * gives -42 and "+" gives 0. An empty range returns Integer.MIN_VALUE, and too many digits
     * wrap silently.
     */
    static int parseIntRange(String s, int start, int end) {
        if (start >= end) {
            return Integer.MIN_VALUE;
        } else {
            int result = 0;
            boolean negative = false;
            int pointer = start;

            // optional sign
            switch (s.charAt(pointer)) {
                case '+':
                    ++pointer;
                    break;
                case '-':
                    negative = true;
                    ++pointer;
            }

            while (pointer < end) {
                char c = s.charAt(pointer++);
                if (c < '0' || c > '9') {
                    break;
                }
                result = result * 10 + (c - 48);
            }

            return negative ? -result : result;
        }
    }

    /**
     * Adds add to the parsed number and pads it with leading zeros to at least length characters:
     * "7", 1, 3 gives "008". Integer.parseInt throws NumberFormatException for a non-numeric s.
     */
    static String formatPadded(String s, int add, int length) {
        String result;
        for (result = Integer.toString(Integer.parseInt(s) + add); result.length() < length; result = "0" + result) {
            ;
        }

        return result;
    }

    /**
     * Returns the 0-based field targetIndex split on tab (character 9). An empty field or an index
     * past the last field gives null: in "a<tab><tab>c", index 1 gives null and index 2 gives "c".
     * A negative index returns the first field.
     */
    static String fieldAt(String s, int targetIndex, char separator) {
        if (s == null) {
            return null;
        }

        int index = targetIndex;

        int pos = 0;
        int len = s.length();
        // Find nth tab-separated section
        while (pos < len) {
            int nextInput = s.indexOf(9, pos);
            if (nextInput < 0) {
                nextInput = len;
            }

            if (--index < 0) {
                if (pos == nextInput) {
                    return null;
                }
                return s.substring(pos, nextInput);
            }

            pos = nextInput + 1;
        }

        return null;
    }

    /**
     * Replaces only the first '%' (character 37) with replacement: "Level %!" with "3" gives
     * "Level 3!". A template with no '%' is returned unchanged.
     */
    static String replacePercent(String template, char placeholder, String replacement) {
        int percentIndex = template.indexOf(37);
        if (percentIndex < 0) {
            return template;
        } else {
            StringBuffer stringBuffer= new StringBuffer().append(template.substring(0, percentIndex)).append(replacement);
            int afterPercentIndex = percentIndex + 1;
            int length = template.length();
            return stringBuffer.append(template.substring(afterPercentIndex, length)).toString();
        }
    }

    static void shuffle(int[] array) {
        shuffleRange(array, 0, array.length);
    }

    /**
     * Shuffles in place: walks i down from end - 1 to 1, swapping array[i] with a slot drawn from
     * 0..i.
     */
    static void shuffleRange(int[] array, int start, int end) {
        int i = end - 1;

        while (i > 0) {
            // pick a random index up to and including the current one
            int index = (nextNonNegativeInt() % (i + 1));
            final int swap = array[i];
            array[i] = array[index];
            array[index] = swap;

            i--;
        }
    }

    /**
     * Failures such as a missing store are printed and swallowed, so callers cannot tell whether
     * anything was deleted.
     */
    static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array is stored as a short length followed by its elements, so a length must fit in a
     * short (at most 32767). A null array and an empty array both write length 0, and the matching
     * read* method returns null for both.
     */
    static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        if (strings == null) {
            out.writeShort(0);
        } else {
            out.writeShort(strings.length);

            for (int i = 0; i < strings.length; ++i) {
                out.writeUTF(strings[i]);
            }
        }
    }

    static String[] readStrings(DataInputStream in) throws IOException {
        short count = in.readShort();
        if (count == 0) {
            return null;
        } else {
            String[] array = new String[count];

            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readUTF();
            }

            return array;
        }
    }

    /**
     * Packs eight booleans per byte, lowest bit first; the last byte holds the remainder. Ten
     * values give two bytes, the second using only bits 0 and 1.
     */
    static void writeBooleans(DataOutputStream out, boolean[] array) throws IOException {
        if (array == null) {
            out.writeShort(0);
        } else {
            out.writeShort(array.length);
            int i = 0;

            for (; i < array.length; ) {
                int size = 8;
                if (i + 8 > array.length) {
                    size = array.length - i;
                }
                int k = 0;
                int bits = 0;
                for (; k < size; k++,i++) {
                    if (array[i]) {
                        bits |= 1 << k;
                    }
                }
                out.writeByte(bits);
            }
        }
    }

    /**
     * Reverses writeBooleans: reads one byte per group of eight and takes only as many low bits as
     * elements remain, so it consumes exactly the bytes that were written.
     */
    static boolean[] readBooleans(DataInputStream in) throws IOException {
        short size = in.readShort();
        if (size == 0) {
            return null;
        } else {
            boolean[] array = new boolean[size];
            int i = 0;
            int b;
            for (; i < array.length; ) {
                b = in.readUnsignedByte();
                int remaining = 8;
                if (i + 8 > array.length) {
                    remaining = array.length - i;
                }
                int j = 0;

                while (remaining-- > 0) {
                    array[i++] = (b & (1 << j++)) != 0;
                }
            }

            return array;
        }
    }

    static void writeBytes(DataOutputStream out, byte[] array) throws IOException {
        if (array == null) {
            out.writeShort(0);
        } else {
            out.writeShort(array.length);

            for (int i = 0; i < array.length; ++i) {
                out.writeByte(array[i]);
            }
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        short size = in.readShort();
        if (size == 0) {
            return null;
        } else {
            byte[] array = new byte[size];

            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readByte();
            }

            return array;
        }
    }

    static void writeShorts(DataOutputStream out, short[] array) throws IOException {
        if (array == null) {
            out.writeShort(0);
        } else {
            out.writeShort(array.length);

            for (int i = 0; i < array.length; ++i) {
                out.writeShort(array[i]);
            }
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short size = in.readShort();
        if (size == 0) {
            return null;
        } else {
            short[] array = new short[size];

            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readShort();
            }

            return array;
        }
    }

    static void writeInts(DataOutputStream out, int[] array) throws IOException {
        if (array == null) {
            out.writeShort(0);
        } else {
            out.writeShort(array.length);

            for (int i = 0; i < array.length; ++i) {
                out.writeInt(array[i]);
            }
        }
    }

    static int[] readInts(DataInputStream in) throws IOException {
        short size = in.readShort();
        if (size == 0) {
            return null;
        } else {
            int[] array = new int[size];

            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readInt();
            }

            return array;
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1; available() only sizes the buffer at the
     * start, and the stream is read to its end whatever it reports.
     */
    static byte[] readAllBytes(DataInputStream in) throws IOException {
        byte[] buff = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());

        int bytesRead;
        while((bytesRead = in.read(buff)) != -1) {
            out.write(buff, 0, bytesRead);
        }

        return out.toByteArray();
    }
    /**
     * Returns null when the resource cannot be opened or a read fails, otherwise its full
     * contents. Both streams are closed in finally on every path, including the early return.
     */
    static byte[] readResource(String resourceName) {
        InputStream in = null;
        DataInputStream din = null;
        byte[] result = null;

        try {
            in = Main.openResource(resourceName);
            if (in == null) {
                return null;
            }

            din = new DataInputStream(in);
            result = readAllBytes(din);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (din != null) {
                    din.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    /**
     * Index of the first ASCII digit in from..to-1, or -1 if there is none.
     */
    public static int indexOfDigit(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') return i;
        }
        return -1;

    }
    /**
     * Counts consecutive digits starting at from: "ab123c" from 2 gives 3, and a non-digit at from
     * gives 0.
     */
    public static int digitRunLength(String s, int from, int to) {
        char c;
        int i = from;
        while (i < to && (c = s.charAt(i)) >= '0' && c <= '9') i++;
        return i - from;
    }

    // stamps the first expired slot with the current time, then sums the weights of slots still inside the window
    static int countRecent(long[] stamps, int[] weights, int windowMs, int defaultWeight) {
        // A slot has expired when now - stamp >= windowMs, so zero stamps count as expired. If
        // every slot is still in the window, none is stamped and the total does not grow.
        long now = System.currentTimeMillis();
        int i;
        for (i = 0; i < stamps.length; i++) {
            if (now - stamps[i] < windowMs) continue;
            stamps[i] = now;
            if (weights != null) weights[i] = defaultWeight;
            break;
        }
        int total = 0;
        for (i = 0; i < stamps.length; i++) {
            // Each live slot adds its weight, or 1 when weights is null, so the call that stamps a
            // slot counts itself.
            if (now - stamps[i] < windowMs)
                total += (weights == null ? 1 : weights[i]);
        }
        return total;
    }
}

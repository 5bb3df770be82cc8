/**
 * Shared random numbers from a small linear congruential generator (the 48-bit one
 * java.util.Random documents).
 */
public final class RandomUtil {

    private static long seed = 1;

    private RandomUtil() {
    }

    /** Seeds the generator from the clock. */
    public static void init() {
        seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    /** A value from lo to hi, both included. */
    public static int between(int lo, int hi) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        // The top 31 of the 48 bits, so bits is never negative.
        int bits = (int) (seed >>> 17);
        // Needs hi >= lo. With hi = lo - 1 the divisor is zero and this throws.
        return lo + bits % (hi - lo + 1);
    }
}

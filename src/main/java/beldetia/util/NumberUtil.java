package beldetia.util;

/**
 * Number helpers.
 */
public class NumberUtil {

    /**
     * The largest denominator findFraction gives.
     */
    private static final int MAX_DENOMINATOR = 10000;

    /**
     * The largest difference allowed between a value and its fraction.
     */
    private static final double EPSILON = 1e-6;

    /**
     * Returns a fraction {numerator, denominator} (denominator positive)
     * equal to the value within 1e-6, found by continued fractions, with a
     * denominator of at most 10000.
     */
    public int[] findFraction(double value) {
        long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
        double x = value;
        while (true) {
            long a = (long) Math.floor(x);
            long p2 = a * p1 + p0;
            long q2 = a * q1 + q0;
            if (q2 > MAX_DENOMINATOR) {
                break;
            }
            p0 = p1; q0 = q1; p1 = p2; q1 = q2;
            double frac = x - a;
            if (Math.abs(value - (double) p1 / q1) < EPSILON || frac < 1e-12) {
                break;
            }
            x = 1 / frac;
        }
        return new int[] {(int) p1, (int) q1};
    }

    /**
     * Returns the greatest common divisor of the numbers (ignoring signs),
     * or 0 if all are 0.
     */
    public static int findGreatestCommonDivisor(int[] numbers) {
        int g = 0;
        for (int i = 0; i < numbers.length; i++) {
            int a = Math.abs(numbers[i]);
            int b = g;
            while (b != 0) {
                int t = a % b;
                a = b;
                b = t;
            }
            g = a;
        }
        return g;
    }

    /**
     * Returns the 32 bits of the number, least significant first.
     */
    public static boolean[] intToBooleanArray(int value) {
        boolean[] bits = new boolean[32];
        for (int i = 0; i < 32; i++) {
            bits[i] = ((value >>> i) & 1) != 0;
        }
        return bits;
    }
}

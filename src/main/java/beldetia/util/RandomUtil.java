package beldetia.util;

import java.util.Random;

/**
 * Weighted random choices.
 */
public class RandomUtil {

    private static final Random RANDOM = new Random();

    private RandomUtil() {
    }

    /**
     * Returns an index of the array, each with a probability proportional to
     * its (non-negative) weight. If all weights are 0, every index is equally
     * likely.
     */
    public static int random(double[] weights) {
        double sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
        if (sum <= 0) {
            return RANDOM.nextInt(weights.length);
        }
        double r = RANDOM.nextDouble() * sum;
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0) {
                return i;
            }
        }
        for (int i = weights.length - 1; ; i--) {
            if (weights[i] > 0) {
                return i;
            }
        }
    }

    /**
     * Returns <code>values[i]</code> for an index chosen by
     * {@link #random(double[])} with the given weights.
     */
    public static int random(double[] weights, int[] values) {
        return values[random(weights)];
    }
}

package beldetia.marvin.space.util;

import java.util.ArrayList;

/**
 * Maps values of a [min, max] range to colours, interpolating linearly between the colours put
 * in (the first colour at min, the last at max). Colours are GL signed byte colours (0..127), as
 * in beldetia.marvin.space.Colors.
 */
public class Palette {
    private final ArrayList colors = new ArrayList();
    private double min;
    private double max;

    public Palette() {
        this(0d, 1d);
    }

    public Palette(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void clear() {
        colors.clear();
    }

    public void putColors(byte[][] c) {
        for (int i = 0; i < c.length; i++) {
            colors.add(c[i]);
        }
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean inside(double v) {
        return min <= v && v <= max;
    }

    /**
     * The colour of v as 3 bytes; values outside the range get the colour of the nearer end.
     */
    public byte[] getByteColor(double v) {
        int n = colors.size();
        if (n == 0) {
            return new byte[] {127, 127, 127};
        }
        double t = max > min ? (v - min) / (max - min) : 0;
        t = Math.max(0, Math.min(1, t)) * (n - 1);
        int i = Math.min((int) t, n - 1);
        int j = Math.min(i + 1, n - 1);
        double f = t - i;
        byte[] a = (byte[]) colors.get(i);
        byte[] b = (byte[]) colors.get(j);
        byte[] c = new byte[3];
        for (int k = 0; k < 3; k++) {
            c[k] = (byte) Math.round((1 - f) * a[k] + f * b[k]);
        }
        return c;
    }

    public float[] getColor(double v) {
        byte[] b = getByteColor(v);
        return new float[] {b[0] / 127f, b[1] / 127f, b[2] / 127f};
    }
}

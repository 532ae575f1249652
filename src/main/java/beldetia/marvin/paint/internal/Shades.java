package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Shades of one color for the 3D look of sticks and balls: factor 0 is black, 0.75 the color
 * itself, 1 the color halfway lightened to white (the highlight).
 */
public class Shades {
    private static final int LEVELS = 64;

    private final Color base;
    private final Color[] colors = new Color[LEVELS + 1];

    public Shades(Color base) {
        this.base = base;
    }

    /**
     * Returns the shade for the factor f (clamped to 0..1).
     */
    public Color getColor(double f) {
        if (f < 0) {
            f = 0;
        } else if (f > 1) {
            f = 1;
        }
        int i = (int) Math.round(f * LEVELS);
        Color c = colors[i];
        if (c == null) {
            double x = (double) i / LEVELS;
            int r = base.getRed(), g = base.getGreen(), b = base.getBlue();
            if (x <= 0.75) {
                double k = x / 0.75;
                c = new Color((int) (r * k), (int) (g * k), (int) (b * k), base.getAlpha());
            } else {
                double k = (x - 0.75) / 0.25 * 0.5;
                c = new Color((int) (r + (255 - r) * k), (int) (g + (255 - g) * k),
                              (int) (b + (255 - b) * k), base.getAlpha());
            }
            colors[i] = c;
        }
        return c;
    }
}

/*
 * Returns AWT fonts for drawing, kept in a cache keyed by style index and point size, shared
 * between threads under one lock. initFonts computes four scaled sizes from the atom size and
 * fetches each through makeFont. It then adds two bold fonts derived from slot 0. staticReset
 * empties the cache.
 */
package beldetia.marvin.paint.internal;

import java.awt.Font;
import java.awt.Graphics;

public class FontMaker {
    private static Object fontcacheLock = new Object();
    /**
     * One array per style value (0 to 3), indexed by point size; it grows on demand.
     */
    private static Font[][] fontcache = new Font[4][];
    
    public static void staticReset() {
        // Zero-length arrays, so the next makeFont call for any style grows that style's array to
        // size + 1.
        fontcache = new Font[4][0];
    }

    public static Font makeFont(
        int style, int size, Font base
    ) {
        synchronized (fontcacheLock) {
            Font[] fonts = fontcache[style];

            if (fonts == null) {
                fontcache[style] = fonts = new Font[size + 1];
            } else if (size >= fonts.length) {
                // The array grows to size + 1 so that fonts[size] is valid, and existing entries
                // are copied over.
                fonts = new Font[size + 1];
                System.arraycopy(fontcache[style], 0, fonts, 0, fontcache[style].length);
                fontcache[style] = fonts;
            }

            Font f = fonts[size];
            // A cached entry is reused only if its font name matches base's font name; otherwise
            // it is replaced.
            if (f == null || (f != null && !f.getFontName().equals(base.getFontName()))) {
                f = new Font(base.getName(), style, size);
                fonts[size] = f;
            }
            return f;
        }
    }

    public static Font[] initFonts(
        Graphics g,
        Font[] baseFonts,
        double scale,
        double atomSize,
        Font base
    ) {
        final double[] scales =
            new double[] {
                scale,
                scale,
                scale / 1.3,
                scale / 1.3,
            };
        final int[] styles = new int[] {
            Font.PLAIN,
            Font.ITALIC,
            Font.PLAIN,
            Font.PLAIN,
        };
        Font[] fts = new Font[6];
        // baseFonts must hold at most six fonts; a slot whose font already has the target size is
        // kept as is.
        System.arraycopy(baseFonts, 0, fts, 0, baseFonts.length);
        for (int i = 0; i <= 3; ++i) {
            // Example: atomSize 10 and scale 1.3 give 13 for slots 0 and 1, and 10 for slots 2 and
            // 3.
            int sz = (int)(atomSize * scales[i] + 0.5); // round to integer
            if (sz > 1200) {
                sz = 1200;
            }
            if (scales[i] < 0 || sz < 2) {
                fts[i] = null;
            } else if (fts[i] == null || fts[i].getSize() != sz) {
                fts[i] = makeFont(styles[i], sz, base);
            }
        }
        // If any of slots 1 to 3 is missing, slot 0 is cleared, which also skips the bold fonts.
        if (fts[1] == null || fts[2] == null || fts[3] == null) {
            fts[0] = null; // no sz info is available
        }
        if (fts[0] != null) {
            fts[4] = makeFont(Font.BOLD, fts[0].getSize(), base); // unscaled font BOLD
            // This is integer arithmetic, so size 10 gives 10 * 18 / 12 = 15.
            fts[5] = makeFont(Font.BOLD, fts[0].getSize() * 18/12, base); // unscaled font BOLD
        }
        return fts;
    }

}

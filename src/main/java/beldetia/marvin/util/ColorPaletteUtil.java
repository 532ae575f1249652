package beldetia.marvin.util;

/**
 * Names and ids of the built-in color palettes of surface coloring (the colors are in
 * beldetia.marvin.space.SurfaceColoring.getBuiltInPalette, in the same order).
 */
public class ColorPaletteUtil {
    private static final String[] PALETTES = {"Red-White-Blue", "Blue-White-Red", "Rainbow", "Grayscale"};

    public static String[] getBuiltInPalettes() {
        return PALETTES.clone();
    }

    /**
     * The id of a palette name (case ignored); an unknown name gives 0.
     */
    public static int getBuiltInPaletteId(Object name) {
        for (int i = 0; i < PALETTES.length; i++) {
            if (PALETTES[i].equalsIgnoreCase(String.valueOf(name))) {
                return i;
            }
        }
        return 0;
    }

    public static String getBuiltInPaletteString(int id) {
        return id >= 0 && id < PALETTES.length ? PALETTES[id] : PALETTES[0];
    }
}

package beldetia.marvin.space;

import beldetia.marvin.space.grid.AtomEntries;
import beldetia.marvin.space.grid.WeightedValues;
import beldetia.marvin.space.util.Palette;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Colors the vertices of a molecular surface. The built-in colorings give each vertex the color
 * of the nearest atom's element, residue, chain or secondary structure, or its place along the
 * protein (rainbow). The property colorings map a value per vertex (an atom property, or a grid
 * value at the vertex) through a palette between a minimum and a maximum. Without smooth
 * coloring, the values between the lower and upper cutoff get the middle color of the palette,
 * those below map onto the lower half of the palette and those above onto the upper half.
 */
public class SurfaceColoring {

    /** built-in palettes, by id */
    private static final byte[][][] BUILT_IN_PALETTES = {
        {Colors.red, Colors.white, Colors.blue},
        {Colors.blue, Colors.white, Colors.red},
        {Colors.blue, Colors.cyan, Colors.green, Colors.yellow, Colors.red},
        {Colors.black, Colors.white},
    };

    private static final byte[][] RAINBOW = BUILT_IN_PALETTES[2];

    /** the palette of the property colorings */
    public ColorMapper pm = new ColorMapper();

    private ArrayList molecules;
    private SurfaceComponent surface;
    private float step;
    private ProgressBarInterface progressBar = null;

    private AtomEntries entries = new AtomEntries();
    private WeightedValues values = new WeightedValues();
    private int mappingMode = WeightedValues.ATOM_PROPERTY_MAPPING;

    /** one value per vertex (NaN where no atom reaches it) for the property colorings */
    private double[] vertexValues = null;
    /** one color per vertex for the built-in colorings */
    private byte[][] vertexColors = null;

    public SurfaceColoring(ArrayList molecules, SurfaceComponent surface, float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;
    }

    /**
     * The colors of a built-in palette; an unknown id gives the first one.
     */
    public static byte[][] getBuiltInPalette(int paletteId) {
        if (paletteId < 0 || paletteId >= BUILT_IN_PALETTES.length) {
            paletteId = 0;
        }
        return BUILT_IN_PALETTES[paletteId];
    }

    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    public void setSurface(SurfaceComponent surface) {
        this.surface = surface;
    }

    /**
     * Restores the default settings of the atom lookup and the value calculation.
     */
    public void reset() {
        entries = new AtomEntries();
        values.reset();
        mappingMode = WeightedValues.ATOM_PROPERTY_MAPPING;
    }

    public void setEnrtyRadiusMode(int mode) {
        entries.setEnrtyRadiusMode(mode);
    }

    public void setAtomRadiusExtension(float r) {
        entries.setAtomRadiusExtension(r);
    }

    public void setDistanceRadiusMode(int mode) {
        values.setDistanceRadiusMode(mode);
    }

    public void setWeightMode(int mode) {
        values.setWeightMode(mode);
    }

    public void setPropertyMethod(Method m) throws Exception {
        values.setPropertyMethod(m);
    }

    /**
     * @param mappingMode WeightedValues.GRID_MAPPING or WeightedValues.ATOM_PROPERTY_MAPPING
     */
    public void setPropertyObject(Object o, int mappingMode) {
        this.mappingMode = mappingMode;
        values.setPropertyObject(o, mappingMode);
    }

    /**
     * Takes the colors of a built-in palette, interpolated between or not.
     */
    public void setBuiltInColorMapperMethod(int paletteId, boolean interpolate) {
        pm.setColors(getBuiltInPalette(paletteId));
        pm.interpolate = interpolate;
    }

    /**
     * Takes the given colors, evenly spread over the palette.
     */
    public void setHomogeneousPaletteColors(byte[][] colors) {
        pm.setColors(colors);
        pm.interpolate = true;
    }

    public void changeColorMapperColors(int paletteId) {
        pm.setColors(getBuiltInPalette(paletteId));
    }

    public void setSmoothColoringToCutoffValues(boolean b) {
        pm.smooth = b;
    }

    public void setLowerCutoffValue(double v) {
        pm.lower = v;
    }

    public void setUpperCutoffValue(double v) {
        pm.upper = v;
    }

    public void setMinimumValue(double v) {
        pm.min = v;
    }

    public void setMaximumValue(double v) {
        pm.max = v;
    }

    public double getMinimumValue() {
        return pm.min;
    }

    public double getMaximumValue() {
        return pm.max;
    }

    /**
     * Property coloring: computes the value of every vertex and maps it through the palette. The
     * palette range becomes the range of the values.
     */
    public void doColoring() throws Exception {
        computeValues();
        int n = surface.getVertexCount();
        vertexColors = null;
        vertexValues = new double[n];
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            Number v = values.getValue(i);
            vertexValues[i] = v == null ? Double.NaN : v.doubleValue();
            if (v != null) {
                min = Math.min(min, vertexValues[i]);
                max = Math.max(max, vertexValues[i]);
            }
        }
        if (min > max) {
            min = max = 0;
        }
        pm.min = min;
        pm.max = max;
        pm.lower = pm.upper = (min < 0 && max > 0) ? 0 : (min + max) / 2;
        updateColors();
    }

    /**
     * Built-in coloring by WeightedValues.BUILT_IN_CPK_MAPPING, BUILT_IN_RESIDUE_MAPPING,
     * BUILT_IN_CHAIN_MAPPING, BUILT_IN_SECONDARY_STRUCTURE_MAPPING or BUILT_IN_RAINBOW_MAPPING.
     */
    public void doColoring(int mode) throws Exception {
        values.setBuiltInPropertyMethod(mode);
        mappingMode = mode;
        computeValues();
        int n = surface.getVertexCount();
        vertexValues = null;
        vertexColors = new byte[n][];
        Palette rainbow = null;
        if (mode == WeightedValues.BUILT_IN_RAINBOW_MAPPING) {
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                Number v = values.getValue(i);
                if (v != null) {
                    min = Math.min(min, v.doubleValue());
                    max = Math.max(max, v.doubleValue());
                }
            }
            rainbow = new Palette(min, max);
            rainbow.putColors(RAINBOW);
        }
        for (int i = 0; i < n; i++) {
            Number v = values.getValue(i);
            if (v == null) {
                continue;
            }
            int k = v.intValue();
            switch (mode) {
                case WeightedValues.BUILT_IN_CPK_MAPPING:
                    vertexColors[i] = Colors.getCPKByteColor(k);
                    break;
                case WeightedValues.BUILT_IN_RESIDUE_MAPPING:
                    vertexColors[i] = Colors.getResidueByteColor(k);
                    break;
                case WeightedValues.BUILT_IN_CHAIN_MAPPING:
                    vertexColors[i] = Colors.getChainColor(k);
                    break;
                case WeightedValues.BUILT_IN_SECONDARY_STRUCTURE_MAPPING:
                    vertexColors[i] = Colors.getSecondaryTypeColor(k);
                    break;
                default:
                    vertexColors[i] = rainbow.getByteColor(v.doubleValue());
            }
        }
        updateColors();
    }

    /**
     * Puts the colors of the last coloring on the surface again, with the current palette
     * settings. Vertices that no atom reaches keep the surface color.
     */
    public void updateColors() throws Exception {
        if (vertexColors == null && vertexValues == null) {
            return;
        }
        surface.coloring(true);
        int n = surface.getVertexCount();
        for (int i = 0; i < n; i++) {
            byte[] c;
            if (vertexColors != null) {
                c = vertexColors[i];
            } else {
                c = Double.isNaN(vertexValues[i]) ? null : pm.getColor(vertexValues[i]);
            }
            surface.putColor(c == null ? surface.getColor3() : c);
        }
    }

    private void computeValues() throws Exception {
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (mappingMode != WeightedValues.GRID_MAPPING) {
            entries.setProgressBar(progressBar, 0, 50);
            entries.setEntries(molecules, surface, step);
        }
        values.setProgressBar(progressBar, 50, 100);
        values.setAtomEntries(molecules, surface, entries);
    }

    /**
     * The palette of the property colorings, its range and its cutoff values.
     */
    public static class ColorMapper {
        private byte[][] colors = BUILT_IN_PALETTES[0];
        double min = 0, max = 1, lower = 0.5, upper = 0.5;
        boolean smooth = true;
        boolean interpolate = true;

        void setColors(byte[][] colors) {
            this.colors = colors;
        }

        /**
         * The palette over the current range.
         */
        public Palette getBuiltInPalette() {
            Palette p = new Palette(min, max);
            p.putColors(colors);
            return p;
        }

        byte[] getColor(double v) {
            double t;
            if (smooth) {
                t = max > min ? (v - min) / (max - min) : 0.5;
            } else if (v <= lower) {
                t = lower > min ? 0.5 * (v - min) / (lower - min) : 0;
            } else if (v >= upper) {
                t = max > upper ? 0.5 + 0.5 * (v - upper) / (max - upper) : 1;
            } else {
                return colors[colors.length / 2];
            }
            t = Math.max(0, Math.min(1, t));
            if (!interpolate) {
                return colors[(int) Math.round(t * (colors.length - 1))];
            }
            Palette p = new Palette(0, 1);
            p.putColors(colors);
            return p.getByteColor(t);
        }
    }
}

package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.ColorPaletteUtil;

/**
 * A single selection of the built-in color palettes; the value is the palette name.
 */
public class ColorPaletteItem extends SingleSelectionItem {

    ColorPaletteItem(String key, String label, String value, String defval) {
        super(key, label);
        String[] names = ColorPaletteUtil.getBuiltInPalettes();
        Choice[] choices = new Choice[names.length];
        for (int i = 0; i < names.length; i++) {
            choices[i] = new Choice(names[i], names[i], names[i].equals(value), names[i].equals(defval));
        }
        setChoices(choices);
    }
}

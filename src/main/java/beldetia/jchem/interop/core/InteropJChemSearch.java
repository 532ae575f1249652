/*
 * Parses an option string into CxOptions and copies the hit coloring and alignment settings into
 * the given HitColoringAndAlignmentOptions. The CxOptions is returned so callers can read other
 * options from the same string. The markush, alignment and coloring fields are always overwritten,
 * while the three colors keep their existing values unless the option is given.
 */
package beldetia.jchem.interop.core;

import beldetia.marvin.util.text.ColorParser;
import beldetia.sss.SearchConstants;
import beldetia.util.CxOptions;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.awt.Color;
import java.util.logging.Logger;

public class InteropJChemSearch implements SearchConstants {

    private static Logger logger = Logger.getLogger(InteropJChemSearch.class.getName());

    /**
     * Sets the hit coloring and alignment options from an option list.
     * Recognized options: <i>enumerateMarkush, alignmentMode, coloring,
     * hitColor, nonHitColor, nonHitColor3D</i>
     *
     * @return CxOptions with the "name-value" pairs of the option list
     */
    public static CxOptions setOptions(HitColoringAndAlignmentOptions hcaaOptions,
            String hitColorAndAlignOptionList) throws Exception {
        CxOptions jcOptions = new CxOptions(hitColorAndAlignOptionList);

        // hit coloring and alignment
        hcaaOptions.enumerateMarkush = (jcOptions.getBoolValue("enumerateMarkush", false));
        // Reset to 0 first. An absent value or "off" leaves it at 0, "rotate" gives 1 and
        // "partialClean" gives 2, matched case-insensitively, so "ROTATE" also yields 1. Any other
        // value throws IllegalArgumentException.
        hcaaOptions.alignmentMode = 0;
        String alignModString = jcOptions.getStringValue("alignmentMode");
        if (!(alignModString == null || alignModString.equalsIgnoreCase("off"))) {
            if (alignModString.equalsIgnoreCase("rotate")) {
                hcaaOptions.alignmentMode = 1;
            } else if (alignModString.equalsIgnoreCase("partialClean")) {
                hcaaOptions.alignmentMode = 2;
            } else {
                throw new IllegalArgumentException("Invalid option for aligmentMode: " +
                        alignModString);
            }
        }
        // Coloring is false unless the option is present and true.
        hcaaOptions.coloring = (jcOptions.getBoolValue("coloring", false));
        hcaaOptions.hitColor = parseColor(jcOptions, "hitColor", hcaaOptions.hitColor);
        hcaaOptions.nonHitColor = parseColor(jcOptions, "nonHitColor", hcaaOptions.nonHitColor);
        hcaaOptions.nonHitColor3D = parseColor(jcOptions, "nonHitColor3D", hcaaOptions.nonHitColor3D);

        return jcOptions;
    }

    /**
     * Returns dfltValue when the option is absent; otherwise returns whatever ColorParser produces
     * for the given text.
     */
    private static Color parseColor(CxOptions jcOptions, String coloringType, Color dfltValue) {
        Color c = dfltValue;
        String cstr = jcOptions.getStringValue(coloringType);
        if (cstr != null) {
            c = ColorParser.parseColor(cstr);
        }
        return c;
    }

}

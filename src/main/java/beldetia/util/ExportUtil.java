/*
 * Builds an image export option string from a format name and a Properties map. It appends the
 * format, then a colon if the format has none, then one comma-terminated token per recognized
 * setting, and always ends with "wireframe". For example, fmt "png" with only width "1920" and
 * height "1280" yields "png:w1920,h1280,wireframe". Sketcher or viewer keys are chosen by
 * "isSketcher", and "dimension" picks the 2D or 3D background key.
 */
package beldetia.util;

import java.util.Properties;

/**
 * Utility class for image export formats.
 */
public class ExportUtil {
    /**
     * Formats the options of the image export.
     * 
     * @param settings The parameters
     * @param fmt Original format
     * @return The formatted format string containing all of export option like "png:w1920,h1280"
     */
    public static String createImageExporterParameter(Properties settings, String fmt) {
        StringBuffer sb = new StringBuffer();
        sb.append(fmt);
        
        if (settings != null) {
            // The colon is added only when absent, so options always follow a single separator
            // after the format name.
            if(!fmt.contains(":"))
                sb.append(":");
            
            if(settings.get("width") != null) {
                sb.append("w").append(settings.get("width")).append(",");
            }
            
            if(settings.get("height") != null) {
                sb.append("h").append(settings.get("height")).append(",");
            }
            
            if(settings.get("aromatizeMethod") != null) {
                // The value must be a String holding an integer, or the parse error propagates.
                // "1" gives "a_bas," and any other integer gives "+a_gen,".
                sb.append((Integer.parseInt((String)settings.get("aromatizeMethod")) == 1)? "a_bas," : "+a_gen,");
            }
            
            try {
                // A missing or non-numeric value makes parseInt throw NumberFormatException, which
                // is swallowed, so nothing is appended. Integers other than 0, 1 or 2 also append
                // nothing.
                switch(Integer.parseInt((String)settings.get("chiralitySupport"))) {
                    case 0:
                        sb.append("chiral_off,");
                        break;
                    case 1:
                        sb.append("chiral_selected,");
                        break;
                    case 2:
                        sb.append("chiral_all,");
                        break;
                }
            } catch (NumberFormatException ex) {}
            
            if (settings.get("maxScale") != null) {
                sb.append("maxscale" + settings.get("maxScale") + ",");
            }
            
            if (settings.get("atomsize") != null) {
                sb.append("atsiz" + settings.get("atomsize") + ",");
            }
            
            if (settings.get("bondSpacing") != null) {
                sb.append("bondw" + settings.get("bondSpacing") + ",");
            }
            
            if (settings.get("wireThickness") != null) {
                sb.append("wireThickness" + settings.get("wireThickness") + ",");
            }
            
            if (settings.get("stickThickness") != null) {
                sb.append("stickThickness" + settings.get("stickThickness") + ",");
            }
            
            if (settings.get("ballRadius") != null) {
                sb.append("ballRadius" + settings.get("ballRadius") + ",");
            }
            
            if (settings.get("colorScheme") != null) {
                // The scheme value is appended as a raw token with no prefix.
                sb.append(settings.get("colorScheme") + ",");
            }
            
            // Boolean.valueOf is true only for "true", in any case. A missing key counts as false
            // and selects the view* keys below.
            if (Boolean.valueOf((String)settings.get("isSketcher"))) {
                if (settings.get("sketchImplicitH") != null) {
                    sb.append("H_" + settings.get("sketchImplicitH") +  ",");
                }
                
                if (settings.get("sketchAnyBond") != null) {
                    sb.append("anybond_" + settings.get("sketchAnyBond") + ",");
                }
                
                if (settings.get("sketchCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("sketchCarbonVisibility") + ",");
                }
                
                // A dimension below 3 selects the 2D background. A missing dimension falls through
                // to the 3D key, and a present value must parse as an integer.
                if ((settings.get("dimension") != null) && (Integer.parseInt((String)settings.get("dimension")) < 3)) {
                    if (settings.get("sketchMolbg2d") != null) {
                        sb.append(settings.get("sketchMolbg2d") + ",");
                    }
                } else {
                    if (settings.get("sketchMolbg3d") != null) {
                        sb.append(settings.get("sketchMolbg3d") + ",");
                    }
                }
            } else {
                if (settings.get("viewImplicitH") != null) {
                    sb.append("H_" + settings.get("viewImplicitH") + ",");
                }
                
                if (settings.get("viewAnyBond") != null) {
                    sb.append("anybond_" + settings.get("viewAnyBond") + ",");
                }
                
                if (settings.get("viewCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("viewCarbonVisibility") + ",");
                }
                
                if ((settings.get("dimension") != null) && (Integer.parseInt((String)settings.get("dimension")) < 3)) {
                    if (settings.get("viewMolbg2d") != null) {
                        sb.append(settings.get("viewMolbg2d") + ",");
                    }
                } else {
                    if (settings.get("viewMolbg3d") != null) {
                        sb.append(settings.get("viewMolbg3d") + ",");
                    }
                }
            }
            
            if (Boolean.valueOf((String)settings.get("noAntialias"))) {
                sb.append("noantialias,");
            }
            
            if (Boolean.valueOf((String)settings.get("atomMappingVisible"))) {
                sb.append("amap,");
            }
            
            if (Boolean.valueOf((String)settings.get("atomNumbersVisible"))) {
                sb.append("anum,");
            }
            
            if (Boolean.valueOf((String)settings.get("lonePairsVisible"))) {
                // When lone pairs are shown, automatic calculation selects "lpexpl," and otherwise
                // "lp,".
                if (Boolean.valueOf((String)settings.get("lonePairAutoCalc"))) {
                    sb.append("lpexpl,");
                } else {
                    sb.append("lp,");
                }
            }
            
            // "noatsym" is written for 3D when noAtomSymbols3D is "true".
            if ((settings.get("dimension") != null) && (Integer.parseInt((String)settings.get("dimension")) > 2) && Boolean.valueOf((String)settings.get("noAtomSymbols3D"))) {
                sb.append("noatsym,");
            }
            
            if (Boolean.valueOf((String)settings.get("EZVisible"))) {
                sb.append("ez,");
            }
            
            if (settings.get("downWedge") != null) {
                sb.append("downwedge_" + settings.get("downWedge") + ",");
            }
            
            // "wireframe" is always the final token, so the string never ends with a comma when
            // settings are given.
            sb.append("wireframe");
        }
        
        // With null settings the result is exactly fmt.
        return sb.toString();
    }
}

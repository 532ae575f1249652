package beldetia.util;

import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;

/**
 * HTML helpers.
 */
public class HTMLTools {

    private HTMLTools() {
    }

    /**
     * Parses an HTML color: a color name or a "#RRGGBB" value.
     * @return the color, or null if the string is null or not a color
     */
    public static Color getColor(String s) {
        if (s == null) {
            return null;
        }
        try {
            return ColorParser.parseColor(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same as {@link HTMLUtil#convertForJavaScript(String)}.
     */
    public static String convertForJavaScript(String input) {
        return HTMLUtil.convertForJavaScript(input);
    }
}

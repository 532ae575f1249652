package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * provides a utility method for parsing a color from a String
 * representation.
 */
public class ColorParser {

    /**
     * Alternating name and 6-digit hex RGB tokens; the count must stay even, or the static block
     * fails on a missing token.
     */
    private static final String COLORSTR =
        "black 000000 white FFFFFF red FF0000 yellow FFFF00 " +
        "lime 00FF00 aqua 00FFFF blue 0000FF fuchsia FF00FF " +
        "gray 808080 silver C0C0C0 maroon 800000 olive 808000 " +
        "green 008000 teal 008080 navy 000080 purple 800080 " +
        "brown 5c3317 darkgreen 006400";
    private static final Hashtable<String,Color> COLORHASH =
        new Hashtable<String,Color>();
    static {
        StringTokenizer st = new StringTokenizer(COLORSTR);
        while (st.hasMoreTokens()) {
            String   key  = st.nextToken();
            String   sval = st.nextToken();
            int      rgb  = Integer.parseInt(sval, 16);
            // new Color(int) ignores the top byte, so every parsed color is fully opaque.
            COLORHASH.put(key, new Color(rgb));
        }
	// These extra names take the AWT constants and are checked before hex parsing, like the names
	// above.
	COLORHASH.put("cyan", Color.cyan);
	COLORHASH.put("darkgray", Color.darkGray);
	COLORHASH.put("lightgray", Color.lightGray);
	COLORHASH.put("magenta", Color.magenta);
	COLORHASH.put("orange", Color.orange);
	COLORHASH.put("pink", Color.pink);
    }
    

    /**
     * parses a color from the given specification string.
     * <p>any of the following is accepted:
     * <ul>
     *  <li>name of the color - one of the standard names
     *  <li>#123456       - a 6-digit hexadecimal (i.e. RGB) value
     *  <li>123456        - a hexadecimal (i.e. RGB) value - the "#" can be omitted
     * </ul>
     * the standard color names are:<br>
     *  <table>
     *  <tr>
     *    <th>red</th><th>gray</th><th>brown</th>
     *  </tr>
     *  <tr>
     *    <td>black</td><td>silver</td><td>darkgreen</td>
     *  </tr>
     *  <tr>
     *    <td>white</td><td>maroon</td><td>navy</td>
     *  </tr>
     *  <tr>
     *    <td>yellow</td><td>olive</td><td>teal</td>
     *  </tr>
     *  <tr>
     *    <td>lime</td><td>green</td><td>aqua</td>
     *  </tr>
     *  <tr>
     *    <td>fuchsia</td><td>purple</td><td>blue</td>
     *  </tr>
     *  </table>
     *
     * @param str the specification string.
     * @return a Color object.
     * @throws IllegalArgumentException if the string is neither a known color
     *         name nor a valid 6-digit hexadecimal string.
     */
    public static Color parseColor(String str)
    throws IllegalArgumentException {
        // Names are matched in lower case, so "Red" and "RED" give the same color; a null argument
        // throws NullPointerException.
        str = str.trim().toLowerCase();
        if (str.startsWith("#")) {
            str = str.substring(1);
            // The length check comes first so that short values such as "#fff" are rejected rather
            // than read as small RGB numbers.
            if (str.length() != 6) {
                throw new IllegalArgumentException("color #"+str+
                " is not a 6-digit hexadecimal value");
            }
	    int rgb;
            try {
                rgb = Integer.parseInt(str, 16);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("color #"+str+
                " is not a valid hexadecimal value");
            }
            return new Color(rgb);
        } else {
            // The name lookup comes before hex parsing, so a 6-letter name such as "purple" is
            // never taken as hex.
            Color c = COLORHASH.get(str);
            if (c != null) return c;
            if (str.length() != 6) {
                throw new IllegalArgumentException(
                "color "+str+" is neither a known color name"+
                " nor a 6-digit hexadecimal value");
            }
	    int rgb;
            try {
                rgb = Integer.parseInt(str, 16);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("color #"+str+
                " is not a valid hexadecimal value");
            }
            return new Color(rgb);
        }
    }

    /**
     * return String representation of the given RGB value.
     */
    public static String toString(int rgb) {
	// Drops the alpha byte, so only the RGB part is written.
	rgb &= 0xffffff;
	// Zero-pads to six digits, e.g. 0x00ff00 gives "ff00" padded to "#00ff00".
	String s = "000000"+Integer.toString(rgb, 16);
	return "#"+s.substring(s.length()-6, s.length());
    }

    /**
     * return String representation of the given Color object.
     * <p>returns null if the color is null.
     */
    public static String toString(Color color) {
	return color == null ? null : toString(color.getRGB());
    }
}

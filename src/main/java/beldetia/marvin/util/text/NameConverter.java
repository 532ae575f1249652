package beldetia.marvin.util.text;

import beldetia.util.StringUtil;

/**
 * provides utility methods for converting chemical names.
 */
public class NameConverter {

    /**
     * checks if the text contains a superscript value in 'free text' like this: {@code us$l^{5}}
     *
     * @param text simplified structure text.
     * @return whether the text contains a 'free text' superscript part.
     */
    public static boolean containsSuperscript(String text) {
        if (text == null) {
            return false;
        }
        int i, j;
        i = text.indexOf("^{");
        // indexOf with -1 starts from the beginning, so the i != -1 check below is needed.
        j = text.indexOf("}", i);
        if (i != -1 && j != -1 && i < j) {
            return true;
        }
        return false;
    }

    /**
     * converts a simplified text in free text like this: us$l^{a}b^{c}us$l^{d}
     * to the appropriate html string like this: &lt;html&gt;&lt;body&gt;&lt;b&gt;&#955;&lt;sup&gt;a&lt;/sup&gt;b&lt;sup&gt;c&lt;/sup&gt;&#955;&lt;sup&gt;d&lt;/sup&gt;&lt;/b&gt;&lt;/body&gt;&lt;/html&gt;
     *
     * @param s the simplified 'free text' string
     * @return the html string that contains superscript parts.
     */
    public static String convertToSuperscriptedString(String s) {
        StringBuffer result = new StringBuffer("<html><body><b>");
        int fromIndex = 0;
        int begin = 0;
        int end = 0;
        // Each pass copies the text before "^{" and wraps the braced part in sup tags.
        while (fromIndex < s.length() && begin != -1 && end != -1) {
            begin = s.indexOf("^{", fromIndex);
            if (begin == -1) {
                break;
            }
            end = s.indexOf("}", begin);
            result.append(s.substring(fromIndex, begin));
            if (end != -1 && begin < end) {
                result.append("<sup>");
                result.append(s.substring(begin + 2, end));
                result.append("</sup>");
            }
            // With "^{" but no closing brace, fromIndex does not move and the loop ends on
            // begin/end; the rest of the text is then dropped.
            if (end != -1) {
                fromIndex = end + 1;
            }
        }
        if (begin == -1) {
            result.append(s.substring(fromIndex, s.length()));
        }
        result.append("</b></body></html>");
        // Each "$l" becomes the lambda entity once the markup has been built.
        String resultString = StringUtil.replaceAll(result.toString(), "$l", "&#955;");
        return resultString;
    }

    /**
     * converts the string which contains html superscript markups to simplified 'free text' superscripted string.
     * Example:
     * String htmlFormattedText = "&lt;html&gt;&lt;body&gt;&lt;b&gt;&#955;&lt;sup&gt;a&lt;/sup&gt;b&lt;sup&gt;c&lt;/sup&gt;&#955;&lt;sup&gt;d&lt;/sup&gt;&lt;/b&gt;&lt;/body&gt;&lt;/html&gt;";
     * String simplifiedText = convertToSimpleText(htmlFormattedText);
     * The simplifiedText contains the following: us$l^{a}b^{c}us$l^{d}
     *
     * @param text the html string that contains superscript parts.
     * @return the simplified 'free text' string
     */
    public static String convertToSimpleText(String text) {
        String text1 = StringUtil.replaceAll(text, "<sup>", "^{");
        String text2 = StringUtil.replaceAll(text1, "</sup>", "}");
        text1 = StringUtil.replaceAll(text2, "&#955;", "$l");
        // Newlines are removed, so line breaks in the HTML are not kept in the simple text.
        return StringUtil.replaceAll(text1, "\n", "");
    }
}

package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

/**
 * Helpers of the MDL record readers.
 */
class MDLRecordReaderUtil {

    /**
     * Stores a data field value read from an SDfile or RDfile record as a string property.
     */
    static void setMProp(MPropertyContainer props, String name, String value) {
        props.set(name, new MStringProp(value));
    }

    /**
     * The field name of an SDfile data header line ("&gt;  &lt;NAME&gt; ..."), or the text after
     * the '&gt;' if the name is not in angle brackets; null if the line is not a data header.
     */
    static String getSDFieldName(String l) {
        if (!l.startsWith(">")) {
            return null;
        }
        int i = l.indexOf('<');
        if (i >= 0) {
            int j = l.indexOf('>', i + 1);
            if (j > i) {
                return l.substring(i + 1, j);
            }
        }
        return l.substring(1).trim();
    }
}

/*
 * Turns the structure bytes in column 1 of each row into an ASCII entry ending in "__". When no
 * bytes are read, it writes the literal text "null__".
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

public class JCInsertEntryFactory extends EntryFactoryBase {
    public JCInsertEntryFactory() {
        super(null, null, null, null, false);
    }
    
    public String create(ResultSet rset) throws Exception {
        byte[] bytes = JFunctions.readBytes(rset, 1);
        if (bytes == null) {
            return "null__";
        } else {
            return new String(bytes, "ASCII") + "__";
        }
    }
}

/*
 * Builds entries as "rowid+_structure__" from the row's first column and the ASCII-decoded
 * structure bytes in its second column.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

public class JCCreatixEntryFactory extends EntryFactoryBase {
    public JCCreatixEntryFactory() {
        super(null, null, null, null, false);
    }
    
    public String create(ResultSet rset) throws Exception {
        String rowid = rset.getString(1);
        byte[] bytes = JFunctions.readBytes(rset, 2);
        return rowid + "+_" + new String(bytes, "ASCII") + "__";
    }
}

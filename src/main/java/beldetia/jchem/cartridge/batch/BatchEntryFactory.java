/*
 * Defines how one result-set row becomes one text entry of a batch.
 */
package beldetia.jchem.cartridge.batch;

import java.sql.ResultSet;

public interface BatchEntryFactory {
    
    /* e1+e2+e3... */
    String create(ResultSet rset) throws Exception;

}

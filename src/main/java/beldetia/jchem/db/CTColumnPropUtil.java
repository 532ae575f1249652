package beldetia.jchem.db;

/**
 * Custom column property name utility methods.
 * <br>
 */

public class CTColumnPropUtil {

    /**
     * The utility class constructor is hidden from public usage since
     * the class is not supposed to be instantied.
     */
    private CTColumnPropUtil() {
    }
    
    /**
     * Returns the property name prefix of the custom column property to the 
     * given JChem structure table, or corresponding JChem index table 
     * (if indexTable is set to true).
     * @param tableName
     * @param indexTable
     * @return
     */
    public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
        // For index tables the prefix gets "idx" in front, e.g. "idxtable.T.chemTermColumn.".
        String preprefix = (indexTable ? "idx" : "");
        return preprefix + "table." + tableName + ".chemTermColumn.";        
    }
    
    /**
     * Returns the namoe of the custom column property for the property 
     * column of a JChem structure table
     * (or JChem index table if indexTable is true) named propertyColumn.
     * @param tableName
     * @param indexTable
     * @param propertyColumn
     * @return
     */
    public static String getChemTermColumnPropName(String tableName, boolean indexTable, String propertyColumn) {
        // The column name is upper-cased, so "logp" and "LOGP" map to the same property, e.g.
        // "table.T.chemTermColumn.LOGP".
        return getChemTermColumnPropNamePfx(tableName, indexTable) +
                propertyColumn.toUpperCase();
    }
    
}

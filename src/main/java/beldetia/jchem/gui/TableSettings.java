/*
 * Maps table names to TableSetting records and offers a getter and setter per field, keyed by
 * table name. Each accessor looks up the record and dereferences it directly, so using a name
 * never passed to addTable throws NullPointerException. clone copies every record, so the copy can
 * be edited without changing the original.
 */
package beldetia.jchem.gui;

import java.util.HashMap;
import java.util.Iterator;

public class TableSettings {
    private HashMap tables=new HashMap();

    public void addTable(String tableName,TableSetting settings) {
        // Adding the same name again replaces its earlier record.
        tables.put(tableName,settings);
    }

    @Override
    public Object clone() {
        TableSettings clone=new TableSettings();
        Iterator keys=tables.keySet().iterator();
        while(keys.hasNext()) {
            Object key=keys.next();
            TableSetting value=(TableSetting)tables.get(key);
            // Keys are shared but each value is cloned, so setters on the copy do not affect this
            // instance.
            clone.tables.put(key,value.clone());
        }
        return clone;
    }

    public void setAbsoluteStereoFlag(String tableName,boolean absStereo) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        setting.absoluteStereo=absStereo;
    }
    public boolean getAbsoluteStereoFlag(String tableName) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        return setting.absoluteStereo;
    }

    public void setTautomerDuplicateFiltering(String tableName,
            boolean useTautomers) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        setting.tautomerDuplicateFiltering=useTautomers;
    }
    public boolean getTautomerDuplicateFiltering(String tableName) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        return setting.tautomerDuplicateFiltering;
    }

    public void setStandardization(String tableName,String stdConfig) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        setting.stdConfig=stdConfig;
    }
    public String getStandardization(String tableName) {
        TableSetting setting=(TableSetting)tables.get(tableName);
        return setting.stdConfig;
    }
}

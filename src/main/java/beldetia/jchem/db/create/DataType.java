/*
 * Holds one column type an RDBMS table can use: its name, largest size and scale, the size and
 * scale given to a new column of this type, and whether such a column may be indexed. The table
 * editor copies the default size and scale into a field when its type changes, and locks the
 * Indexed cell when indexable is false.
 */
package beldetia.jchem.db.create;

/**
 * Realize a data type in an rdbms for creating a data table in the database 
 */

public class DataType {
    private String name = new String();
    private int maxSize = 0;
    private int maxScale = 0;  
    private int defaultSize = 0;
    private int defaultScale = 0;  
    private boolean indexable = false;
    
    public DataType() {
        
    }
    
    public int getDefaultScale() {
        return defaultScale;
    }
    public void setDefaultScale(int defaultScale) {
        this.defaultScale = defaultScale;
    }
    
    
    public int getDefaultSize() {
        return defaultSize;
    }
    public void setDefaultSize(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    
    public boolean isIndexable() {
        return indexable;
    }
    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }
    
    public int getMaxScale() {
        return maxScale;
    }
    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }
    
    public int getMaxSize() {
        return maxSize;
    }
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}

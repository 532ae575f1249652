package beldetia.jchem.gui;

/** a class for storing per table settings */
public class TableSetting {
    @Override
    public Object clone() {
        // Field-by-field copy; stdConfig is a String, so sharing the reference is enough.
        TableSetting clone=new TableSetting();
        clone.absoluteStereo=this.absoluteStereo;
        clone.tautomerDuplicateFiltering=this.tautomerDuplicateFiltering;
        clone.stdConfig=this.stdConfig;
        return clone;
    }
    /** true if the structures in the table have absolute stereo information */
    public boolean absoluteStereo=false;

    /** true if duplicate filtering is done with tautomers */
    public boolean tautomerDuplicateFiltering=false;

    /** Standardizer configuration used for the molecules of the table */
    public String stdConfig=null;
}

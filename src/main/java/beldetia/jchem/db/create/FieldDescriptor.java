/*
 * Describes one column of a table to be created: its name, chosen type, nullability, index flag,
 * size, scale and default value, and the types it may choose from. Each value has an editable flag
 * beside it, and SQLStatementTable reads these flags to decide which cells accept edits and which
 * are drawn grey. fixField marks fields the table must keep: rows that table inserts set it false,
 * and its delete removes only rows where it is false. All values start empty, false or zero, and
 * the type stays null until setType is called.
 */
package beldetia.jchem.db.create;

import java.util.ArrayList;

/**
 * Realize a column of an rdbms table for creating a data table in the database 
 */

public class FieldDescriptor {
    private boolean fixField = true;
    private String name = new String();
    /**
     * Raw list expected to hold DataType objects; print and the table's type handling cast each
     * element to DataType, so any other element raises ClassCastException there.
     */
    private ArrayList allowedTypes;
    /**
     * Null until setType runs; print and the table's Data Type column call methods on it, so it
     * must be set before either one is used.
     */
    private DataType type = null;
    private boolean nullAllowed = false;
    private String defaultValue = new String();
    private boolean indexed = false;
    private int size = 0;
    private int scale = 0;
    /**
     * Each editable flag pairs with the value of the same name and starts true; clearing one makes
     * the table refuse edits to that cell and draw it grey.
     */
    private boolean isNameEditable = true;
    private boolean isTypeEditable = true;
    private boolean isNullAllowedEditable = true;
    private boolean isDefaultValueEditable = true;
    private boolean isIndexedEditable = true;
    private boolean isSizeEditable = true;
    private boolean isScaleEditable = true;
    
    public FieldDescriptor() {
        allowedTypes = new ArrayList();
    }
    
    /**
     * Appends in array order after any types already present; duplicates are kept.
     */
    public void addAllowedTypes(DataType[] dts) {
        for (int i = 0; i < dts.length; i++)
            allowedTypes.add(dts[i]);
    }
    
    /**
     * Copies the elements one by one without checking their class; non-DataType elements fail
     * later when cast.
     */
    public void addAllowedTypes(ArrayList dts) {
        for (int i = 0; i < dts.size(); i++)
            allowedTypes.add(dts.get(i));
    }

    public void addAllowedType(DataType dt) {
        allowedTypes.add(dt);
    }
    
    /**
     * Inserts at index and shifts later types right; index must lie from 0 to the current count or
     * ArrayList throws IndexOutOfBoundsException.
     */
    public void addAllowedType(int index, DataType dt) {
        allowedTypes.add(index, dt);
    }
    
    /**
     * Writes each value with its editable flag to standard output, then every allowed type name
     * followed by a comma, then the selected type; a null type throws NullPointerException at that
     * last step.
     */
    public void print() {
        System.out.print("          name: " + name + ", ");
        System.out.print("editable status: " + isNameEditable);
        System.out.println();
        System.out.print("          null allowed: " + nullAllowed + ", ");
        System.out.print("editable status: " + isNullAllowedEditable);
        System.out.println();
        System.out.print("          default value: " + defaultValue + ", ");
        System.out.print("editable status: " + isDefaultValueEditable);
        System.out.println();
        System.out.print("          indexed: " + indexed + ", ");
        System.out.print("editable status: " + isIndexedEditable);
        System.out.println();
        System.out.print("          size: " + size + ", ");
        System.out.print("editable status: " + isSizeEditable);
        System.out.println();
        System.out.print("          scale: " + scale + ", ");
        System.out.print("editable status: " + isScaleEditable);
        System.out.println();
        System.out.print("          allowed types:   ");
        for (int i = 0; i < allowedTypes.size(); i++)
            System.out.print(((DataType)allowedTypes.get(i)).getName() + ", ");
        System.out.println();
        System.out.print("          selected type from allowed types: " + type.getName() + ", ");
        System.out.print("editable status: " + isTypeEditable);
        System.out.println();
    }
    
    /**
     * Returns the internal list itself, so changes made through it alter this descriptor.
     */
    public ArrayList getAllowedTypes() {
        return allowedTypes;
    }
    /**
     * Stores the given reference, so the caller and this descriptor share one list.
     */
    public void setAllowedTypes(ArrayList allowedTypes) {
        this.allowedTypes = allowedTypes;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public boolean getIndexed() {
        return indexed;
    }
    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }
    
    public boolean isDefaultValueEditable() {
        return isDefaultValueEditable;
    }
    public void setDefaultValueEditable(boolean isDefaultValueEditable) {
        this.isDefaultValueEditable = isDefaultValueEditable;
    }
    
    public boolean isIndexedEditable() {
        return isIndexedEditable;
    }
    public void setIndexedEditable(boolean isIndexedEditable) {
        this.isIndexedEditable = isIndexedEditable;
    }
    
    public boolean isNameEditable() {
        return isNameEditable;
    }
    public void setNameEditable(boolean isNameEditable) {
        this.isNameEditable = isNameEditable;
    }
    
    public boolean isNullAllowedEditable() {
        return isNullAllowedEditable;
    }
    public void setNullAllowedEditable(boolean isNullAllowedEditable) {
        this.isNullAllowedEditable = isNullAllowedEditable;
    }
    
    public boolean isScaleEditable() {
        return isScaleEditable;
    }
    public void setScaleEditable(boolean isScaleEditable) {
        this.isScaleEditable = isScaleEditable;
    }
    
    public boolean isSizeEditable() {
        return isSizeEditable;
    }
    public void setSizeEditable(boolean isSizeEditable) {
        this.isSizeEditable = isSizeEditable;
    }
    
    public boolean isTypeEditable() {
        return isTypeEditable;
    }
    public void setTypeEditable(boolean isTypeEditable) {
        this.isTypeEditable = isTypeEditable;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean getNullAllowed() {
        return nullAllowed;
    }
    public void setNullAllowed(boolean nullAllowed) {
        this.nullAllowed = nullAllowed;
    }
    
    public int getScale() {
        return scale;
    }
    public void setScale(int scale) {
        this.scale = scale;
    }
    
    public int getSize() {
        return size;
    }
    public void setSize(int size) {
        this.size = size;
    }
    
    public DataType getType() {
        return type;
    }
    public void setType(DataType type) {
        this.type = type;
    }

    public boolean isFixField() {
        return fixField;
    }
    public void setFixField(boolean fixField) {
        this.fixField = fixField;
    }
}

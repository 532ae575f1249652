package beldetia.jchem.db.create;

import java.util.ArrayList;

/**
 * The columns (FieldDescriptor objects) of a table to create and the data types they can take.
 */
public class TableDescriptor {

    private final ArrayList fields = new ArrayList();
    private final ArrayList dataTypes = new ArrayList();

    /**
     * Returns the stored list itself.
     */
    public ArrayList getFields() {
        return fields;
    }

    /**
     * Returns the stored list of the data types of the database.
     */
    public ArrayList getDataTypes() {
        return dataTypes;
    }

    /**
     * @return the data types the column of the row can take
     */
    public ArrayList getAllowedDataTypes(int row) {
        return ((FieldDescriptor) fields.get(row)).getAllowedTypes();
    }

    public int fieldCount() {
        return fields.size();
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void removeField(int index) {
        fields.remove(index);
    }

    public void print() {
        System.out.println("fields:");
        for (int i = 0; i < fields.size(); i++) {
            ((FieldDescriptor) fields.get(i)).print();
        }
    }
}

package beldetia.jchem.file;

import beldetia.marvin.io.MRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of a molecule file or a table row: the structure source and its data fields.
 */
public class MolRecord {

    private String molfile;
    private MRecord mRecord;
    private final List<FieldData> fields = new ArrayList<FieldData>();

    public MolRecord(String molfile) {
        this.molfile = molfile;
    }

    public String getMolfile() {
        return molfile;
    }

    public void setMolfile(String molfile) {
        this.molfile = molfile;
    }

    public MRecord getMRecord() {
        return mRecord;
    }

    public void setMRecord(MRecord record) {
        this.mRecord = record;
    }

    public void addField(FieldData field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public FieldData getField(int i) {
        return fields.get(i);
    }
}

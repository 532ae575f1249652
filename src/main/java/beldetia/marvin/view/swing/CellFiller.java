package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Fills the cells of a view with the records: the molecule, the record label
 * and the texts shown (name, generated name, SMILES, data fields), as set by
 * the table options.
 */
public abstract class CellFiller {

    private SDFColoring sdfColoring;
    private boolean molNameShown;
    private boolean genNameShown;
    private boolean smilesShown;
    private boolean fieldsShown;
    private boolean singleCellLabelShown;
    private String[] selectedFields = new String[0];

    /**
     * Fills the cell of a record.
     * @param i the record index
     * @param doc the main document of the record, or {@code null}
     * @param label the record label
     * @param n the number of records
     */
    public abstract void fillCellInViewApp(int i, MDocument doc, String label, int n);

    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    public void setSDFColoring(SDFColoring c) {
        sdfColoring = c;
    }

    public boolean isMolNameShown() {
        return molNameShown;
    }

    public void setMolNameShown(boolean v) {
        molNameShown = v;
    }

    public boolean isGenNameShown() {
        return genNameShown;
    }

    public void setGenNameShown(boolean v) {
        genNameShown = v;
    }

    public boolean isSMILESShown() {
        return smilesShown;
    }

    public void setSMILESShown(boolean v) {
        smilesShown = v;
    }

    public boolean getFieldsShown() {
        return fieldsShown;
    }

    public void setFieldsShown(boolean v) {
        fieldsShown = v;
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public void setSingleCellLabelShown(boolean v) {
        singleCellLabelShown = v;
    }

    /**
     * The data fields shown.
     * @return the field names
     */
    public String[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String[] fields) {
        selectedFields = fields != null ? fields : new String[0];
    }
}

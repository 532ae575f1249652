/*
 * Fills one cell of the view panel. It stores the document's main molecule in the panel while
 * holding the view handler's storage lock, sets the cell label, and writes the cell's text lines
 * into the view handler. The lines follow a fixed order: molecule name, generated name, SMILES,
 * then the selected property fields, each one switched by the inherited CellFiller settings. Text
 * slots form one flat sequence with textCount slots per cell, so cell i starts at slot i *
 * textCount.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public class GridBagCellFiller extends CellFiller {
    private ViewPanel vpan;

    public GridBagCellFiller(ViewPanel vp) {
        vpan = vp;
    }

    public void fillCellInViewApp(int i, MDocument doc, String label, int n) {
        ViewHandler vh = vpan.getViewHandler();
        if (doc != null && getSDFColoring() != null) {
            getSDFColoring().perform(doc);
        }
        setDocument(i, doc);
        // When only one cell exists, its label is set only if single-cell labels are enabled.
        if (isSingleCellLabelShown() || n > 1) {
            vh.setL(i, label);
        }
        if (doc != null) {
            boolean shMolname = isMolNameShown();
            boolean shGenName = isGenNameShown();
            boolean shSmiles = isSMILESShown();
            boolean shFields = getFieldsShown();
            int nf = shFields ? getSelectedFields().length : 0;
            // All selected fields share a single slot, so together they count as one line.
            // Example: name, SMILES and two fields shown give textCount 3, and cell 2 then uses
            // slots 6, 7 and 8.
            int textCount = nf > 0 ? 1 : 0;
            if (shMolname) {
                ++textCount;
            }
            if (shGenName) {
                ++textCount;
            }
            if (shSmiles) {
                ++textCount;
            }
            int textI = 0;
            if (shMolname) {
                String name = doc.getMainMoleculeGraph().getName();
                vh.setT(i * textCount + textI++, name);
            }
            if (shGenName && 
              LicenseHandler.getInstance().isLicensed("Structure to Name")) {
                Molecule mol = doc.getPrimaryMolecule();
                String name = null;
                try {
                    name = mol.exportToFormat("name");
                } catch (MolExportException ex) {
                    // On failure the loop walks the whole cause chain, so the text shown is the
                    // message of the innermost cause.
                    for (Throwable t=ex; t != null; t = t.getCause()) {
                        name = t.getMessage();
                    }
                }
                vh.setT(i * textCount + textI++, name);
            }
            if (shSmiles) {
                String smilesstr = "";
                try {
                    String[] res = MFileFormatUtil.convertToSmilingFormat(
                      doc.getPrimaryMolecule());
                    // Only the first string of the conversion result is used.
                    smilesstr = res[0];
                } catch (Throwable ex) {
                    for (Throwable t=ex; t != null; t = t.getCause()) {
                        smilesstr = t.getMessage();
                    }
                }
                vh.setT(i * textCount + textI++, smilesstr);
            }
            Molecule mainmol = (Molecule)doc.getMainMoleculeGraph();
            if (shFields && nf > 0) {
                vh.setT(i * textCount + textI++, getFields(mainmol));
            }
        }
    }

    private void setDocument(int i, MDocument doc) {
        Molecule m = null;
        if (doc != null) {
            m = (Molecule)doc.getMainMoleculeGraph();
        }
// guarded by the view handler's storage:
        synchronized (vpan.getViewHandler().getStorage()) {
            vpan.setM(i, m);
        }
    }

    private String getFields(Molecule mol) {
        StringBuffer sb = new StringBuffer();
        String[] incFields = getSelectedFields();
        for (int i=0; i<incFields.length; i++) {
            appendField(mol, incFields[i], sb);
        }
        // Each field ends with a newline. This drops the last one, and leaves an empty string when
        // no field had a value.
        sb.setLength(sb.length() == 0 ? 0 : sb.length()-1);
        return sb.toString();
    }

    private static String appendField(Molecule mol, String key, StringBuffer sb) {
        String value = mol.getProperty(key);
        if (value != null) {
            value = value.trim();
            try {
                // Numeric values are normalized. "007" becomes "7", "1.50" becomes "1.5", and
                // "1e3", which is not an integer, becomes "1000.0". Any other text is kept as
                // trimmed.
                Integer inum = Integer.valueOf(value);
                value = inum.toString();
            } catch (NumberFormatException ex) {
                try {
                    Double dnum = Double.valueOf(value);
                    value = dnum.toString();
                } catch (NumberFormatException ex1) {
                }
            }
            // Values that are blank after trimming are left out instead of printed as an empty
            // field.
            if (!value.equals("")) {
                sb.append(key+": "+value+"\n");
            }
        }
        return value;
    }
}

/*
 * Writes the molecule of each selected tree node into one file through a MolExporter on a
 * FileOutputStream. getSelectedMolecules turns the view's selection paths into an array of
 * molecules, and export writes the non-null entries in selection order. "smiles" gets a fixed list
 * of property names appended to the format, and other format strings pass through unchanged.
 * Errors go to the user through AlchemistError, not to the caller.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Exports the selected molecule(s) to a file in the passed format.
 */
public class SimpleMoleculeExporter extends MoleculeTreeExporter {

    public SimpleMoleculeExporter() {
        super();
    }
    
    @Override
    public boolean canExportMultipleSelection() {
        // all selected molecules are exported
        return true;
    }

    /**
     * Only the last element of each path, the selected node itself, is read, and its molecule
     * comes from getMolecule, where the path exporter uses getReaction.
     */
    private Molecule[] getSelectedMolecules(AlchemistTreeView treeView) {
        TreePath[] selectionPaths = treeView.getSelectionPaths();
        // One slot per selection path. A slot stays null when the last path element is not an
        // AlchemistMoleculeTreeNode, and that null slot is skipped when writing.
        Molecule[] result = new Molecule[selectionPaths.length];
        for (int i = 0; i < selectionPaths.length; i++) {
            Object[] path = selectionPaths[i].getPath();
            if (path[path.length - 1] instanceof AlchemistMoleculeTreeNode) {
                result[i] = ((AlchemistMoleculeTreeNode)path[path.length - 1]).getMolecule();
            }
        }
        return result;
    }
    
    @Override
    public void export(AlchemistTreeView treeView, File fileToSave, String formatExpand) {
        FileOutputStream fos = null;
        MolExporter exporter = null;
        try {
            fos = new FileOutputStream(fileToSave);
            // The comparison ignores case, so "SMILES" also gets the extended format string.
            if (formatExpand.equalsIgnoreCase("smiles")) {
                exporter = new MolExporter(fos, "smiles" + ":qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT");
            } else {
                exporter = new MolExporter(fos, formatExpand);
            }
            Molecule[] selectedMolecules = getSelectedMolecules(treeView);
            // Given three selected paths where one ends in another node type, the array has length
            // three and only two molecules are written.
            for (int i = 0; i < selectedMolecules.length; i++) {
                if (selectedMolecules[i] != null) {
                    exporter.write(selectedMolecules[i]);
                }
            }
        } catch (Exception ex) {
            AlchemistError.showError("Export failed", ex);
        } finally {
            // The exporter is closed before the stream, each in its own try so that one failing
            // close does not skip the other; errors while closing are dropped.
            try {
                if (exporter != null) {
                    exporter.close();
                }
            } catch (Exception ex) {

            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public String getExporterDescription() {
        return "Exports the selected molecule(s) to a file.";
    }

    @Override
    public String getExporterName() {
        return "Export molecules";
    }

    @Override
    public FileFilter[] getSupportedFileFilters() {
        return AlchemistFileChooser.getDefaultSaveFileFilters();
    }

}

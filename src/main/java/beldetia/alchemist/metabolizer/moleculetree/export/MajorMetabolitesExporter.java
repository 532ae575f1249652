/*
 * Writes every molecule returned by the tree view's getMajorMetabolites into one file, whatever is
 * selected, through a MolExporter opened on a FileOutputStream. The caller's format string is used
 * as given, except that "smiles" gets a fixed list of property names appended. Any failure is
 * shown to the user, not thrown.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * Exports the major metabolite molecule(s) to a file in the passed format.
 */
public class MajorMetabolitesExporter extends MoleculeTreeExporter {

    public MajorMetabolitesExporter() {
        super();
    }
    
    /**
     * Returns true because the selection plays no part in what gets written.
     */
    @Override
    public boolean canExportMultipleSelection() {
        // export will export all major metabolites
        return true;
    }

    @Override
    public void export(AlchemistTreeView treeView, File fileToSave, String formatExpand) {
        FileOutputStream fos = null;
        MolExporter exporter = null;
        // An exception from opening the file, building the exporter or writing is shown through
        // AlchemistError and swallowed, so the caller gets no sign that the export failed.
        try {
            fos = new FileOutputStream(fileToSave);
            if (formatExpand.equalsIgnoreCase("smiles")) {
                exporter = new MolExporter(fos, "smiles" + ":qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT");
            } else {
                exporter = new MolExporter(fos, formatExpand);
            }
            Molecule[] majorMetabolites = treeView.getMajorMetabolites();
            for (int i = 0; i < majorMetabolites.length; i++) {
                exporter.write(majorMetabolites[i]);
            }
        } catch (Exception ex) {
            AlchemistError.showError("Export failed", ex);
        } finally {
            // The exporter is closed before the stream it writes to, each in its own try so that a
            // failing close still lets the other one run; close errors are dropped.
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
        return "Exports the major metabolite(s).";
    }

    @Override
    public String getExporterName() {
        return "Export major metabolites";
    }

    @Override
    public FileFilter[] getSupportedFileFilters() {
        return AlchemistFileChooser.getDefaultSaveFileFilters();
    }

}

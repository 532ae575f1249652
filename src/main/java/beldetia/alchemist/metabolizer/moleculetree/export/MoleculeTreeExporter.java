package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Writes molecules of a metabolite tree view to a file.
 */
public abstract class MoleculeTreeExporter {

    /**
     * Whether the export works on several selected nodes.
     */
    public abstract boolean canExportMultipleSelection();

    /**
     * Writes the export of the tree view's selection to the file.
     * @param formatExpand the molecule file format, with options
     */
    public abstract void export(AlchemistTreeView treeView, File fileToSave, String formatExpand);

    public abstract String getExporterDescription();

    public abstract String getExporterName();

    /**
     * The file types that the export can write.
     */
    public abstract FileFilter[] getSupportedFileFilters();
}

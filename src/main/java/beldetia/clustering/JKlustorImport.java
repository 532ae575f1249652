package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorOptionsDialog;
import beldetia.clustering.gui.ReportDialog;
import beldetia.clustering.gui.component.ProgressMonitorPanel;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Reads the structures for the library MCS window, clusters them with LibraryMCS using the
 * settings of the options dialog, and hands the resulting graph to the window.
 */
public class JKlustorImport {

    /** Structures of the built-in test graph. */
    private static final String[] TEST_STRUCTURES = {
        "c1ccccc1CCN", "c1ccccc1CCO", "c1ccccc1CCCN", "Oc1ccccc1CCN",
        "C1CCCCC1CO", "C1CCCCC1CCO", "c1ccc2ccccc2c1C", "c1ccc2ccccc2c1CO"
    };

    private final JKlustor jKlustor;
    private ProgressMonitorPanel progressPanel = null;
    private JKlustorOptionsDialog optionsDialog = null;
    private LibraryMCS libMCS = null;

    private final List molecules = new ArrayList();
    private String importedStructures = "";
    private String[] propertyKeys = new String[0];
    private int[] propertyTypes = new int[0];

    private int mode = 1;
    private int minimalMCSSize = 5;
    private boolean atomTypeMatch = true;
    private boolean bondTypeMatch = true;
    private boolean chargeMatch = false;
    private boolean hybridizationMatch = false;
    private boolean isotopeMatch = false;
    private boolean keepRings = true;
    private int requiredClusterCount = 1;
    private int maximumLevelCount = 10;

    public JKlustorImport(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
    }

    public void setProgressPanel(ProgressMonitorPanel progressPanel) {
        this.progressPanel = progressPanel;
    }

    /**
     * Uses the dialog for the clustering settings; the dialog starts with the current ones.
     */
    public void setOptionsDialog(JKlustorOptionsDialog optionsDialog) {
        this.optionsDialog = optionsDialog;
        optionsDialog.initMCS(mode, minimalMCSSize, atomTypeMatch, bondTypeMatch, chargeMatch,
                              hybridizationMatch, isotopeMatch);
        optionsDialog.initClustering(keepRings, requiredClusterCount, maximumLevelCount);
    }

    /**
     * @param mode MCS search mode: 1 normal, 2 fast, 3 very fast
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void importStructures(String fileName) throws Exception {
        importStructures(fileName, null);
    }

    /**
     * Reads the structures of a file (or URL) and clusters them.
     * @param selectedProperties indexes of the structure properties shown as graph properties,
     *        null for all
     */
    public void importStructures(String fileName, int[] selectedProperties) throws Exception {
        importStructures(SphereExclusion.getInputStream(fileName), selectedProperties, fileName);
    }

    public void importStructures(InputStream is) throws Exception {
        importStructures(is, null);
    }

    public void importStructures(InputStream is, int[] selectedProperties) throws Exception {
        importStructures(is, selectedProperties, "stream");
    }

    private void importStructures(InputStream is, int[] selectedProperties, String name)
            throws Exception {
        molecules.clear();
        importedStructures = "";
        read(is, name);
        selectProperties(selectedProperties);
        resetLibMCS();
        calculateLibMCS();
    }

    /**
     * Adds the structures of a file to the imported ones and clusters them all again.
     */
    public void addStructures(String fileName) throws Exception {
        read(SphereExclusion.getInputStream(fileName), fileName);
        if (propertyKeys.length == 0) {
            selectProperties(null);
        }
        resetLibMCS();
        calculateLibMCS();
    }

    private void read(InputStream is, String name) throws Exception {
        setMessage("Importing " + name);
        MolImporter mi = new MolImporter(is);
        try {
            for (Molecule m = mi.read(); m != null; m = mi.read()) {
                molecules.add(m);
            }
        } finally {
            mi.close();
        }
        importedStructures = importedStructures.length() == 0 ? name
                             : importedStructures + ", " + name;
    }

    /**
     * Registers structure properties as graph properties with the type their values take.
     */
    private void selectProperties(int[] selected) {
        if (molecules.isEmpty()) {
            propertyKeys = new String[0];
            propertyTypes = new int[0];
            return;
        }
        Molecule first = (Molecule)molecules.get(0);
        List keys = new ArrayList();
        int n = first.getPropertyCount();
        if (selected == null) {
            for (int i = 0; i < n; i++) {
                keys.add(first.getPropertyKey(i));
            }
        } else {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] >= 0 && selected[i] < n) {
                    keys.add(first.getPropertyKey(selected[i]));
                }
            }
        }
        propertyKeys = (String[])keys.toArray(new String[keys.size()]);
        propertyTypes = new int[propertyKeys.length];
        for (int k = 0; k < propertyKeys.length; k++) {
            propertyTypes[k] = propertyType(propertyKeys[k]);
        }
    }

    private int propertyType(String key) {
        boolean isInt = true;
        boolean isFloat = true;
        for (int i = 0; i < molecules.size(); i++) {
            String v = ((Molecule)molecules.get(i)).getProperty(key);
            if (v == null) {
                continue;
            }
            v = v.trim();
            try {
                Integer.parseInt(v);
            } catch (NumberFormatException e) {
                isInt = false;
            }
            try {
                Float.parseFloat(v);
            } catch (NumberFormatException e) {
                isFloat = false;
            }
        }
        return isInt ? MGraph.INT_TYPE : (isFloat ? MGraph.FLOAT_TYPE : MGraph.OTHER_TYPE);
    }

    /**
     * Prepares a new clustering of the imported structures with the current settings.
     */
    public void resetLibMCS() {
        if (optionsDialog != null) {
            mode = optionsDialog.getMode();
            minimalMCSSize = optionsDialog.getMinimalMCSSize();
            atomTypeMatch = optionsDialog.getAtomTypeMatch();
            bondTypeMatch = optionsDialog.getBondTypeMatch();
            chargeMatch = optionsDialog.getChargeMatch();
            hybridizationMatch = optionsDialog.getHybridizationMatch();
            isotopeMatch = optionsDialog.getIsotopeMatch();
            keepRings = optionsDialog.isKeepRings();
            requiredClusterCount = optionsDialog.getRequiredClusterCount();
            maximumLevelCount = optionsDialog.getMaximumLevelCount();
        }
        libMCS = new LibraryMCS();
        libMCS.setMode(mode);
        libMCS.setMinimalMCSSize(minimalMCSSize);
        libMCS.setAtomTypeMatch(atomTypeMatch);
        libMCS.setBondTypeMatch(bondTypeMatch);
        libMCS.setChargeMatch(chargeMatch);
        libMCS.setHybridizationMatch(hybridizationMatch);
        libMCS.setIsotopeMatch(isotopeMatch);
        libMCS.setKeepRings(keepRings);
        libMCS.setRequiredClusterCount(requiredClusterCount);
        libMCS.setMaximumLevelCount(maximumLevelCount);
        for (int i = 0; i < molecules.size(); i++) {
            libMCS.addMolecule((Molecule)molecules.get(i));
        }
        jKlustor.setLibMCS(libMCS);
    }

    /**
     * Clusters the structures in the background and shows the result.
     */
    public void calculateLibMCS() {
        final LibraryMCS l = libMCS;
        setMessage("Clustering " + molecules.size() + " structures");
        new Thread(new Runnable() {
            public void run() {
                try {
                    l.run();
                    showGraph(l);
                } catch (Throwable t) {
                    handleError(t);
                }
            }
        }, "LibraryMCS").start();
    }

    /**
     * Groups the current top-level clusters into one more level.
     */
    public void levelClustering() {
        if (libMCS != null) {
            libMCS.clusterNextLevel();
            libMCS.getGraph().setProperties(propertyKeys, propertyTypes);
            jKlustor.setGraph(libMCS.getGraph());
        }
    }

    private void showGraph(final LibraryMCS l) {
        final MGraph g = l.getGraph();
        g.setProperties(propertyKeys, propertyTypes);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMessage(l.getTerminationCause());
                jKlustor.setGraph(g);
                jKlustor.setClusterViewerModeToDefault();
            }
        });
    }

    private void handleError(final Throwable t) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jKlustor.handleError(t);
            }
        });
    }

    private void setMessage(String msg) {
        if (progressPanel != null) {
            progressPanel.setMessage(msg);
        }
    }

    /**
     * Shows the summary of the last clustering.
     */
    public void showReport() {
        ReportDialog d = new ReportDialog(jKlustor.getClusterViewer());
        if (libMCS != null) {
            d.setTerminationCause(String.valueOf(libMCS.getTerminationCause()));
            d.setImportedStructures(importedStructures);
            d.setImportedStructureCount(Integer.toString(libMCS.getInputCount()));
            d.setRunningTime(libMCS.getRunningTime() + " ms");
            d.setLevelCount(Integer.toString(libMCS.getLevelCount()));
            d.setTopLevelClusterCount(Integer.toString(libMCS.getTopLevelClusterCount()));
            d.setTotalClusterCount(Integer.toString(libMCS.getTotalClusterCount()));
        }
        d.setVisible(true);
    }

    /**
     * Clusters a few built-in structures.
     */
    public MGraph createDefaultTestGraph() throws Exception {
        molecules.clear();
        for (int i = 0; i < TEST_STRUCTURES.length; i++) {
            molecules.add(MolImporter.importMol(TEST_STRUCTURES[i]));
        }
        importedStructures = "built-in test structures";
        selectProperties(null);
        resetLibMCS();
        libMCS.run();
        return libMCS.getGraph();
    }
}

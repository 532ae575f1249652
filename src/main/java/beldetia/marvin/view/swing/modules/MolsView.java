/*
 * Builds a ViewPanel for an array of molecules or an MDocSource, configured through string
 * commands to callback(). The setters store molecules, labels, dimension, cell size, column count
 * and visible rows, and "createViewPanel" turns them into grid properties or, after "setM", loads
 * the molecules straight into a single animated cell. When no source was given, the non-animated
 * path wraps the molecules in a labelled array source that "getDocSource" returns afterwards.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Properties;

public class MolsView implements CallbackIface {

    private static int TEMP_CACHE_SIZE = 512;

    /**
     * Array source whose labels, when given, replace the default label of each record, so labels
     * then needs an entry for every record index k.
     */
    private static class MolsSource extends ArrayMDocSource {
        String[] labels = null;
        
        MolsSource(Molecule[] mols, String[] labels) {
            super(mols);
            this.labels = labels;
        }
        public String getDocLabel(int k, MDocument doc) {
            return (labels != null) ? labels[k] : super.getDocLabel(k, doc);
        }
    }
    
    private Molecule[] mols = null;
    private String[] labels = null;
    private int size=200;
    private int cols=2;
    private int visibleRows=2;
    private MDocSource docSource = null;
    /**
     * 3 selects a black background with ball-and-stick rendering; any other value gives white with
     * wireframe.
     */
    private int dim = 2;
    /**
     * Set by "setM" and never cleared.
     */
    private boolean animation = false;


    private ViewPanel createViewPanel() {
        // Null when there is nothing to show: no molecules and no source.
        if ((mols == null || mols.length == 0) && docSource == null)  {
            return null;
        }
        // Animated mode reads mols directly and never uses a document source.
        if (!animation && docSource == null) {
            docSource = new MolsSource(mols, labels);
        }
        String layout;
        String param;

        ViewPanel vpan = new ViewPanel(null, dim, null);

        int cells = 1;
        int rows  = 1;
        if (!animation) {
            // Columns are clamped to the record count and rows rounded up, e.g. 5 records and 2
            // columns give 3 rows; 0 records give 0 columns and 0 rows, so null is returned. cols
            // keeps the clamped value for later calls.
            cells = docSource.getRecordCountMax();
            cols = Math.min(cells, cols);
            rows = (cols != 0) ? (cells+cols-1)/cols : 0;
        }
        if (rows == 0) {
            return null;
        }
        
        layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
        param = ":M:" + size + ":" + size + ":L:10";

        Properties props = new Properties();
        // At most twice the visible rows go into the row property, e.g. visibleRows 2 with 10 rows
        // gives 4; visiblerows is set only when not all rows fit.
        props.put("rows", String.valueOf(Math.min(2*visibleRows,rows)));
        props.put("cols", String.valueOf(cols));
        props.put("visiblecols", String.valueOf(cols));
        if (rows > visibleRows) {
            props.put("visiblerows", String.valueOf(visibleRows));
        }
        props.put("layout", layout);
        props.put("param", param);

        props.put("autoTabScale", "true");
        props.put("editable", "0");
        props.put("importEnabled", "false");
        props.put("molbg", dim == 3 ? "#000000" : "#ffffff");
        props.put("rendering", dim == 3 ? "ballstick" : "wireframe");
        props.put("viewHelp", "beldetia/marvin/help/view-index.html");
        props.put("viewQuickHelp", "beldetia/marvin/help/view.html");

        vpan.setProperties(props);
        vpan.setBorderWidth(1);
        // The background follows dim both as a property and set directly.
        vpan.setMolbg(dim == 3 ? Color.black : Color.white);
        vpan.setDetachable(false);
        if (animation) {
            // All molecules are handed to the single cell at once.
            vpan.molLoaded(mols, 0L);
        }
        return vpan;
    }


    public Object callback(String method, Object arg){
        if (method.equals("setDocSource")) {
            docSource = (MDocSource)arg;
        } else if (method.equals("setDim")){
            dim = ((Integer)arg).intValue();
        } else if (method.equals("setLabels")) {
            labels = (String[])arg;
        } else if (method.equals("setMols")){
            mols = (Molecule[])arg;
            // The dimension comes from the first molecule and overrides an earlier "setDim";
            // sending "setDim" afterwards sets another.
            if (mols.length != 0) {
                dim = mols[0].getDim();
            }
        } else if (method.equals("setM")) {
            animation = true;
            mols = (Molecule[])arg;
            if (mols.length != 0) {
                dim = mols[0].getDim();
            }
        } else if (method.equals("setSize")){
            size = ((Integer)arg).intValue();
        } else if (method.equals("setCols")) {
            cols = ((Integer)arg).intValue();
        } else if (method.equals("setVisibleRows")) {
            visibleRows = ((Integer)arg).intValue();
        } else if (method.equals("createViewPanel")){
            return createViewPanel();
        } else if (method.equals("getDocSource")) {
            // The source built from "setMols" by createViewPanel, for the frame that shows it.
            return docSource;
        }
        return null;
    }
}

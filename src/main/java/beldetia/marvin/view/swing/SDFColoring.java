package beldetia.marvin.view.swing;

import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Colors the atoms of the records by a data field holding one property
 * symbol per atom. The palette maps each symbol (or several symbols joined
 * by '/', in any order) to a color; it becomes an atom set of the view:
 * "empty" is set 0, "other" (a symbol not in the palette) is set 63, and the
 * palette entries take sets 1, 2, ...
 */
public class SDFColoring {

    private static final int EMPTY_SET = 0;
    private static final int OTHER_SET = 63;

    private final ViewPanel viewPanel;
    private final String tag;
    private final List<String> keys = new ArrayList<String>();
    /** Atom set index to color. */
    private final java.util.Map<Integer, Color> colors = new java.util.HashMap<Integer, Color>();

    /**
     * Creates a coloring and sets the atom set colors of the view.
     * @param vpan the view
     * @param tag the data field of the symbols, or {@code null} for no coloring
     * @param props the palette: symbol to color, or {@code null}
     */
    public SDFColoring(ViewPanel vpan, String tag, Properties props) {
        viewPanel = vpan;
        this.tag = props != null ? tag : null;
        if (this.tag == null) {
            return;
        }
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String s = props.getProperty(key);
            Color color;
            try {
                color = ColorParser.parseColor(s);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + s + "\".");
                color = Color.black;
            }
            if (key.equals("other")) {
                colors.put(Integer.valueOf(OTHER_SET), color);
            } else if (key.equals("empty")) {
                colors.put(Integer.valueOf(EMPTY_SET), color);
            } else {
                colors.put(Integer.valueOf(keys.size() + 1), color);
                keys.add(orderTokens(key));
            }
        }
        init();
    }

    /**
     * Sets the colors of the palette's atom sets in the view (again, e.g.
     * for a new table).
     */
    public void init() {
        for (java.util.Map.Entry<Integer, Color> e : colors.entrySet()) {
            viewPanel.setAtomSetColor(e.getKey().intValue(), e.getValue());
        }
    }

    /** Sorts the '/'-separated symbols, so "Cl/Br" and "Br/Cl" match. */
    private static String orderTokens(String s) {
        StringTokenizer st = new StringTokenizer(s, "/");
        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        Collections.sort(list);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Puts the atoms of a record into the atom sets of their symbols.
     * @param doc the main document of the record
     */
    public void perform(MDocument doc) {
        if (tag == null || doc == null) {
            return;
        }
        Molecule mol = (Molecule)doc.getMainMoleculeGraph();
        String value = mol != null ? mol.getProperty(tag) : null;
        if (value == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(value);
        for (int i = 0; i < mol.getAtomCount() && st.hasMoreTokens(); i++) {
            String sym = st.nextToken();
            int k = keys.indexOf(orderTokens(sym));
            mol.getAtom(i).setSetSeq(k >= 0 ? k + 1 : OTHER_SET);
        }
    }
}

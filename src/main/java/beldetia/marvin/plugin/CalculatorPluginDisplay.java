/*
 * Collects result molecules from a CalculatorPlugin and builds the Swing component that shows
 * them. Each store() call appends the plugin's current result molecule and, in MarvinSpace mode, a
 * matching list of per-atom values; pop() and clear() undo these. getResultComponent() then turns
 * the stored molecules into either a ViewPanel grid labelled with property and pH text, or a
 * MarvinSpace panel loaded by reflection. setPlugin must come before any call that reaches the
 * plugin, and the caller sets the parent, title, parameters and reaction arrow before asking for
 * components.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class CalculatorPluginDisplay {
    protected static final int CELLSIZE = 380; //of viewpanel in pixels
    /**
     * Property display types passed to createViewPanel: NONE shows molecules only, LABEL uses a
     * label cell, TEXT a text cell, and HTML a text cell with superscripts converted.
     */
    protected static final int NONE = 0;
    protected static final int LABEL = 1;
    protected static final int TEXT = 2;
    protected static final int HTML = 3;
    /**
     * Word separators and the maximum line width that getPropertyText passes to
     * StringUtil.convertToMultiLine when it wraps long property values.
     */
    protected static final String WORD_SEPARATORS = "- ";
    protected static final int MAX_LINE_LENGTH = 50;
    
    private CalculatorPlugin plugin = null;
    protected Component parent = null;
    protected String title = null;
    protected int icell = 0;
    /**
     * Chosen in setParameters and cleared again by createSpacePanel when MarvinSpace cannot be
     * opened, so later getResultComponent calls fall back to a ViewPanel.
     */
    protected boolean displayInMarvinSpace = false;
    
    private ParameterPanelHandler parameterPanel = null;
    /**
     * Parallel lists: entry i of resultValues holds the atom values for entry i of resultMolList.
     * store creates both together, so resultValues is non-null whenever resultMolList is.
     */
    protected ArrayList resultMolList = null;
    protected ArrayList resultValues = null;
    /**
     * Only read when createViewPanel fuses the results; pop and clear reset it to null.
     */
    protected DPoint3[] reactionArrow = null;
    
    /** for internal use
     * @param plugin
     */
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }
    protected final CalculatorPlugin getPlugin() {
        return plugin;
    }
    
    /**
     * Optionally called by Marvin to set the parent component.
     * A subclass is not allowed to override this, rather it is
     * expected to use {@link #getParent()} instead of the inherited
     * field.
     * @param parent parent component
     */
    public final synchronized void setParent(Component parent) {
        this.parent = parent;
    }
    
    final synchronized Component getParent() {
        return parent;
    }
    
    /** 
     * Called by Marvin to set the index.
     * A subclass is not allowed to override this.
     * @param i Index of displayed cell
     */
    public final synchronized void setCellIndex(int i) {
        this.icell = i;
    }
    
    /** Called by Marvin to set the parameters. */
    public void setParameters(Properties params) {
        // Boolean.valueOf enables the mode only for the string "true" in any case; any other value
        // turns it off.
        if (params.get("mspace") != null) {
            displayInMarvinSpace = Boolean.valueOf((String)params.get("mspace")).booleanValue();
            if (displayInMarvinSpace) {
                String jver = System.getProperty("java.version");
                // Runtimes whose java.version starts with one of the listed older prefixes cannot
                // use MarvinSpace, so the flag is cleared and an error dialog is shown over the
                // parent.
                displayInMarvinSpace = !jver.startsWith("1.4.1") &&
                    !jver.startsWith("1.4.0") && 
                    !jver.startsWith("1.3") &&
                    !jver.startsWith("1.2") &&
                    !jver.startsWith("1.1") &&
                    !jver.startsWith("1.0");
                if (!displayInMarvinSpace) {
                    JOptionPane.showMessageDialog(parent, 
                                                  "MarvinSpace requires Java 1.4.2 or later.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }        
        }
    }

    /** Called by Marvin to set the title. */
    public synchronized void setTitle(String title) {
        this.title = title;
    }
    
    /** Returns the title. */
    public String getTitle() {
        return title;
    }
    
    /** Called by Marvin to set the reaction arrow. */
    public void setReactionArrow(DPoint3[] arrow) {
        reactionArrow = arrow;
    }

    /**
     * Returns null, so this class supplies no progress monitor of its own.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }
    
    /**
     * Constructs the parameter panel if the call is made for the first
     * time, and always returns the constructed parameter panel.
     */
    public final synchronized ParameterPanelHandler getParameterPanel() throws PluginException {
        // The panel is built lazily on the first call and then reused; the method is synchronized
        // so concurrent callers do not build two panels.
        if (parameterPanel == null) {
            parameterPanel = createParameterPanel();
        }
        return parameterPanel;
    }

    /** for internal use */
    void setParameterPanel(ParameterPanelHandler ph) {
        // Replaces the cached panel, so later getParameterPanel calls return this handler instead
        // of calling createParameterPanel.
        parameterPanel = ph;
    }

    /**
     * Creates the panel on which the parameters are chosen.
     *
     * A subclass can override this method and provide a custom parameter panel.
     * If this method is not overridden, then a default parameter panel is
     * created for the plugin class.
     */
    protected ParameterPanelHandler createParameterPanel() throws PluginException {
        // Needs setPlugin to have been called, because the plugin's class and class name select
        // the default panel.
        return PluginFactory.createDefaultParameterPanel(plugin.getClass(), plugin.getClass().getName(), parent);
    }

    public boolean isMultipleDisplay() {
        return true;
    }

    /**
     * Pops a molecule from the list of stored results. 
     */
    public void pop() {
        // Removes the last molecule and the last value list, keeping the two lists aligned when an
        // entry is withdrawn.
        if (resultMolList != null && resultMolList.size() > 0) {
            resultMolList.remove(resultMolList.size()-1);
        }
        if (resultValues != null && resultValues.size() > 0) {
            resultValues.remove(resultValues.size()-1);
        }
        reactionArrow = null;
    }

    /** Clears the list of stored results. */
    public void clear() {
        if (resultMolList != null) {
            resultMolList.clear();
        }
        if (resultValues != null) {
            resultValues.clear();
        }
        reactionArrow = null;
    }

    /** Stores the result molecule and, for MarvinSpace display, its result values. */
    public void store() throws PluginException { 
        Molecule mol = plugin.getResultMolecule();
        if (mol != null) {
            // Both lists are created together the first time a result molecule arrives.
            if (resultMolList == null) {
                resultMolList = new ArrayList();
                resultValues = new ArrayList();
            }
            resultMolList.add(mol);
        }
        // A null result adds nothing to either list.
        if (!displayInMarvinSpace || mol == null) {
            return;
        }

        // Values are stored only for MarvinSpace display and only when a result molecule was
        // stored, because storeResults reads its atom count.
        storeResults(mol);
    }

    private void storeResults(Molecule mol) throws PluginException {
        Object[] resultTypes = plugin.getResultTypes();
        boolean atomic = false;
        // Only the first result type whose domain is ATOM is stored: the method returns right
        // after adding its values.
        for (int t = 0; t < resultTypes.length; t++) {
            if (plugin.getResultDomain(resultTypes[t]) != CalculatorPlugin.ATOM) {
                continue;
            }
            atomic = true;
            int count1 = mol.getAtomCount();
            ArrayList atomValues = new ArrayList();
            // With no implicit hydrogens one value is stored per atom, and a non-numeric result is
            // stored as 0.
            if (mol.getImplicitHcount() == 0) {
                for (int i = 0; i < count1; i++) {
                    Object result = plugin.getResult(resultTypes[t], i);
                    if (result instanceof Number) {
                        atomValues.add(new Float(((Number)result).floatValue()));
                    } else {
                        atomValues.add(new Float(0.0F));
                    }
                }
                resultValues.add(atomValues);
                return;
            }
            // A hydrogenized clone gets explicit hydrogens at indices from count1 up, so the
            // original atoms keep the first count1 indices and their own results.
            Molecule m = mol.cloneMolecule();
            m.hydrogenize(true);
            int count2 = m.getAtomCount();
            for (int i = 0; i < count2; i++) {
                if (i >= count1 && m.getAtom(i).getAtno() == 1) {
                    // added hydrogens share the H result of their heavy atom equally
                    int ai = m.indexOf(m.getAtom(i).getLigand(0));
                    Object result = getHResult(ai);
                    if (result instanceof Number) {
                        double x = ((Number)result).doubleValue() / mol.getAtom(ai).getImplicitHcount();
                        atomValues.add(new Float(x));
                    } else {
                        atomValues.add(new Float(0.0F));
                    }
                } else {
                    Object result = plugin.getResult(resultTypes[t], i);
                    if (result instanceof Number) {
                        atomValues.add(new Float(((Number)result).floatValue()));
                    } else {
                        atomValues.add(new Float(0.0F));
                    }
                }
            }
            resultValues.add(atomValues);
            return;
        }
        // Without any ATOM-domain result an empty list is still added, so resultValues stays
        // index-aligned with resultMolList.
        if (!atomic) {
            resultValues.add(new ArrayList());
        }
    }

    /**
     * Returns the plugin's "implh" result for atom i; storeResults divides it among that atom's
     * added hydrogens.
     */
    protected Object getHResult(int i) throws PluginException {
        return plugin.getResult("implh", i);
    }

    public Component getResultComponent() throws PluginException {
        // Returns null when nothing has been stored yet.
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        // The stored list is copied into an array and shown in MarvinSpace when that mode is on,
        // otherwise in a ViewPanel.
        if (displayInMarvinSpace) {
            return createSpacePanel(mols);
        }
        return createViewPanel(mols);
    }

    protected ResultView createResultView(String title, MolPanel mpan) throws PluginException {
        // Walks up from the parameter panel to its enclosing Window so the result view is owned by
        // the same dialog or frame.
        Component rparent = getParameterPanel().getComponent();
        while (rparent != null && !(rparent instanceof Window)) {
            rparent = rparent.getParent();
        }
        ResultView rview;
        if (rparent instanceof Dialog) {
            rview = new ResultView((Dialog)rparent, title, mpan);
        } else {
            // Any Window that is not a Dialog is cast to Frame; if no Window ancestor exists,
            // rparent is null and null is passed as the owner.
            rview = new ResultView((Frame)rparent, title, mpan);
        }
        rview.setLocationRelativeTo(rparent);
        return rview;
    }

    /**
     * Loads the MolsFrame module by name with the parameter panel's window as owner and the parent
     * as MolPanel; any Throwable during loading is swallowed and null is returned.
     */
    protected CallbackIface createMolsFrame()  throws PluginException {
        Component rparent = getParameterPanel().getComponent();
        while (rparent != null && !(rparent instanceof Window)) {
            rparent = rparent.getParent();
        }
        try {
            if (rparent instanceof Dialog) {
                return (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
                new Class[] { Dialog.class }, 
                new Object[] { (Dialog) rparent }, (MolPanel) parent);
            } 
            return (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
                new Class[] { Frame.class }, 
                new Object[] { (Frame) rparent }, (MolPanel) parent);          
        } catch (Throwable t) {
            //ignore
        }
        return null;
    }
    
    public Component getErrorComponent() throws PluginException {
        // The error message takes precedence; the warning is shown only when the error is empty,
        // and when both are empty there is no component.
        String msg = plugin.getErrorMessage();
        if (msg.length() == 0) {
            msg = plugin.getWarningMessage();
        }
        if (msg.length() == 0) {
            return null;
        }
        return new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
    }
    
    public String getRemark() throws PluginException {
        return plugin.getRemark();
    }
    
    protected ViewPanel createViewPanel(Molecule[] mols) throws PluginException {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // If any molecule carries properties, all molecules are shown one per cell with their
        // property text, as HTML when the text contains superscripts and otherwise as plain text.
        for (int i = 0; i < mols.length; i++) {
            if (mols[i].getPropertyCount() > 0) {
                String text = getPropertyText(mols[i]);
                return createViewPanel(mols, 1, 1, CELLSIZE, NameConverter.containsSuperscript(text) ? HTML : TEXT);
            }
        }
        // Otherwise the documented clones of all molecules are fused into one molecule in a single
        // cell, so the originals in the result list stay unchanged.
        Molecule mol = mols[0].cloneMoleculeWithDocument();
        for (int i = 1; i < mols.length; i++) {
            mol.fuse(mols[i].cloneMoleculeWithDocument());
        }
        // With a reaction arrow set, the fused molecule is wrapped in an RxnMolecule of the same
        // dimension so the arrow is drawn.
        if (reactionArrow != null) {
            RxnMolecule rxn = new RxnMolecule();
            rxn.setDim(mol.getDim());
            rxn.setReactionArrow(reactionArrow);
            rxn.fuse(mol);
            mol = rxn;
        }
        return createViewPanel(new Molecule[] { mol }, 1, 1, CELLSIZE, NONE);
    }
    
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int size, int propertyDisplayType) {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // The first molecule's dimension decides the styling: 3D gets a black background and
        // ballstick rendering, anything else a white background and wireframe.
        int dim = mols[0].getDim();
        Color bgcolor = dim == 3 ? Color.black : Color.white;
        String bgstr = dim == 3 ? "#000000" : "#ffffff";
        String rendering = dim == 3 ? "ballstick" : "wireframe";

        // nrows is the ceiling of mols.length / cols, for example 5 molecules in 2 columns give (5
        // + 1) / 2 = 3 rows; rows is then capped at nrows.
        int nrows = (mols.length + (cols - 1)) / cols;
        rows = Math.min(rows, nrows);
        ViewPanel vp = new ViewPanel(null, dim, null);
        Properties viewProps = new Properties();
        viewProps.put("rendering", rendering);
        viewProps.put("extrabonds", "arom,wedge");
        viewProps.put("molbg", bgstr);
        viewProps.put("viewmolbg2d", bgstr);
        viewProps.put("viewmolbg3d", bgstr);
        viewProps.put("rows", "" + nrows);
        viewProps.put("cols", "" + cols);
        viewProps.put("visibleCols", "" + cols);
        // When the plugin has a pH set, a plain display is upgraded to LABEL so the pH line can be
        // shown.
        if (!Double.isNaN(plugin.getpH()) && propertyDisplayType == NONE) {
            propertyDisplayType = LABEL;            
        }
        String layout = null;
        String param = null;
        // When there are more rows than will be visible, the first layout group is used and
        // visibleRows limits how many rows the panel shows at once; otherwise the second group is
        // used.
        if (nrows > rows) {
            switch (propertyDisplayType) {
                case LABEL: layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case HTML:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;
            }
            viewProps.put("visibleRows", "" + rows);
        } else {
            switch (propertyDisplayType) {
                case LABEL:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case HTML:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;
            }
        }
        viewProps.put("layout", layout);
        viewProps.put("param", param);
        vp.setProperties(viewProps);
        vp.setBorderWidth(1);
        // Label displays get a grey panel background; the molecule background still follows the
        // dimension.
        if (propertyDisplayType == LABEL) {
            vp.setBackground(new Color(0xcccccc));
        } else {
            vp.setBackground(bgcolor);
        }
        vp.setMolbg(bgcolor);
        vp.setEditable(0);
        vp.setDetachable(false);
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            // Each cell's text is the property text plus the pH line; when both are null the cell
            // gets no text and only the molecule is loaded.
            if (propertyDisplayType != NONE) {
                String text = null;
                text = getPropertyText(mol);
                text = appendpHText(text);
                if (text != null) {
                    switch (propertyDisplayType) {
                        case LABEL: vp.setL(i, text); break;
                        case TEXT: vp.setT(i, text); break;
                        case HTML: vp.setT(i, NameConverter.convertToSuperscriptedString(text)); break;
                    }
                }
            }
            vp.molLoaded(new Molecule[] { mol }, i);
        }
        return vp;
    }
    
    /**
     * Builds one line per property whose key the plugin maps to a type string, skipping the
     * others; values are wrapped at the word separators to MAX_LINE_LENGTH, and an empty value
     * leaves just the type name.
     */
    protected String getPropertyText(Molecule mol) {
        String text = null;
        String[] keys = mol.properties().getKeys();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String type = plugin.getTypeString(key);
            if (type == null) {
                continue;
            }
            String result = mol.getProperty(key);
            result = StringUtil.convertToMultiLine(result, WORD_SEPARATORS, MAX_LINE_LENGTH);
            if (text == null) {
                text = "";
            } else {
                text += "\n";
            }
            text += type;
            if (result.length() > 0) {
                text += " = " + result;
            }
        }
        // Returns null when no property key has a type string, which lets appendpHText and
        // createViewPanel tell "no text" apart from text.
        return text;
    }
    
    /**
     * Leaves the text unchanged when pH is NaN; with no text it returns " pH = x", otherwise it
     * appends a "\n at pH x" line.
     */
    protected String appendpHText(String text) {
        double pH = plugin.getpH();
        if (Double.isNaN(pH)) {
            return text;
        }
        String pHstr = plugin.format(pH);
        if (text == null) {
            text = " pH = " + pHstr;
        } else {
            text += "\n at pH " + pHstr;
        }
        return text;
    }
    
    /**
     * Formats each value to 3 places with the plugin's formatter, one label per value in the same
     * order.
     */
    public final String[] getLabels(double[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = plugin.format(values[i], 3);
        }
        return labels;
    }
    
    protected final String getTableText(String header, String[] labels, double[][] values) {
        StringBuffer b = new StringBuffer();
        // The header's first character is its token delimiter, so a header like "|pKa|logD" yields
        // the tokens "pKa" and "logD".
        StringTokenizer st = new StringTokenizer(header, String.valueOf(header.charAt(0)));
        // Column j = -1 is sized by labels[0]; the others by the first formatted value of each
        // value column. Leading spaces and minus signs of that string become spaces before the
        // token, and spaces pad the rest, so "-1.234" with token "pKa" gives " pKa  ".
        for (int j = -1; j < values.length && st.hasMoreTokens(); j++) {
            String vstr = j == -1 ? labels[0] : plugin.format(values[j][0], 3);
            int len = vstr.length();
            String token = st.nextToken();
            if (j >= 0) b.append('\t');
            int t = 0;
            for (; t < len && (vstr.charAt(t) == ' ' || vstr.charAt(t) == '-'); t++) {
                b.append(' ');
            }
            b.append(token);
            for (t += token.length(); t < len; t++) {
                b.append(' ');
            }
        }
        // Each row starts with its label and then the value at that row's index from every value
        // column, separated by tabs.
        for (int i = 0; i < labels.length; i++) {
            b.append("\n");
            b.append(labels[i]);
            for (int j = 0; j < values.length; j++) {
                b.append("\t");
                b.append(plugin.format(values[j][i], 3));
            }
        }
        return b.toString();
    }
    
    
    protected Component createSpacePanel(Molecule[] mols) throws PluginException {
        if (mols == null || mols.length == 0) {
            return null;
        }
        // Each missing prerequisite class clears displayInMarvinSpace and returns an error pane in
        // place of the panel, so the next getResultComponent call falls back to a ViewPanel.
        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException cne) {
            displayInMarvinSpace = false;
            return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
        }
        Class MSpacePluginDisplayClass;
        CallbackIface mspd;
        try {
            Class.forName("com.sun.opengl.impl.NativeLibLoader");
            MSpacePluginDisplayClass = null;
            mspd = null;
        } catch (ClassNotFoundException cne) {
            displayInMarvinSpace = false;
            return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
        }
        try {
            MSpacePluginDisplayClass = Class.forName("beldetia.marvin.space.MSpacePluginDisplay");
            // The MarvinSpace display is built by reflection with its (boolean, URL) constructor,
            // passing true and a null URL.
            mspd = (CallbackIface) MSpacePluginDisplayClass.getConstructor(new Class[] {boolean.class, URL.class}).newInstance(new Object[] {Boolean.TRUE, null});
        } catch (Throwable t) {
            displayInMarvinSpace = false;
            return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
        }
        
        // The display receives title, molecules, the per-atom values collected by store, precision
        // and palette before the property texts and the dialog request.
        mspd.callback("setTitle", title);
        mspd.callback("setMolecules", mols);
        mspd.callback("setResultValues", resultValues);
        mspd.callback("setPrecision", new Integer(plugin.getDoublePrecision()));
        mspd.callback("setPalette", "Red to Blue");
        
        String[] propertyTexts = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            propertyTexts[i] = getPropertyText(mols[i]);
        }
        mspd.callback("setPropertyTexts", propertyTexts);
        // The parameter panel component is passed to getMSpaceDialog, and the returned dialog is
        // the result component.
        return (Component)mspd.callback("getMSpaceDialog", getParameterPanel().getComponent());
    }
}

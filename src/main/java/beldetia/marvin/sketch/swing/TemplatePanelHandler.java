/*
 * Shows molecule templates as grids of buttons, with one Swing panel per template group, and hands
 * those panels to a template frame that is loaded separately. When a group finishes loading,
 * templateLoadingFinished builds one button per molecule and detaches the group's old buttons.
 * Then, on the Swing event thread, it lays the new buttons out in a fresh panel and stores that
 * panel under the group index. The frame is driven only through string-keyed callbacks. Selecting
 * an unloaded group in the frame starts a load and sets updateOnNextLoad, so the finished load
 * pushes its panel back to the frame.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Template handler whose groups live in panels rather than in the toolbar, since appearInToolbar
 * returns false.
 */
public class TemplatePanelHandler extends TemplateSetHandler {
    /**
     * Requested size of every template button.
     */
    static final Dimension REQ_SIZE = new Dimension(60, 60);
    /**
     * Box that non-linear template drawings are scaled to fit.
     */
    static final Dimension PAINT_SIZE = new Dimension(48, 48);
    /**
     * Smaller box used to scale single atoms whose symbol has at most three characters.
     */
    static final Dimension ATOM_PAINT_SIZE = new Dimension(20, 20);

    /**
     * Panels indexed by group number. Slots for groups not yet loaded hold null, so the size can
     * exceed the number of panels actually built.
     */
    private Vector templatePanelCards = new Vector(256);
    private CallbackIface templateFrame;
    /**
     * The value -1 means the alias scale has not been computed yet; getDefaultAtomAliasScale fills
     * it in once.
     */
    private double defaultAtomAliasScale = -1;

    static Insets inset = new Insets(3, 3, 3, 3);
    /**
     * Shared constraints object where only gridx and gridy change per button. GridBagLayout copies
     * the constraints on each add, so reusing the object does not tie buttons together.
     */
    static GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              inset, 0, 0);
/*-----------------------------------------------------------------------*/

    public TemplatePanelHandler(SketchPanel skpan) {
        super(skpan);
    }

    protected boolean appearInToolbar() {
        return false;
    }

/*-----------------------------------------------------------------------*/

    JPanel getTemplatePanel(int i) {
        // An index past the end returns null rather than throwing, just like an empty slot.
        if (i >= templatePanelCards.size()) {
            return null;
        }
        return (JPanel)templatePanelCards.get(i);
    }

    void setTemplatePanel(int group, JPanel panel) {
        // Vector.set throws for an index at or beyond the size, so addNewGroup must have grown the
        // vector first.
        templatePanelCards.set(group, panel);
    }

    private void addNewGroup(int idx) {
        int s = templatePanelCards.size();
        // Pads with null up to and including idx; an idx already inside the vector adds nothing.
        // Example: with size 2 and idx 4, slots 2, 3 and 4 are added.
        for (int i = s; i < idx + 1; i++) {
            templatePanelCards.add(null);
        }
    }

/*-----------------------------------------------------------------------*/

    public boolean isLoaded(int group) {
        // True only when the slot exists and holds a built panel.
        return templatePanelCards.size() > group && templatePanelCards.get(group) != null;
    }

/*-----------------------------------------------------------------------*/

    boolean templateChanged(Container p) {
        for (int i = 0; i < templatePanelCards.size(); i++) {
            // Uses identity comparison, so it is true only if p is one of the stored panel
            // objects.
            if (p == templatePanelCards.get(i)) {
                return true;
            }
        }
        return false;
    }

/*-----------------------------------------------------------------------*/

    TemplateButton[] getMoleculeSet(int group, Container p) {
        TemplateButton[] btns = new TemplateButton[p.getComponentCount()];
        for (int i = 0; i < btns.length; i++) {
            // Every child of p is expected to be a TemplateButton; any other component makes the
            // cast fail.
            btns[i] = (TemplateButton)p.getComponent(i);
        }
        return btns;
    }

/*-----------------------------------------------------------------------*/

    void removeTemplate(TemplateButton btn) {
        // Assumes the button's group already has a panel.
        JPanel panel = getTemplatePanel(btn.getGroup());
        panel.remove(btn);
    }

/*-----------------------------------------------------------------------*/

    void updateTemplateGroup(final int group, final TemplateButton[] newbtns,
                             final Vector sketchButtons) {
        // Deferred to the Swing event thread because it rebuilds live components.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JPanel panel = getTemplatePanel(group);
                if (panel == null) {
                    // The vector is grown first so that setTemplatePanel can store the new panel
                    // at this index.
                    addNewGroup(group);
                    panel = new JPanel();
                    setTemplatePanel(group, panel);
                }
                panel.removeAll();
                TemplateButton[] btns = new TemplateButton[newbtns.length];
                for (int i = 0; i < newbtns.length; i++) {
                    // Builds fresh buttons for this group from each given button's molecule,
                    // editable flag and font.
                    btns[i] = createTemplateButton(newbtns[i].getMol(),
                                                       newbtns[i].isEditable(),
                                                       group,
                                                       newbtns[i].getFont());
                    sketchButtons.add(btns[i]);
                }
                layoutTemplateButtons(btns, panel, sketchButtons);
            }
        });
    }

/*-----------------------------------------------------------------------*/

    private static int calcBestColumns(int n) {
        // Fewer than four buttons go in a single row. Otherwise the result is the ceiling of the
        // square root, capped at four: 5 gives floor(sqrt 5) = 2, which is not exact, so 3; 9
        // gives exactly 3; 20 gives 5, capped to 4.
        if (n < 4) {
            return n;
        }
        int m = (int)Math.sqrt(n);
        m = (m * m == n) ? m : m + 1;
        return (m > 4) ? 4 : m;
    }

/*-----------------------------------------------------------------------*/

    void templateLoadingFinished(Molecule[] mols, int group, Font btfont, Vector sketchButtons) {
        if (mols == null) {
            return;
        }
        // Editability is decided per group by the sketch panel's template handler.
        boolean editable = sketchPanel.getTemplateHandler().isEditableTemplateSet(group);
        final TemplateButton[] btns = createTemplateButtons(mols, editable, group, btfont);
        // The group's slot is made to exist now, before the deferred code stores the panel in it.
        addNewGroup(group);
        // Old buttons are detached on the calling thread, but the old panel stays in its slot
        // until the deferred code replaces it.
        clearTemplatePanel(group, sketchButtons);
        final Vector sketchBtns = sketchButtons;
        final JPanel newpan = new JPanel();
        // show template images for preview
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                layoutTemplateButtons(btns, newpan, sketchBtns);
                setTemplatePanel(group, newpan);
                // The flag set by updateOnNextLoad is consumed by the first load to finish, which
                // then sends its panel to the template frame and shows it.
                if(updateOnNextLoad) {
                    updateOnNextLoad = false;
                    updateTemplateFrame(group, getTemplatePanel(group));
                }
            }
        });
    }

/*-----------------------------------------------------------------------*/

    private void clearTemplatePanel(int group, Vector sketchButtons) {
        JPanel pan = getTemplatePanel(group);
        if (pan != null) {
            // Walks from the end, removing the sketch panel's mouse listener from each button and
            // dropping the button from sketchButtons; the buttons themselves stay in the panel.
            for (int i = pan.getComponentCount() - 1; i >= 0; i--) {
                Component c = pan.getComponent(i);
                c.removeMouseListener(sketchPanel);
                sketchButtons.removeElement(c);
            }
        }
    }

/*-----------------------------------------------------------------------*/

    private void layoutTemplateButtons(TemplateButton[] btns, JPanel panel,
                                       Vector sketchButtons) {
        int maxcols = calcBestColumns(btns.length);
        // Example: 5 buttons in 3 columns gives ceil(5/3.0) = 2 rows. With no buttons the column
        // count is 0, 0.0/0 is NaN, and the int cast gives 0 rows, so nothing is added.
        int rows = (int)Math.ceil((1.0 * btns.length / maxcols));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        initLayout(gbl, maxcols, rows);
        int j;
        for (int i = 0, k = 0; i < rows; i++) {
            gbc.gridy = i;
            // Fills each row left to right. The loop over k stops at btns.length, so the last row
            // may be only partly filled.
            for (j = 0; j < maxcols && k != btns.length; k++, j++) {
                gbc.gridx = j;
                panel.add(btns[k], gbc);
                // Skips buttons that are already registered, such as those updateTemplateGroup
                // added before calling here.
                if (!sketchButtons.contains(btns[k])) {
                    sketchButtons.addElement(btns[k]);
                }
            }
        }
        panel.revalidate();
        panel.repaint();
    }

/*-----------------------------------------------------------------------*/

    private void initLayout(GridBagLayout layout, int col, int row) {
        // Every row and column gets a zero minimum size and a weight of 1.0, so spare space is
        // shared evenly among the cells.
        layout.columnWidths = new int[col];
        layout.rowHeights = new int[row];
        layout.columnWeights = new double[col];
        layout.rowWeights = new double[row];
        for (int i = 0; i < col; i++) {
            layout.columnWidths[i] = 0;
            layout.columnWeights[i] = 1.0;
        }
        for (int i = 0; i < row; i++) {
            layout.rowHeights[i] = 0;
            layout.rowWeights[i] = 1.0;
        }
    }

/*-----------------------------------------------------------------------*/

    private void updateTemplateFrame(int group, JPanel card) {
        // Does nothing until a template frame exists.
        if (templateFrame != null) {
            Object[] args = new Object[2];
            args[0] = new Integer(group);
            args[1] = card;
            // Hands the group index and its panel to the frame, then asks the frame to show
            // itself.
            templateFrame.callback("updateGroup", args);
            templateFrame.callback("show", null);
        }
    }

/*-----------------------------------------------------------------------*/

    void showTemplateFrame() {
        // The frame is created lazily on first use.
        if (templateFrame == null) {
            createTemplateFrame();
        }
        templateFrame.callback("update", null);
    }

/*-----------------------------------------------------------------------*/

    void createTemplateFrame() {
        // Loaded dynamically by name; a null result means the frame stays absent.
        templateFrame = (CallbackIface)MarvinModule.load("sketch.swing.TemplateFrame", sketchPanel);
        if (templateFrame == null) {
            return;
        }
        templateFrame.callback("create", sketchPanel);
        final TemplateHandler handler = sketchPanel.getTemplateHandler();
        // Registers every template set with the frame, each paired with an empty placeholder
        // panel.
        for (int i = 0; i < handler.getTemplateSetCount(); i++) {
            Object[] args = new Object[3];
            args[0] = new Integer(i);
            args[1] = handler.getTemplateSet(i);
            JPanel card = new JPanel();
            args[2] = card;
            templateFrame.callback("setGroup", args);
        }
        JComponent comp = (JComponent)templateFrame.callback("getPropertyComponent", null);
        if (comp != null) {
            comp.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only groupSelected events are handled, and their new value is parsed as the
                    // group index.
                    if (!evt.getPropertyName().equals("groupSelected")) {
                        return;
                    }
                    int i = Integer.parseInt(evt.getNewValue().toString());
                    JPanel panel = getTemplatePanel(i);
                    // For an unloaded group, starts its loader and sets updateOnNextLoad so that
                    // templateLoadingFinished later sends the built panel to the frame.
                    if (panel == null) {
                        sketchPanel.startLoader(handler.getTemplateSet(i).getPath(), null,
                            handler.getLoaderIndex(i), false);
                        updateOnNextLoad();
                    }
                    else {
                        updateTemplateFrame(i, panel);
                    }
                }
            });
        }
    }

/*-----------------------------------------------------------------------*/

    void showTemplateFrame(int group) {
        if (templateFrame == null) {
            createTemplateFrame();
        }
        updateTemplateFrame(group, getTemplatePanel(group));
    }

/*-----------------------------------------------------------------------*/

    boolean isVisibleGroup(int group) {
        // Requires the frame to exist already; the callback's result is unboxed as a Boolean.
        return ((Boolean)templateFrame.callback("isVisibleGroup", new Integer(group))).booleanValue();
    }

/*-----------------------------------------------------------------------*/

    void hideTemplateFrame() {
        if (templateFrame != null) {
            templateFrame.callback("hide", null);
        }
    }

/*-----------------------------------------------------------------------*/

    boolean isTemplateFrameVisible() {
        // Having no frame yet counts as not visible.
        if (templateFrame == null) {
            return false;
        }
        // Asks the frame for its window and reports that window's visibility.
        Window w = (Window)templateFrame.callback("getWindow", null);
        return w.isVisible();
    }

/*-----------------------------------------------------------------------*/

    protected TemplateButton[] createTemplateButtons(Molecule[] mols, boolean editable, int group, Font btfont) {
        // Creates one button per molecule, in the same order.
        TemplateButton[] btns = new TemplateButton[mols.length];
        for (int i = 0; i < mols.length; i++) {
            btns[i] = createTemplateButton(mols[i], editable, group, btfont);
        }
        return btns;
    }

/*-----------------------------------------------------------------------*/

    protected TemplateButton createTemplateButton(Molecule mol, boolean editable, int group, Font btfont) {
        // fixMolecule centers the molecule at the origin, in place, before a painter is built for
        // it.
        Molecule m = fixMolecule(mol);
        MolPainter painter = createTemplatePainter(m);
        TemplateButton btn = createTemplateButton(m, painter, editable, group, btfont);
        btn.setReqSize(REQ_SIZE);
        // Linear templates keep the fixed scale set by createTemplatePainter. All others get the
        // largest scale that fits PAINT_SIZE, rounded.
        if (!isLinear(m)) {
            btn.getPainter().setScale(Math.round(painter.maxScale(PAINT_SIZE)));
        }
        // Checked after the linear test, so for a single atom this scale replaces the one set
        // above. Short symbols fit the smaller ATOM_PAINT_SIZE box, while longer labels use the
        // shared alias scale so that they all draw at one size.
        if (m.isAtom()) {
            if (m.getAtom(0).getSymbol().length() <= 3) {
                btn.getPainter().setScale(Math.round(painter.maxScale(ATOM_PAINT_SIZE)));
            }
            else {
                btn.getPainter().setScale(getDefaultAtomAliasScale());
            }
        }
        return btn;
    }


    private double getDefaultAtomAliasScale() {
        // Measures a sample atom carrying an alias label, fitted to PAINT_SIZE, just once. The
        // rounded scale is cached for all later long-label atoms.
        if (defaultAtomAliasScale == -1) {
            MolAtom a = new MolAtom(0);
            a.setAtno(117);
            a.setAliasstr("heterocycle");
            Molecule m = new Molecule(null, a);
            MolPainter painter = createTemplatePainter(m);
            defaultAtomAliasScale =  Math.round(painter.maxScale(PAINT_SIZE));
        }
        return defaultAtomAliasScale;
    }

/*-----------------------------------------------------------------------*/

    void setDownWedgeFlag(int flag) {
        // The superclass keeps the flag for buttons created later; the loop below applies it to
        // buttons already placed in panels.
        super.setDownWedgeFlag(flag);
        // Holds the sketch panel's lock while changing the display options of existing buttons.
        synchronized (sketchPanel.getMolPanelLock()) {
            for (int i = 0; i < templatePanelCards.size(); i++) {
                JPanel panel = getTemplatePanel(i);
                if (panel != null) {
                    for (int j = 0; j < panel.getComponentCount(); j++) {
                        Component c = panel.getComponent(j);
                        if (c instanceof MolButton) {
                            MolButton b = (MolButton)c;
                            // Only MolButton children are updated; other components are skipped.
                            b.setDispopts(downWedge, DAYLIGHT_DOWNWEDGE_FLAG);
                        }
                    }
                }
            }
        }
    }


}

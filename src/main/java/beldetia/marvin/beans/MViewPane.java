package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * MViewPane is a molecule viewer component that displays molecules
 * in a table of cells.
 */
public class MViewPane extends MarvinPane {

    private static final long serialVersionUID = -4430811090653077262L;

    /**
     * Constant: view only mode
     */
    public static final int VIEW_ONLY = 0;
    /**
     * Constant: editable mode
     */
    public static final int EDITABLE = 1;
    /**
     * Constant: sketchable mode
     */
    public static final int SKETCHABLE = 2;

    private TableSupport tableSupport;
    private boolean preferredSizeSet = false;

    static {
        readResources(MViewPane.class, "MViewPane.properties");
    }

    /**
     * Construct an empty MViewPane object.
     */
    public MViewPane() {
        this(null);
    }

    /**
     * Construct an MViewPane object with settings.
     * @param settings 
     */
    public MViewPane(UserSettings settings) {
        super(settings);
        // The view panel is created in sketchable mode and this pane listens to its property
        // changes, so they can be passed on to this pane's listeners.
        init(molPanel = new ViewPanel(null, SKETCHABLE, settings));
        molPanel.addPropertyChangeListener(this);
    }

    /**
     * Add the "Save as..." menu items to the <tt>Container</tt> <tt>menu</tt>
     * object. This object is typically the &quot;File&quot; menu on the 
     * <tt>JMenuBar</tt>.
     * @param menu 
     */
    public void makeSaveAsMenu(Container menu) {
        ((ViewPanel) molPanel).makeSaveAsMenu(menu, false, null);
    }

    /**
     * Add the &quot;Recent Files&quot; menu items to the Container <tt>menu</tt>
     * object. This object is typically the &quot;File&quot; menu on the 
     * <tt>JMenuBar</tt>.
     * @param menu 
     */
    public void makeRecentFileListMenu(Container menu) {
        ((ViewPanel) molPanel).makeRecentFileListMenu(menu);
    }

    /**
     * Add the items of the &quot;Edit&quot; menu to <tt>menu</tt>.
     * @param menu 
     */
    public void makeEditMenu(Container menu) {
        ((ViewPanel) molPanel).makeEditMenu(menu, false, null);
    }

    /**
     * Add the items of the &quot;View&quot; menu to <tt>menu</tt>.
     * @param menu 
     */
    public void makeViewMenu(Container menu) {
        ViewPanel v = (ViewPanel) molPanel;
        JMenu submenu;
        menu.add(submenu = molPanel.createTransformMenu(true));
        molPanel.addTransformViewMenuItems(submenu, true, null);
        v.addAnimationMenu(menu, false, -1, null);
        menu.add(new JSeparator());
        molPanel.addViewSubmenus(menu, false);

        submenu = new JMenu("Rescale Cells");
        submenu.setMnemonic('R');
        JMenuItem mi;
        submenu.add(mi = new JMenuItem("Separately"));
        mi.setActionCommand("scaleCellsSeparately");
        mi.setMnemonic('S');
        mi.addActionListener(myActionListener);
        submenu.add(mi = new JMenuItem("Uniformly"));
        mi.setActionCommand("scaleCellsUniformly");
        mi.setMnemonic('U');
        mi.addActionListener(myActionListener);
        menu.add(submenu);

        menu.add(new JSeparator());
        v.addOpenMSpaceMenuItem(menu);
    }

    /**
     * Creates and returns the &quot;Tools&quot; menu.
     * @return "Tools" menu
     */
    public JMenu makeToolsMenu() {
        return molPanel.addToolsMenu(null, null);
    }

    /**
     * Add the items of the &quot;Help&quot; menu to <tt>menu</tt>.
     * @param menu
     */
    public void makeHelpMenu(Container menu) {
        molPanel.makeHelpMenu(menu, false, null);
    }

    /**
     * Gets the table support, creating it on first use.
     * @return the table support
     */
    public TableSupport getTableSupport() {
        // The table support is created on first request and reused afterwards.
        if (tableSupport == null) {
            tableSupport = TableSupportCreator.create((ViewPanel) molPanel);
        }
        return tableSupport;
    }

    /**
     * The property name is ignored, so the listener is registered for every property.
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
    }
    private ActionListener myActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
            String cmd = ev.getActionCommand();
            if (cmd != null) {
                if (cmd.equals("scaleCellsSeparately")) {
                    MViewPane.this.scaleCellsSeparately();
                } else if (cmd.equals("scaleCellsUniformly")) {
                    // Uniform rescaling is deferred by a single 20 ms timer so the menu action
                    // returns and the menu can close before the progress dialog and the worker
                    // thread start.
                    Timer t = new Timer(20, new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            MViewPane.this.scaleCellsUniformly();
                        }
                    });
                    t.setRepeats(false);
                    t.start();
                }
            }
        }
    };

    /**
     * A tab scale of -1 with automatic scaling off lets each cell scale to fit on its own.
     */
    private void scaleCellsSeparately() {
        ViewPanel v = (ViewPanel) molPanel;
        v.beginHourglass();
        v.setAutoTabScale(false);
        v.setTabScale(-1);
        v.endHourglass();
    }

    /**
     * The best scale can take long for many cells, so it is computed on a separate thread with a
     * progress dialog. The hourglass is ended through invokeLater in a finally block, so it is
     * cleared on the event thread even if the computation throws.
     */
    private void scaleCellsUniformly() {
        final ViewPanel v = (ViewPanel) molPanel;
        final MProgressMonitor pmon = new MDialogProgressMonitor(v, "Calculating best scale");
        v.beginHourglass();
        Thread t = new Thread() {
            public void run() {
                try {
                    double scale = v.getBestTabScale(pmon);
                    v.setAutoTabScale(true);
                    v.setTabScale(scale);
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            v.endHourglass();
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Get the background color of the ID box for a given cell.
     * @param index - the zero based index of the desired cell.
     * @return Color - the ID background color for the cell index
     */
    public Color getRecordIDBackground(int index) {
        // A stored value of 0 means no color has been set and is reported as null, so a fully
        // transparent black cannot be told apart from unset.
        int rgba = getDocStorage().getIDBackgroundRGBA(index);
        return rgba != 0 ? new Color(rgba, true) : null;
    }

    /**
     * Set the background color of the ID box for a specific cell.
     * 
     * @param index
     * @param bgColor
     */
    public void setRecordIDBackground(int index, Color bgColor) {
        ViewPanel v = (ViewPanel) molPanel;
        v.getViewHandler().setRecordIDBackground(index, bgColor);
    }

    /**
     * Get the foreground color of the ID box for a given cell.
     * @param index - the zero based index of the desired cell.
     * @return Color - the ID foreground color for the cell index
     */
    public Color getRecordIDForeground(int index) {
        int rgba = getDocStorage().getIDForegroundRGBA(index);
        return rgba != 0 ? new Color(rgba, true) : null;
    }

    /**
     * Set the foreground color of the ID box for a specific cell.
     * @param index
     * @param fgColor
     */
    public void setRecordIDForeground(int index, Color fgColor) {
        ViewPanel v = (ViewPanel) molPanel;
        v.getViewHandler().setRecordIDForeground(index, fgColor);
    }

    // Same as setAtomSetSeq
    public boolean setSetSeq(int a, int b, int c) {
        return setAtomSetSeq(a, b, c);
    }

    /**
     * Gets the cell of the top-left corner in the viewport
     * @return the index of the top-left cell
     */
    public int getTopLeftIndex() {
        return ((ViewPanel) molPanel).getViewHandler().getTopLeft();
    }

    /**
     * Sets the cell to be located at the top-left corner in the viewport
     * @param v  
     */
    public void setTopLeftIndex(int v) {
        ((ViewPanel) molPanel).getViewHandler().setTopLeft(v);
    }

    /**
     * Returns the drawing panel of the visible cell with the given index value
     * @param i  
     */
    public JComponent getCanvasComponent(int i) {
        return getVisibleCellComponent(i);
    }

    /**
     * Returns the drawing panel of the visible cell with the given index value
     * @param i  
     */
    public JComponent getVisibleCellComponent(int i) {
        ViewHandler h = ((ViewPanel) molPanel).getViewHandler();
        if (h != null) {
            // The visible index is turned into an absolute index before the canvas is looked up;
            // without a view handler the result is null.
            return h.getCanvas(getAbsoluteCellIndex(i));
        }
        return null;
    }

    /**
     *  getVisibleCellCount returns the number of the visible cells
     */
    public int getVisibleCellCount() {
        ViewHandler h = ((ViewPanel) molPanel).getViewHandler();
        // Only a GridBagView can report visible canvases; any other handler, or none, gives 0.
        if (h != null && h instanceof GridBagView) {
            return ((GridBagView) h).getVisibleCanvasCount();
        }
        return 0;
    }

    /**
     *  Get the visible index of the cell with the given absolute index
     */
    public int getVisibleCellIndex(int absoluteIndex) {
        return ((ViewPanel) molPanel).getVisibleCellIndex(absoluteIndex);
    }

    /**
     *  Get the absolute index of a visible cell.
     *  The absolute index is a global identifier of the cells.
     */
    public int getAbsoluteCellIndex(int visibleIndex) {
        return ((ViewPanel) molPanel).getAbsoluteCellIndex(visibleIndex);
    }

    /**
     *  Get the absolute index of the cell of the given component.
     *  The absolute index is a global identifier of the cells.
     */
    public int getAbsoluteCellIndex(JComponent component) {
        return ((ViewPanel) molPanel).getAbsoluteCellIndex(component);
    }

    /**
     *  getAnimated - get animated cells.
     *  @return String - the animated cells, or null if there is no panel.
     */
    public String getAnimated() {
        if (molPanel == null) {
            return null;
        }
        return ((ViewPanel) molPanel).getAnimated();
    }

    /**
     *  Checks whether or not the given cell is animated.
     *  @param indx the absolute index of the cell.
     *  @exception ArrayIndexOutOfBoundsException
     *  @return boolean - returns true if the indx cell is animated.
     */
    public boolean isAnimated(int indx) throws ArrayIndexOutOfBoundsException {
        if (molPanel != null) {
            return ((ViewPanel) molPanel).isAnimated(indx);
        }
        return false;
    }

    /**
     *  Sets the atom set sequence of an atom in a cell.
     *  @param nRow the index of the cell
     *  @param indx the atom index
     *  @param color the atom set id
     *  @return true on success, false if an error occurred
     */
    public boolean setAtomSetSeq(int nRow, int indx, int color) {
        try {
            ((ViewPanel) molPanel).getViewHandler().setAtomSetSeq(nRow, indx, color);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     *  Switch on all cells for molecule animation
     *  or switches off the animation.
     *  @param f is true when the cells should be animated, false otherwise.
     */
    public void setAnimated(boolean f) {
        setAnimated(f ? "all" : "off");
    }

    /**
     *  Switch on a given cell for molecule animation
     *  or switches off the animation.
     *  @param n - the absolute index of the cell
     *  @param f - is true when the cell should be animated, false otherwise.
     */
    public void setAnimated(int n, boolean f) {
        // The index is checked here against the cell count, so out of range cells fail before any
        // animation string is built.
        if (n < 0 || n >= getCellCount()) {
            throw new ArrayIndexOutOfBoundsException("Invalid cell index:" + n);
        }
        int arg = n;
        // Animation is switched off by passing a negative number: cell n becomes -(n+1), so cell 0
        // maps to -1 and cell 4 to -5. The shift keeps cell 0 distinct from its "on" value.
        if (!f) {
            // negative argument switches the animation off
            arg = (arg + 1) * -1;
        }
        String si = new Integer(arg).toString();
        setAnimated(si);
    }

    private void setAnimated(String args) {
        if (molPanel != null) {
            ((ViewPanel) molPanel).animate(args);
        }
    }

    /**
     *  Get the documents of all cells.
     */
    public MDocument[] getDocuments() {
        return ((ViewPanel) molPanel).getDocuments();
    }

    public MDocStorage getDocStorage() {
        return ((ViewPanel) molPanel).getViewHandler().getStorage();
    }

    /**
     *  Get the contents of a cell.
     *  @param n the absolute index of the cell
     *  @return a molecule object
     */
    public Molecule getM(int n) {
        MDocument doc = ((ViewPanel) molPanel).getDocument(n);
        if (doc == null) {
            return null;
        }
        // The cell's molecule is returned as a clone with GUI contraction turned off, so changes
        // by the caller do not affect the displayed cell. An empty document gives null.
        Molecule m = doc.getPrimaryMolecule();
        if (m != null) {
            m = doc.cloneMainMolecule();
            m.setGUIContracted(false);
        }
        return m;
    }

    /**
     *  Set the contents of a given cell.
     *  @param n the absolute index of the cell
     *  @param mol is a molecule object
     */
    public void setM(int n, Molecule mol) {
        ((ViewPanel) molPanel).setM(n, mol);
    }

    public void setM(int n, Molecule[] mols) {
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                // Each molecule is marked GUI contracted before loading; a null array is passed on
                // unchanged, but a null element would throw here.
                mols[i].setGUIContracted(true);
            }
        }
        ((ViewPanel) molPanel).molLoaded(mols, n);
    }

    /**
     *  Get the contents of a cell in a given string format.
     *  @param n the absolute index of the cell
     *  @param format the string format (i.e. "mol", "mrv", "cml2"...)
     *  @return the molecule in the requested string format
     */
    public String getM(int n, String format) {
        // A security exception during conversion is reported through the panel's error display and
        // yields null. A cell without a molecule throws a NullPointerException instead.
        try {
            return getM(n).toFormat(format);
        } catch (SecurityException sex) {
            molPanel.getErrorDisplay().firewallError(sex, null);
            return null;
        }
    }

    /**
     * Same as <tt>setM(int,String,String)</tt> without options.
     * @param n
     * @param sM is a string in mol or other MDL file format
     */
    public void setM(int n, String sM) {
        setM(n, sM, null);
    }

    /**
     * @param n
     * @param sM is a string in mol or other MDL file format
     * @param parameters import options
     */
    public void setM(int n, String sM, String parameters) {
        // Null, empty or single space input is replaced by a molfile with no atoms, so the cell is
        // cleared instead of receiving unparsable text.
        if (sM == null || sM.equals("") || sM.equals(" ")) {
            // empty input is replaced by an empty molfile
            sM = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        }
        ((ViewPanel) molPanel).setM(n, sM, parameters);
    }

    /**
     * @param n
     * @param mf - (MDL format) file
     * @param parameters import options
     */
    public void setM(int n, File mf, String parameters) {
        ((ViewPanel) molPanel).setM(n, mf, parameters);
    }

    /**
     * Get the contents of a cell.
     * @param n the absolute index of the cell
     * @return MDocument
     */
    public MDocument getDocument(int n) {
        // This returns the document of the cloned molecule from getM, not the document held by the
        // cell, so edits to it are not shown.
        Molecule m = getM(n);
        MDocument doc = (m != null) ? m.getDocument() : null;
        return doc;
    }

    /**
     * Set the contents of a given cell to the main molecule of the document.
     * @param n - the absolute index of the cell
     * @param doc - MDocument
     */
    public void setDocument(int n, MDocument doc) {
        Molecule m = null;
        if (doc != null) {
            m = (Molecule) doc.getMainMoleculeGraph();
        }
        setM(n, m);
    }

    /**
     *  Get the caption corresponding to the indicated frame.
     *  @see #setL
     */
    public String getL(int n) {
        return ((ViewPanel) molPanel).getL(n);
    }

    /**
     *  Set the caption (ie label) of a cell.
     *  @param n the absolute index of the cell
     *  @param scap the label for the cell
     *  @see #getL
     */
    public void setL(int n, String scap) {
        ((ViewPanel) molPanel).setL(n, scap);
    }

    /**
     *  getC - check if a cell is selected or not.
     *  See {@link #setC}.
     *  @param n the absolute index of the cell
     *  @return <tt>true</tt> if the cell is selected otherwise <tt>false</tt>.
     */
    public boolean getC(int n) {
        return ((ViewPanel) molPanel).getC(n);
    }

    /**
     *  setC - select a cell.
     *  See {@link #getC}.
     *  @param n the absolute index of the cell
     *  @param t true for selection, false to reset
     */
    public void setC(int n, boolean t) {
        ((ViewPanel) molPanel).setC(n, t);
    }

    /**
     *  setActionB sets an action that takes place when the button on a given cell is clicked.
     *  @param n the absolute index of the cell
     */
    public void setActionB(int n, String s) {
        ((ViewPanel) molPanel).setActionB(n, s);
    }

    /**
     *  setActionC sets the action on a cell when the cell is clicked.
     *  See {@link #setActionB}.
     *  @param n the absolute index of the cell
     */
    public void setActionC(int n, String s) {
        ((ViewPanel) molPanel).setActionC(n, s);
    }

    /**
     *  getT - returns a string with the description of a cell. 
     *  This is a molecule description text, for example: an empirical 
     *  formula and the molecular weight.
     *  @param n - the absolute index of the cell.
     *  @return the comment text corresponding to the indicated frame.
     */
    public String getT(int n) {
        return ((ViewPanel) molPanel).getT(n);
    }

    /**
     *  setT sets the comment text of a cell.
     */
    public void setT(int n, String s) {
        ((ViewPanel) molPanel).setT(n, s);
    }

    /**
     *  Get the number of cells.
     *  @return the cell count
     */
    public int getCellCount() {
        return ((ViewPanel) molPanel).getCellCount();
    }

    /**
     *  getNavmode - gets the navigation mode
     *  @return string that identifies the navigation mode
     *  @see #setNavmode
     */
    public String getNavmode() {
        return molPanel.getNavmode();
    }

    /**
     *  setNavmode - set navigation mode
     *  @see #getNavmode
     */
    public void setNavmode(String s) {
        molPanel.setNavmode(s);
    }

    /**
     *  getEditable - get whether or not the panel is editable
     *  @return int_editable
     */
    public int getEditable() {
        return ((ViewPanel) molPanel).getEditable();
    }

    /**
     *  setEditable - set the panel to be editable or not
     */
    public void setEditable(int e) {
        ((ViewPanel) molPanel).setEditable(e);
    }

    /**
     *  Get whether or not visible panes are selectable.
     */
    public boolean isSelectable() {
        return ((ViewPanel) molPanel).isSelectable();
    }

    /**
     *  Set whether or not visible panes are selectable.
     */
    public void setSelectable(boolean v) {
        ((ViewPanel) molPanel).setSelectable(v);
    }

    /**
     *  Get index of the selected cell.
     */
    public int getSelectedIndex() {
        return ((ViewPanel) molPanel).getSelectedCellIndex();
    }

    /**
     *  Ensure that the specified cell is selected.
     */
    public void setSelectedIndex(int i) {
        ((ViewPanel) molPanel).setSelectedCellIndex(i);
    }

    /**
     *  getBorderWidth - gets the width (in pixels) of the (possibly invisible) border surrounding the molecule in the cell.
     */
    public int getBorderWidth() {
        return ((ViewPanel) molPanel).getBorderWidth();
    }

    /**
     *  setBorderWidth - change the width of the border  
     */
    public void setBorderWidth(int w) {
        ((ViewPanel) molPanel).setBorderWidth(w);
    }

    /**
     *  getAnimFPS - get the number of frames per second for molecule movie playback.
     *  @return double_speed
     */
    public double getAnimFPS() {
        return ((ViewPanel) molPanel).getAnimFPS();
    }

    /**
     *  setAnimFPS - set the number of frames per second for molecule movie playback.
     */
    public void setAnimFPS(double r) {
        ((ViewPanel) molPanel).setAnimFPS(r);
    }

    /**
     *  getAnimDelay - get extra delay for when repeating/pausing a movie.
     */
    public double getAnimDelay() {
        return ((ViewPanel) molPanel).getAnimDelay();
    }

    /**
     *  setAnimDelay - set extra delay for when repeating/pausing a movie.
     */
    public void setAnimDelay(double delay) {
        ((ViewPanel) molPanel).setAnimDelay(delay);
    }

    /**
     *  isAnimSync - true if movies should be synchronized
     */
    public boolean isAnimSync() {
        return ((ViewPanel) molPanel).isAnimSync();
    }

    /**
     *  setAnimSync - indicate whether or not all movies run in sync
     */
    public void setAnimSync(boolean sync) {
        ((ViewPanel) molPanel).setAnimSync(sync);
    }

    /**
     *  Get the current (absolute) window scale factor.
     */
    public double getWinScale() {
        return ((ViewPanel) molPanel).getWinScale();
    }

    /**
     *  Set new (absolute) window scale factor.
     */
    public void setWinScale(double scale) {
        ((ViewPanel) molPanel).setWinScale(scale);
    }

    /**
     *  Get the current (absolute) tab scale factor.
     */
    public double getTabScale() {
        return ((ViewPanel) molPanel).getTabScale(false);
    }

    public double getTabScale(int selected) {
        return ((ViewPanel) molPanel).getTabScale(selected);
    }

    /**
     *  Set new (absolute) tab scale factor.
     */
    public void setTabScale(double scale) {
        ((ViewPanel) molPanel).setTabScale(scale);
    }

    /**
     *  Calculates the scale so that all molecules will fit in scale.
     */
    public double getBestTabScale(int mode) {
        return ((ViewPanel) molPanel).getBestTabScale(mode);
    }

    /**
     *  Calculates the scale (without a progress monitor)
     *  so that all molecules will fit in scale.
     */
    public double getBestTabScale() {
        return ((ViewPanel) molPanel).getBestTabScale(null);
    }

    /**
     *  getAutoTabScale - get the automatical scale settings
     */
    public boolean getAutoTabScale() {
        return ((ViewPanel) molPanel).getAutoTabScale();
    }

    /**
     *  setAutoTabScale - set the auto scale flag
     */
    public void setAutoTabScale(boolean a) {
        ((ViewPanel) molPanel).setAutoTabScale(a);
    }

    /**
     *  print - print the view.
     */
    public void print() {
        ((ViewPanel) molPanel).print();
    }

    /**
     *  applyRotationMatrix - Applies the rotation matrix to
     *  all molecules to a specific cell.
     *  The rotation matrix will be an identity matrix.
     *
     *  <br><br>
     *  It is useful when one wants to obtain the molecules
     *  with the same rotation as in MarvinView.
     *
     *  @param i The index of the cell to apply the rotation matrix.
     */
    public void applyRotationMatrix(int i) {
        // The rotation shown in cell i is baked into the molecule coordinates, and the painter
        // transform is then reduced so the picture does not change. A missing painter or an empty
        // molecule array leaves the cell untouched; doc is used before that check, so a cell
        // without a document fails here.
        MolPainter p = ((ViewPanel) molPanel).getPainter(i);
        MDocument doc = ((ViewPanel) molPanel).getDocument(i);
        Molecule[] mols = doc.getAllNonEmptyMolecules();
        if (p != null) {
            if (mols != null) {
                // Only the 3x3 rotation part of the painter transform is copied and the scale is
                // forced to 1, so the molecules are rotated but neither translated nor resized.
                CTransform3D t = new CTransform3D();
                CTransform3D preTransform = p.getRTransform();
                t.setIdentity();
                t.m00 = preTransform.m00;
                t.m01 = preTransform.m01;
                t.m02 = preTransform.m02;
                t.m10 = preTransform.m10;
                t.m11 = preTransform.m11;
                t.m12 = preTransform.m12;
                t.m20 = preTransform.m20;
                t.m21 = preTransform.m21;
                t.m22 = preTransform.m22;
                t.setScale(1);
                for (int j = 0; j < mols.length; ++j) {
                    mols[j].transform(t);
                }
                // Multiplying the painter transform by the inverse rotation cancels what was just
                // applied to the coordinates, leaving the same on-screen view.
                t.invert();
                preTransform.mul(t);
                p.setRTransform(preTransform);
            }
        }
    }

    /**
     *  applyRotationMatrices - Applies the rotation matrices to 
     *  all cells.
     *  The rotation matrices will be identity matrices. 
     *
     *  <br><br>
     *  It is useful when one wants to obtain the molecules 
     *  with the same rotation as in MarvinView.
     *
     */
    public void applyRotationMatrices() {
        int n = getCellCount();
        for (int i = 0; i < n; ++i) {
            applyRotationMatrix(i);
        }
    }

    private int getCurrentIndex() {
        ViewPanel v = (ViewPanel) molPanel;
        int n = v.getCellCount();
        // With a single cell that cell is current even when nothing is selected.
        return (n == 1) ? 0 : v.getSelectedCellIndex();
    }

    /**
     * openSketcher - open sketch window
     */
    public boolean openSketcher(int i) {
        return ((ViewPanel) molPanel).openSketcher(i);
    }

    /**
     * isViewWindowOpened - true if view window is opened
     * @param i
     * @return
     */
    public boolean isViewWindowOpened(int i) {
        return ((ViewPanel) molPanel).getViewHandler().getFrame(i) != null;
    }

    /**
     * isSketchWindowOpened - true if sketch window is opened
     * @param i
     * @return
     */
    public boolean isSketchWindowOpened(int i) {
        return ((ViewPanel) molPanel).isSketchOpened(i);
    }

    /**
     * openWindow - open view window
     * @param i
     * @return
     */
    public boolean openWindow(int i) {
        return ((ViewPanel) molPanel).openViewer(i);
    }

    /**
     * closeWindow - close view window
     * @param i
     */
    public void closeWindow(int i) {
        ((ViewPanel) molPanel).setWinmode(0, i);
    }

    /**
     * closeSketcher - close the sketcher of the cell
     * @param i 
     */
    public void closeSketcher(int i) {
        ((ViewPanel) molPanel).closeSketcher(i);
    }
    /**
     * destroySketcher - destroy the sketcher
     */
    public void destroySketcher() {
        ((ViewPanel) molPanel).destroySketcher();
    }

    /**
     * true if the docs can be opened in external windows (JFrames)
     * @return if enabled
     */
    public boolean isDetachable() {
        ViewPanel v = (ViewPanel) molPanel;
        return v.isDetachable();
    }

    /**
     * Sets whether the docs can be opened in external windows (JFrames)
     * @param b true to enable
     */
    public void setDetachable(boolean b) {
        ViewPanel v = (ViewPanel) molPanel;
        v.setDetachable(b);
    }

    public AbstractButton getVisibleButtonB(int i) {
        return ((ViewPanel) molPanel).getVisibleButtonB(i);
    }

    public AbstractButton getVisibleButtonC(int i) {
        return ((ViewPanel) molPanel).getVisibleButtonC(i);
    }

    public int indexOfButtonC(AbstractButton button) {
        return ((ViewPanel) molPanel).indexOfButtonC(button);
    }

    public int indexOfButtonB(AbstractButton button) {
        return ((ViewPanel) molPanel).indexOfButtonB(button);
    }

    public Font getFieldFont(String key) {
        return ((ViewPanel) molPanel).getFieldFont(key);
    }

    public void setFieldFont(String key, Font f) {
        ((ViewPanel) molPanel).setFieldFont(key, f);
    }

    /**
     * Writes the version tag, parameters, superclass state, then this pane's settings and cells;
     * readExternal depends on exactly this order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);    // version ID for its Externalizable class
        out.writeUTF(getParams());
        super.writeExternal(out);
        out.writeShort(getEditable());
        out.writeInt(getBorderWidth());

        // Boolean settings are packed into one int: 1 selectable, 2 detachable, 4 animation sync,
        // 8 automatic tab scale, 16 an animation string follows. For example, selectable and auto
        // scale give 1 | 8 = 9.
        int flags = 0;
        if (isSelectable()) {
            flags |= 1;
        }
        if (isDetachable()) {
            flags |= 2;
        }
        if (isAnimSync()) {
            flags |= 4;
        }
        if (getAutoTabScale()) {
            flags |= 8;
        }
        String animatedstr = getAnimated();
        if (animatedstr != null) {
            flags |= 16;
        }
        out.writeInt(flags);
        // The animation string is written only when bit 16 is set, because writeUTF cannot take
        // null.
        if ((flags & 16) != 0) {
            out.writeUTF(animatedstr);
        }
        out.writeInt(getSelectedIndex());
        out.writeDouble(getAnimFPS());
        out.writeDouble(getAnimDelay());
        out.writeDouble(getWinScale());
        out.writeDouble(getTabScale());

        // A null document array is written as zero cells, so reading restores an empty view.
        MDocument[] docs = getDocuments();
        if (docs == null) {
            out.writeInt(0);
        } else {
            out.writeInt(docs.length);
            ViewPanel viewPanel = (ViewPanel) molPanel;
            CTransform3D t = new CTransform3D();
            for (int i = 0; i < docs.length; i++) {
                MDocument d = docs[i];
                MMoleculeMovie mmm = d.getMoleculeMovie();
                int n = (mmm != null) ? mmm.getMoleculeCount() : 0;
                // The count always includes the main molecule, so a document without a movie
                // writes 1, and one with a 4 frame movie writes 5.
                n++;    // always save at least one Molecule
                out.writeInt(n);
                writeMol(out, (Molecule) d.getMainMoleculeGraph());
                // the main molecule is counted in n, the rest are movie frames
                for (int j = 0; j < n - 1; j++) {
                    writeMol(out, mmm.getMolecule(j));
                }
                // Sixteen floats of the cell's rotation transform close each cell record and are
                // read back after the cell's document is set.
                viewPanel.getPainter(i).getRTransform(t);
                t.write16floats(out);
            }
        }
    }

    /**
     * Reads the stream written by writeExternal, in the same field order; any change to one side
     * must be mirrored in the other. Version 0 and 1 are accepted, anything newer is rejected
     * before any state is touched.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version > 1) { // accept version 0 for backward compatibility
            throw new IOException("Cannot deserialize MViewPane with future version (" + version + ")");
        }
        setParams(in.readUTF());
        super.readExternal(in);
        setEditable(in.readShort());
        setBorderWidth(in.readInt());

        int flags = in.readInt();
        setSelectable((flags & 1) != 0);
        setDetachable((flags & 2) != 0);
        setAnimSync((flags & 4) != 0);
        setAutoTabScale((flags & 8) != 0);
        if ((flags & 16) != 0) {
            setAnimated(in.readUTF());
        }

        setSelectedIndex(in.readInt());
        setAnimFPS(in.readDouble());
        setAnimDelay(in.readDouble());
        setWinScale(in.readDouble());
        setTabScale(in.readDouble());

        int n = in.readInt();
        CTransform3D t = new CTransform3D();
        ViewPanel viewPanel = (ViewPanel) molPanel;
        for (int i = 0; i < n; i++) {
            int nm = in.readInt();
            Molecule m = readMol(in);
            MDocument doc;
            // A count of 1 means a single molecule with no movie frames, so the document is built
            // from that molecule alone.
            if (nm == 1) {
                doc = new MDocument(m);
            } else {
                // In version 1 the count includes the main molecule already read, so one is
                // subtracted to get the number of movie frames; version 0 counts only the frames.
                // For example, a version 1 record with count 3 holds the main molecule plus 2
                // frames.
                if (version > 0) {
                    nm--;
                }
                Molecule[] mols = new Molecule[nm];
                for (int j = 0; j < nm; j++) {
                    mols[j] = readMol(in);
                }
                doc = new MDocument(mols);
                // Only version 1 stores a separate main molecule; in version 0 the first molecule
                // read is discarded and the document keeps whatever main graph the frame array
                // gives it.
                if (version > 0) {
                    doc.setMainMoleculeGraph(m);
                }
            }
            // The document must be installed before the painter of cell i is fetched, so the
            // painter exists and the rotation read next applies to the new contents.
            setDocument(i, doc);
            t.read16floats(in);
            viewPanel.getPainter(i).setRTransform(t);
        }
    }

    /**
     * Overrides <code>JComponent.setEnabled()</code>.
     * Enables or disables the component together with its menubar.
     * @param test  True enables, false disables the component
     */
    public void setEnabled(boolean test) {
        super.setEnabled(test);
        MolPanel molPanel = this.molPanel;
        JMenuBar menubar = MolPanel.getMarvinMenuBar(this);

        if (menubar != null) {
            menubar.setEnabled(test);
            // Each menu of the Marvin menu bar is enabled or disabled along with the bar; null
            // menu slots are skipped.
            for (int i = 0; i < menubar.getMenuCount(); i++) {
                if (menubar.getMenu(i) != null) {
                    menubar.getMenu(i).setEnabled(test);
                }
            }
        }
    }

    public boolean isDraggable() {
        return ((ViewPanel) molPanel).isDraggable();
    }

    public void setDraggable(boolean enabled) {
        ((ViewPanel) molPanel).setDraggable(enabled);
    }

    public void doPaste() {
        molPanel.doPaste();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel)molPanel;
    }

    public boolean isValenceErrorVisibleInView() {
        return getViewPanel().getUserSettings().isValenceErrorVisibleInView();
    }

    public synchronized void setValenceErrorVisibleInView(boolean v) {
        getViewPanel().setValenceErrorVisibleInView(v);
    }

    @Override
    public void setPreferredSize(Dimension sz) {
        super.setPreferredSize(sz);
        preferredSizeSet = true;
    }

    @Override
    public Dimension getPreferredSize() {
        // The table support default size is used until a size has been set explicitly; after
        // setPreferredSize the normal preferred size always wins. The field is read directly, so
        // no table support is created here.
        TableSupport tblsup = tableSupport;
        Dimension sz;
        if (tblsup != null && !preferredSizeSet) {
            sz = tblsup.getDefaultSize();
        } else {
            sz = super.getPreferredSize();
        }
        return sz;
    }

}

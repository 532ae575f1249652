/*
 * Shows per-atom result values for a set of molecules in a MarvinSpace dialog, configured either
 * through typed setters or through the string-keyed callback. Callers set the molecules,
 * per-molecule value lists, precision, palette name and optional property texts first.
 * getMSpaceDialog then builds a new MSpaceEasy view and places each molecule twice: one copy
 * carries value labels, and the other carries a surface that may be coloured by the same values.
 * The labels and labelColors arrays built in init are shared with LabelColorListener, which
 * recolours labels when the popup's label options change, and with updateLabelColors, which reruns
 * the colouring after a palette switch.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

public class MSpacePluginDisplay implements CallbackIface {
    /**
     * Default dialog title, applied by getMSpaceDialog after the dialog is created.
     */
    String title = "MarvinSpace";

    /**
     * Holds the dialog most recently built by createDialog; each getMSpaceDialog call replaces it.
     */
    JDialog dialog = null;

    /**
     * One entry per molecule, indexed like mols; each entry is an ArrayList of Number values, one
     * per atom label, read by both label creation and surface colouring.
     */
    private ArrayList resultValues;
    private Molecule[] mols;
    private String[] propertyTexts;
    /**
     * Decimal places handed to createAtomLabels when the atom labels are built.
     */
    private int precision = 2;
    /**
     * Built-in palette name; it picks the surface palette id in init and preselects the matching
     * item in the Palette menu.
     */
    private String palette = null;
    /**
     * One surface per molecule, with a null entry where computeSurface returned null;
     * updateLabelColors walks this array.
     */
    private MolecularSurfaceComponent[] surfComponents;
    /**
     * Labels made from propertyTexts, kept apart from the atom labels so that only the white/black
     * choice recolours them.
     */
    private ArrayList molecularLabels;
    /**
     * Atom labels per molecule; row i belongs to molecule i and may be null.
     */
    private beldetia.marvin.space.monitor.Label[][] labels;
    /**
     * RGB triples parallel to labels, filled by colorLabels and read again by the listener
     * whenever the label mode changes.
     */
    private float[][][] labelColors;
    /**
     * A single listener instance whose mode flags also decide whether colorLabels paints a
     * foreground or a background.
     */
    private LabelColorListener lcl = new LabelColorListener();
    /**
     * Rebuilt on each getMSpaceDialog call; the popup listeners and the dialog's dispose override
     * read this field when they run.
     */
    MSpaceEasy mspace;
    /**
     * install and codebase are only passed on to the MSpaceEasy constructor.
     */
    boolean install;
    URL codebase;
    boolean verbose = false;

    /**
     * Leaves verbose false; the data must still be set through the setters before a dialog is
     * requested.
     */
    public MSpacePluginDisplay(boolean install, URL codebase) {
        this.install = install;
        this.codebase = codebase;
    }

    public MSpacePluginDisplay(boolean install,
                               URL codebase,
                               boolean verbose) {
        this.install = install;
        this.codebase = codebase;
        this.verbose = verbose;
    }

    /**
     * Dispatches on the name prefix: names starting with "get" return the matching getter's value,
     * "set" names update a field and return null, and any other name is ignored with null.
     */
    public Object callback(String method, Object arg) {
        if (method.startsWith("get")) {
            return get(method, arg);
        } else if (method.startsWith("set")) {
            set(method, arg);
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Molecule[] getMolecules() {
        return mols;
    }

    public void setMolecules(Molecule[] mols) {
        this.mols = mols;
    }

    public ArrayList getResultValues() {
        return resultValues;
    }

    /**
     * The copy is shallow: the outer list is new, but the per-molecule value lists stay shared
     * with the caller.
     */
    public void setResultValues(ArrayList resultValues) {
        // matrix
        this.resultValues = new ArrayList(resultValues);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getPalette() {
        return palette;
    }

    public void setPalette(String palette) {
        this.palette = palette;
    }

    public String[] getPropertyTexts() {
        return propertyTexts;
    }

    public void setPropertyTexts(String[] texts) {
        this.propertyTexts = texts;
    }

    /**
     * Uses a black background, like the other short overloads.
     */
    public Dialog getMSpaceDialog(Component parent) throws Exception {
        return getMSpaceDialog(parent, Color.black);
    }

    /**
     * A null parent leaves the dialog without an owner.
     */
    public Dialog getMSpaceDialog() throws Exception {
        return getMSpaceDialog(null, Color.black);
    }

    public JDialog getMSpaceDialog(Color bgcolor) throws Exception {
        return getMSpaceDialog(null, bgcolor);
    }

    /**
     * Needs mols and resultValues set beforehand, because both are dereferenced while the scene is
     * built.
     */
    public JDialog getMSpaceDialog(Component parent, Color bgcolor) throws Exception {
        // A fresh view is made on every call, so calling again builds a separate scene.
        mspace = new MSpaceEasy(mols.length, 2, install, verbose, codebase);
        // The dialog must exist before init, since init adds the canvas to its content pane.
        createDialog(parent);
        dialog.setTitle(title);

        init(bgcolor);

        // Packing comes after init, so the dialog takes its size from the 800x600 canvas.
        dialog.pack();
        return dialog;
    }

    /**
     * Chooses the nearest owning window for the new dialog; each variant overrides dispose so the
     * view's components are removed before the window goes away.
     */
    private void createDialog(Component parent) {
        // A Dialog ancestor is checked before a Frame, so a parent inside a dialog that sits in a
        // frame is owned by the dialog.
        Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
        if (d != null) {
            dialog = new JDialog(d) {
                    public void dispose() {
                        mspace.removeAllComponents();
                        super.dispose();
                    }
                };
            return;
        }
        Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
        if (f != null) {
            dialog = new JDialog(f) {
                    public void dispose() {
                        mspace.removeAllComponents();
                        super.dispose();
                    }
                };
        } else {
            // Reached when no ancestor is found, which includes a null parent, because
            // SwingUtilities returns null for a null component.
            dialog = new JDialog() {
                    public void dispose() {
                        mspace.removeAllComponents();
                        super.dispose();
                    }
                };
        }
    }

    /**
     * Builds the scene in order: canvas and base properties first, then both molecule copies with
     * their labels, then surfaces and colours, and finally the popup menu and a refresh.
     */
    private void init(Color bgcolor) throws Exception {
        mspace.addCanvas(dialog.getContentPane());
        mspace.setSize(800, 600);
        mspace.getGraphicScene().setBackgroundColor(bgcolor);

        // These are set before any molecule or label exists; the popup's initial selections
        // (Draw2D checked, Small, White) match these values.
        mspace.setProperty("SynchronousMode", "true");
        mspace.setProperty("Label.Draw2D", "true");
        mspace.setProperty("Label.BackgroundColor", "#ffffff");
        mspace.setProperty("Label.Size", "small");

        // create molecule components and apply labels
        MoleculeComponent[] molComponents =
            new MoleculeComponent[mols.length];
        surfComponents =
            new MolecularSurfaceComponent[mols.length];
        labels = new beldetia.marvin.space.monitor.Label[mols.length][];
        molecularLabels = new ArrayList();
        for (int i=0; i<mols.length; i++) {
            // Molecule i takes cells i*2 and i*2+1; for example, molecule 1 goes to cells 2 and 3,
            // and only the first copy gets value labels.
            MoleculeComponent mc = mspace.addMoleculeTo(mols[i], i*2);
            // This may store null when there are no results for molecule i or no labels could be
            // created. The LabelColorListener loops skip such a molecule.
            labels[i] = createPluginResultLabels(i, mc);
            molComponents[i] = mspace.addMoleculeTo(mols[i], i*2+1);
        }

        // Matches the Hydrogens checkbox, which the popup creates already checked.
        mspace.setProperty("Ligand.Hydrogens", "true");

        // create surfaces, apply colors
        labelColors = new float[molComponents.length][][];
        for (int i=0; i<molComponents.length; i++) {
            // The surface is computed on the second copy, so labels and surface are shown on
            // separate copies of the same molecule.
            MolecularSurfaceComponent msc =
                mspace.computeSurface(molComponents[i]);
            surfComponents[i] = msc;
            // A surface is coloured only when a surface exists and molecule i has a non-empty
            // value list. Otherwise labelColors[i] stays null, and colorLabels in the listener
            // skips that row. resultValues must be set before this point; it is
            // dereferenced here without a null check.
            if (msc != null && resultValues.size() > i &&
                ((ArrayList)resultValues.get(i)).size()>0) {
                // The palette name is turned into a built-in id, and the molecule's values become
                // per-atom properties that drive the surface colour.
                msc.setPalette(ColorPaletteUtil.getBuiltInPaletteId(palette));
                msc.setAtomPropertyList((ArrayList)resultValues.get(i));
                msc.setDrawProperty("Surface.ColorType", "AtomProperty");
                // Label colours come from the surface's own palette, so labels and surface use the
                // same value-to-colour mapping.
                labelColors[i] = colorLabels
                    (labels[i], (ArrayList)resultValues.get(i),
                     msc.getPalette());
            }
        }

        // The popup is built last because its listeners read the label arrays filled above.
        createMSpacePopupMenu();
        mspace.refresh();
    }

    /**
     * Runs after the Palette menu changes Surface.Palette; each qualifying row is recomputed from
     * the palette its surface now reports and repainted through the listener's current mode, using
     * the same guard as init.
     */
    private void updateLabelColors() throws Exception {
        for (int i=0; i<surfComponents.length; i++) {
            MolecularSurfaceComponent msc = surfComponents[i];
            if (msc != null && resultValues.size() > i &&
                ((ArrayList)resultValues.get(i)).size()>0) {
                labelColors[i] = colorLabels
                    (labels[i], (ArrayList)resultValues.get(i),
                     msc.getPalette());
            }
        }
    }

    /**
     * Maps a getter name to its method; an unknown name returns null.
     */
    private Object get(String method, Object arg) {
        if (method.equals("getMSpaceDialog")) {
            try {
                // arg must be a Component or null; any failure is printed and reported as null
                // instead of being thrown.
                return getMSpaceDialog((Component)arg);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (method.equals("getTitle")) {
            return getTitle();
        } else if (method.equals("getMolecules")) {
            return getMolecules();
        } else if (method.equals("getResultValues")) {
            return getResultValues();
        } else if (method.equals("getPrecision")) {
            // Boxed so the int fits the Object return of callback.
            return new Integer(getPrecision());
        } else if (method.equals("getPalette")) {
            return getPalette();
        } else if (method.equals("getPropertyTexts")) {
            return getPropertyTexts();
        } else {
            return null;
        }
    }

    /**
     * Maps a setter name to its method; an unknown name is ignored.
     */
    private void set(String method, Object arg) {
        if (method.equals("setTitle")) {
            setTitle((String)arg);
        } else if (method.equals("setMolecules")) {
            setMolecules((Molecule[])arg);
        } else if (method.equals("setResultValues")) {
            setResultValues((ArrayList)arg);
        } else if (method.equals("setPrecision")) {
            // arg must be an Integer.
            setPrecision(((Integer)arg).intValue());
        } else if (method.equals("setPalette")) {
            setPalette((String)arg);
        } else if (method.equals("setPropertyTexts")) {
            setPropertyTexts((String[])arg);
        }
    }

    /**
     * Builds the value labels for molecule i on component mc, and adds a separate text label when
     * propertyTexts has an entry for i. Returns null when there are no values for i.
     */
    private beldetia.marvin.space.monitor.Label[] createPluginResultLabels
        (int i, MoleculeComponent mc) throws Exception {
        if (resultValues != null && resultValues.size() > i) {
            // This local shadows the labels field; the caller stores the result into row i.
            beldetia.marvin.space.monitor.Label[] labels = mspace.getEventHandler().createAtomLabels
                (mc, (ArrayList)resultValues.get(i), precision);
            if (labels == null) {
                return null;
            }
            // Stops at the first null label, so any labels after a gap keep their default border
            // mode.
            for (int j=0; j<labels.length && labels[j] != null; j++) {
                labels[j].setBorderColorMode(Label.BORDER_MODE_BRIGHTER_FOREGROUND);
            }
            float[] c = new float[] {10, 20};
            // When propertyTexts is not null, it must have an entry for every molecule index
            // reached here.
            if (propertyTexts == null) {
                return labels;
            }
            String text = propertyTexts[i];
            if (text == null) {
                return labels;
            }
            beldetia.marvin.space.monitor.Label label = mspace.getEventHandler().createLabel(text, c);
            // Kept so colorMolecularLabels can switch it between the white and black schemes
            // later.
            molecularLabels.add(label);
            // Fixed black on white, which matches the listener's starting base colour of white.
            label.ignoreDrawProperties(true);
            label.setBorderColorMode(Label.BORDER_MODE_NONE);
            label.setBackgroundColor(Color.white);
            label.setForegroundColor(Color.black);
            return labels;
        }
        return null;
    }

    /**
     * Maps value i of one molecule to label i through the palette, stores each RGB triple and
     * paints it with the listener's current mode.
     */
    private float[][] colorLabels
        (beldetia.marvin.space.monitor.Label[] labels, ArrayList resultValues, Palette palette)
        throws Exception {
        // Every row starts as three zeros and is overwritten only for labels before the first
        // null.
        float[][] labelColors = new float[labels.length][3];
        for (int i=0; i<labels.length && labels[i] != null; i++) {
            // The palette's float components feed the float Color constructor, which accepts each
            // one only in the range 0 to 1.
            float[] c = palette.getColor
                (((Number)resultValues.get(i)).doubleValue());
            labelColors[i] = c;
            // Whether this colour lands on the foreground or the background depends on the
            // listener's invertColors flag at this moment.
            lcl.color(labels[i], new Color(c[0], c[1], c[2]));
        }
        return labelColors;
    }

    /**
     * Builds the right-click menu. Menu groups send property strings to the view, the label colour
     * items go to lcl, and the coordinate-system checkbox calls the event handler directly.
     */
    private void createMSpacePopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        // Heavyweight popups are requested here; each submenu has its own popup, so the same
        // setting is repeated for each one.
        popup.setLightWeightPopupEnabled(false);

        JMenuItem bestFit = new JMenuItem("Best fit");
        // The action command is passed as the callback name, so Best fit calls
        // mspace.callback("resetAll", null).
        bestFit.setActionCommand("resetAll");
        JMenu label = new JMenu("Label");
        label.getPopupMenu().setLightWeightPopupEnabled(false);
        JCheckBoxMenuItem draw2d =
            new JCheckBoxMenuItem("Draw2D");
        draw2d.setActionCommand("Label.Draw2D");
        draw2d.setState(true);
        JRadioButtonMenuItem smallMenuItem =
            new JRadioButtonMenuItem("Small");
        smallMenuItem.setActionCommand("Small");
        smallMenuItem.setSelected(true);
        JRadioButtonMenuItem medMenuItem =
            new JRadioButtonMenuItem("Medium");
        medMenuItem.setActionCommand("Medium");
        JRadioButtonMenuItem largeMenuItem =
            new JRadioButtonMenuItem("Large");
        largeMenuItem.setActionCommand("Large");
        JRadioButtonMenuItem whiteMI =
            new JRadioButtonMenuItem("White");
        whiteMI.setActionCommand("#ffffff");
        whiteMI.setSelected(true);
        JRadioButtonMenuItem blackMI =
            new JRadioButtonMenuItem("Black");
        blackMI.setActionCommand("#000000");
        JRadioButtonMenuItem monoMI =
            new JRadioButtonMenuItem("Monochrome");
        monoMI.setActionCommand("Monochrome");
        JRadioButtonMenuItem colorMI =
            new JRadioButtonMenuItem("Colored Foreground");
        colorMI.setActionCommand("ColoredForeground");
        // Colored Foreground is preselected, matching the listener's starting flags of monochrome
        // false and invertColors false.
        colorMI.setSelected(true);
        JRadioButtonMenuItem color2MI =
            new JRadioButtonMenuItem("Colored Background");
        color2MI.setActionCommand("ColoredBackground");
        JMenu mol = new JMenu("Molecule");
        mol.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem wireMenuItem =
            new JRadioButtonMenuItem("Wire");
        wireMenuItem.setActionCommand("Wire");
        JRadioButtonMenuItem ballMenuItem =
            new JRadioButtonMenuItem("Ball");
        ballMenuItem.setActionCommand("Ball");
        JRadioButtonMenuItem stickMenuItem =
            new JRadioButtonMenuItem("Stick");
        stickMenuItem.setActionCommand("Stick");
        JRadioButtonMenuItem ballAndWireMenuItem =
            new JRadioButtonMenuItem("Ball and wire");
        ballAndWireMenuItem.setActionCommand("BallAndWire");
        JRadioButtonMenuItem ballAndStickMenuItem =
            new JRadioButtonMenuItem("Ball and stick");
        // Preselected as the starting ligand draw type.
        ballAndStickMenuItem.setSelected(true);
        ballAndStickMenuItem.setActionCommand("BallAndStick");
        JRadioButtonMenuItem spacefillMenuItem =
            new JRadioButtonMenuItem("Spacefill");
        spacefillMenuItem.setActionCommand("Spacefill");
        JCheckBoxMenuItem hyd = new JCheckBoxMenuItem("Hydrogens");
        hyd.setActionCommand("Ligand.Hydrogens");
        hyd.setState(true);

        JMenu surface = new JMenu("Surface");
        surface.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem dottedMenuItem =
            new JRadioButtonMenuItem("Dot");
        dottedMenuItem.setActionCommand("Dot");
        JRadioButtonMenuItem meshMenuItem =
            new JRadioButtonMenuItem("Mesh");
        meshMenuItem.setActionCommand("Mesh");
        JRadioButtonMenuItem filledMenuItem =
            new JRadioButtonMenuItem("Solid");
        filledMenuItem.setActionCommand("Solid");
        // Preselected as the starting surface draw type.
        filledMenuItem.setSelected(true);
        JRadioButtonMenuItem transparentMenuItem =
            new JRadioButtonMenuItem("Transparent");
        transparentMenuItem.setActionCommand("Transparent");

        JMenu palettePanel = new JMenu("Palette");
        // Switches the surface palette, refreshes the view and then recolours the labels so they
        // follow the new palette; errors are printed, not thrown.
        ActionListener palal = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mspace.setProperty("Surface.Palette", e.getActionCommand());
                    mspace.refresh();
                    try {
                        updateLabelColors();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        palettePanel.getPopupMenu().setLightWeightPopupEnabled(false);
        String[] palettes = ColorPaletteUtil.getBuiltInPalettes();
        ButtonGroup palbg = new ButtonGroup();
        for (int i=0; i<palettes.length; i++) {
            JRadioButtonMenuItem pali =
                new JRadioButtonMenuItem(palettes[i]);
            // Only an exact name match is preselected; with a null or unknown palette, no item
            // starts selected.
            if (palettes[i].equals(palette)) {
                pali.setSelected(true);
            }
            pali.setActionCommand(palettes[i]);
            palbg.add(pali);
            palettePanel.add(pali);
            pali.addActionListener(palal);
        }

        JMenu background = new JMenu("Background");
        background.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem white = new JRadioButtonMenuItem("White");
        white.setActionCommand("#ffffff");
        // Preselected to match the black background used by the short getMSpaceDialog overloads.
        JRadioButtonMenuItem black =
            new JRadioButtonMenuItem("Black", true);
        black.setActionCommand("#000000");

        // Starts unchecked; its listener passes the new state to showCoordinateSystem.
        JCheckBoxMenuItem cs = new JCheckBoxMenuItem
            ("Coordinate System", false);

        // group rows in groups and make them exclusive
        // molecule	
        ButtonGroup modebg = new ButtonGroup();
        modebg.add(wireMenuItem);
        modebg.add(ballMenuItem);
        modebg.add(stickMenuItem);
        modebg.add(ballAndWireMenuItem);
        modebg.add(ballAndStickMenuItem);
        modebg.add(spacefillMenuItem);	

        ButtonGroup bgbg = new ButtonGroup();
        bgbg.add(white);
        bgbg.add(black);

        ButtonGroup colorbg = new ButtonGroup();
        colorbg.add(monoMI);
        colorbg.add(colorMI);
        colorbg.add(color2MI);

        ButtonGroup lcbg = new ButtonGroup();
        lcbg.add(whiteMI);
        lcbg.add(blackMI);
        ButtonGroup labelsizebg = new ButtonGroup();
        labelsizebg.add(smallMenuItem);
        labelsizebg.add(medMenuItem);
        labelsizebg.add(largeMenuItem);

        // surface
        ButtonGroup surfacebg = new ButtonGroup();
        surfacebg.add(dottedMenuItem);
        surfacebg.add(meshMenuItem);
        surfacebg.add(filledMenuItem);
        surfacebg.add(transparentMenuItem);

        // assemble popup menu
        popup.add(bestFit);
        popup.addSeparator();

        // molecule
        popup.add(mol);
        mol.add(wireMenuItem);
        mol.add(ballMenuItem);
        mol.add(stickMenuItem);
        mol.add(ballAndWireMenuItem);
        mol.add(ballAndStickMenuItem);
        mol.add(spacefillMenuItem);
        mol.add(hyd);

        popup.add(surface);
        surface.add(dottedMenuItem);
        surface.add(meshMenuItem);
        surface.add(filledMenuItem);
        surface.add(transparentMenuItem);

        popup.add(palettePanel);

        popup.add(label);
        label.add(draw2d);
        label.addSeparator();
        label.add(smallMenuItem);
        label.add(medMenuItem);
        label.add(largeMenuItem);
        label.addSeparator();
        label.add(whiteMI);
        label.add(blackMI);
        label.addSeparator();
        label.add(monoMI);
        label.add(colorMI);
        label.add(color2MI);

        popup.add(background);
        background.add(white);
        background.add(black);

        popup.addSeparator();
        // add coordinate system
        popup.add(cs);

        // Passes the action command itself as the callback name.
        ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mspace.callback(e.getActionCommand(), null);
                }
            };
        // Sets the property named by the action command to the checkbox state as text; for
        // example, unchecking Hydrogens sends ("Ligand.Hydrogens", "false").
        ActionListener chbal = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem chb =
                        (JCheckBoxMenuItem)e.getSource();
                    mspace.setProperty(e.getActionCommand(),
                                       ""+chb.getState());
                }
            };

        bestFit.addActionListener(al);
        hyd.addActionListener(chbal);
        draw2d.addActionListener(chbal);

        // Each item sends its own action command as the new value; for example, Mesh sends
        // {"Surface.DrawType", "Mesh"}.
        addActionListener(wireMenuItem, "Ligand.DrawType", mspace);
        addActionListener(ballMenuItem, "Ligand.DrawType", mspace);
        addActionListener(stickMenuItem, "Ligand.DrawType", mspace);
        addActionListener(ballAndWireMenuItem, "Ligand.DrawType", mspace);
        addActionListener(ballAndStickMenuItem, "Ligand.DrawType", mspace);
        addActionListener(spacefillMenuItem, "Ligand.DrawType", mspace);

        addActionListener(smallMenuItem, "Label.Size", mspace);
        addActionListener(medMenuItem, "Label.Size", mspace);
        addActionListener(largeMenuItem, "Label.Size", mspace);

        addActionListener(dottedMenuItem, "Surface.DrawType", mspace);
        addActionListener(meshMenuItem, "Surface.DrawType", mspace);
        addActionListener(filledMenuItem, "Surface.DrawType", mspace);
        addActionListener(transparentMenuItem, "Surface.DrawType", mspace);

        // These share the "#ffffff"/"#000000" commands with the label colour items, but they go to
        // Background.Color and do not reach lcl.
        addActionListener(white, "Background.Color", mspace);
        addActionListener(black, "Background.Color", mspace);

        // The popup is handed to the view through its string callback under "addPopupMenu".
        mspace.callback("addPopupMenu", popup);

        // The label colour and mode items update label objects directly through lcl instead of
        // setting view properties.
        whiteMI.addActionListener(lcl);
        blackMI.addActionListener(lcl);
        monoMI.addActionListener(lcl);
        colorMI.addActionListener(lcl);
        color2MI.addActionListener(lcl);

        cs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JCheckBoxMenuItem jcb =
                        (JCheckBoxMenuItem)evt.getSource();
                    mspace.getEventHandler().showCoordinateSystem
                        (jcb.getState());
                }
            });
    }

    /**
     * Adds a listener to b that sends callback("setProperty", {property, action command}). The
     * parameter shadows the field, and property must be final so the anonymous listener can
     * capture it.
     */
    private void addActionListener
        (AbstractButton b, final String property,
         final CallbackIface mspace) {
        b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mspace.callback
                        ("setProperty", new String[] {property, e.getActionCommand()});
                }
            });
    }

    /**
     * Holds the label colour mode and repaints the shared labels when it changes. baseColorWhite
     * picks white or black as the neutral colour, invertColors puts palette colours on the
     * background instead of the text, and monochrome drops palette colours.
     */
    public class LabelColorListener implements ActionListener {
        private String whiteString = "#ffffff";
        private String blackString = "#000000";
        private boolean baseColorWhite = true;
        private boolean invertColors = false;
        private boolean monochrome = false;
        /**
         * Has the same effect as the direct addActionListener calls in the popup setup.
         */
        public void register(AbstractButton b) {
            b.addActionListener(this);
        }
        /**
         * A mode command sets the flags and repaints the atom labels. A white or black command
         * keeps the current mode, repaints in it and also recolours the property-text labels;
         * other commands do nothing.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("Monochrome")) {
                monochrome = true;
                invertColors = false;
                monochromeLabels();
            } else if (e.getActionCommand().equals("ColoredBackground")) {
                monochrome = false;
                invertColors = true;
                colorLabels();
            } else if (e.getActionCommand().equals("ColoredForeground")) {
                monochrome = false;
                invertColors = false;
                colorLabels();
            } else if (e.getActionCommand().equals(whiteString)) {
                baseColorWhite = true;
                if (monochrome) {
                    monochromeLabels();
                } else {
                    colorLabels();
                }
                colorMolecularLabels();
            } else if (e.getActionCommand().equals(blackString)) {
                baseColorWhite = false;
                if (monochrome) {
                    monochromeLabels();
                } else {
                    colorLabels();
                }
                colorMolecularLabels();
            }
        }
        /**
         * Sets only one side of the label, chosen by invertColors, and leaves the other side as it
         * was.
         */
        public void color(beldetia.marvin.space.monitor.Label label, Color c) {
            if (invertColors) {
                label.setBackgroundColor(c);
            } else {
                label.setForegroundColor(c);
            }
        }
        /**
         * Same as the Color variant; the array must hold at least three components from 0 to 1.
         */
        public void color(beldetia.marvin.space.monitor.Label label, float[] c) {
            if (invertColors) {
                label.setBackgroundColor(new Color(c[0],c[1],c[2]));
            } else {
                label.setForegroundColor(new Color(c[0],c[1],c[2]));
            }
        }
        /**
         * Sends the given value as the view's label foreground when inverted and as its label
         * background otherwise.
         */
        public void setLabelProperty(String property) {
            if (invertColors) {
                mspace.setProperty("Label.ForegroundColor", property);
            } else {
                mspace.setProperty("Label.BackgroundColor", property);
            }
        }
        /**
         * Skips null molecule rows and repaints every atom label in the other rows.
         */
        private void setBackground(Color c) {
            for (int i=0; i<labels.length; i++) {
                if (labels[i] == null) continue;
                for (int j=0; j<labels[i].length; j++) {
                    labels[i][j].setBackgroundColor(c);
                }
            }
        }
        private void setForeground(Color c) {
            for (int i=0; i<labels.length; i++) {
                if (labels[i] == null) continue;
                for (int j=0; j<labels[i].length; j++) {
                    labels[i][j].setForegroundColor(c);
                }
            }
        }
        /**
         * Uses black text on white when the base colour is white, and white text on black
         * otherwise.
         */
        private void monochromeLabels() {
            if (this.baseColorWhite) {
                setBackground(Color.white);
                setForeground(Color.black);
            } else {
                setBackground(Color.black);
                setForeground(Color.white);
            }
        }
        /**
         * Pairs the palette colour with the base colour. For example, with a white base and
         * ColoredBackground, the background gets c and the text turns white; with
         * ColoredForeground, the text gets c and the background stays white.
         */
        private void setColor(beldetia.marvin.space.monitor.Label label, Color c) {
            if (invertColors) {
                label.setBackgroundColor(c);
                if (baseColorWhite) {
                    label.setForegroundColor(Color.white);
                } else {
                    label.setForegroundColor(Color.black);
                }
            } else {
                label.setForegroundColor(c);
                if (baseColorWhite) {
                    label.setBackgroundColor(Color.white);
                } else {
                    label.setBackgroundColor(Color.black);
                }
            }
        }
        /**
         * Molecules without labels or without a labelColors row (surface not coloured) are
         * skipped. A label after a null gap has a zero-length colour entry, which throws here.
         */
        private void colorLabels() {
            for (int i=0; i<labels.length; i++) {
                if (labels[i] == null || labelColors[i] == null) {
                    continue;
                }
                for (int j=0; j<labels[i].length; j++) {
                    // Row j holds the triple that the outer colorLabels computed for label j.
                    float[] col = labelColors[i][j];
                    setColor(labels[i][j],
                             new Color(col[0], col[1], col[2]));
                }
            }
        }
        /**
         * Property-text labels follow only the base colour, never the palette, so the Monochrome
         * and Colored modes leave them unchanged.
         */
        private void colorMolecularLabels() {
            for (int i=0; i<molecularLabels.size(); i++) {
                beldetia.marvin.space.monitor.Label label = (beldetia.marvin.space.monitor.Label)molecularLabels.get(i);
                if (baseColorWhite) {
                    label.setBackgroundColor(Color.white);
                    label.setForegroundColor(Color.black);
                } else {
                    label.setBackgroundColor(Color.black);
                    label.setForegroundColor(Color.white);
                }
            }
        }
    }
}

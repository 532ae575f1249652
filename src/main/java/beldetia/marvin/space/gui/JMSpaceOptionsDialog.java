/*
 * Builds an options dialog with five tabs and keeps an MSpaceOptions object of eight option groups
 * in step with its widgets. The dialog listens to its own widgets, and each event writes the
 * widget's value into the matching group through a setter. That setter raises the option's changed
 * flag only when the value really differs. Ok and Apply call the event handler's setOptions and
 * then snapshot every value and flag into appliedOptions by reflection; Cancel copies that
 * snapshot back and rebuilds every tab from it. Each getter lowers its flag, so checking a flag
 * and then reading the value reports a change once.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog itself is the property, action and change listener for nearly all of its widgets, so
 * each handler method finds the widget by comparing the event source by identity against the
 * widget fields in one long if-else chain. The widget fields are assigned only while the tabs are
 * built, so they always refer to the widgets of the latest build; a rebuild replaces every one of
 * them, and the old widgets then no longer match any branch.
 */
public class JMSpaceOptionsDialog extends MSpaceDialog implements PropertyChangeListener,
    ActionListener, ChangeListener {

    /**
     * Holds the five tabs. Cancel empties it with removeAll and refills it through
     * createTabbedPane, so it has to stay the same object that the constructor placed inside the
     * content pane.
     */
    JTabbedPane tabbedPane = new JTabbedPane();

    private final GraphicScene graphicScene;
    /**
     * initOptions is called with the live options in the constructor, and setOptions is called on
     * Ok and Apply; the dialog never passes appliedOptions to it.
     */
    private final MSpaceEventHandler eventHandler;

    /**
     * Live options that the widgets edit. Neither this object nor its eight group objects are ever
     * replaced, because copyOptions writes field values into existing groups, so the aliases below
     * and any reference passed to the event handler keep seeing the current values.
     */
    private MSpaceOptions options = new MSpaceOptions();

    /**
     * Aliases of the groups inside options, fixed at construction. Field initializers run in
     * declaration order, so options already exists when these are read, and the aliases stay valid
     * only because no code assigns new group objects into options.
     */
    private MoleculeOptions ligandOptions = options.ligandOptions;
    private MoleculeOptions proteinOptions = options.proteinOptions;
    private MoleculeOptions waterOptions = options.waterOptions;
    private MoleculeOptions ionOptions = options.ionOptions;
    private ColorOptions colorOptions = options.colorOptions;
    private ControlOptions controlOptions = options.controlOptions;
    private SurfaceOptions surfaceOptions = options.surfaceOptions;
    private SecondaryStructureOptions secondaryOptions = options.secondaryOptions;
    /**
     * The options as last applied; Cancel copies them back.
     */
    private MSpaceOptions appliedOptions = new MSpaceOptions();

    /**
     * Exactly 34 slots, one per residue label built by the colour tab: 11 three-letter labels in
     * each of the first two rows and 12 short labels in the third, 11 + 11 + 12 = 34. Adding a
     * label without growing the array makes the next build throw ArrayIndexOutOfBoundsException.
     */
    private JLabel[] residueLabels = new JLabel[34];
    /**
     * Next free slot in residueLabels, advanced by getResidueLabel and getAminoLabel. After one
     * build of the colour tab it stands at 34, so it must go back to 0 before the tab is built
     * again, as the Cancel handler does.
     */
    private int labelIndex = 0;

    // Visualizer settings
    JFormattedTextField  brtextField;
    /**
     * Ligand column of the visualizer grid: each text field's committed value is written into
     * ligandOptions by propertyChange and each check box's state by actionPerformed.
     */
    JFormattedTextField  bortextField;
    JFormattedTextField  srtextField;
    JFormattedTextField  lwtextField;
    JFormattedTextField  bdtextField;
    JFormattedTextField  bwtextField;
    JCheckBox dbo;
    JCheckBox scs;
    JCheckBox vdwBalls;

    /**
     * Protein column of the visualizer grid, bound to proteinOptions in the same way as the ligand
     * column.
     */
    JFormattedTextField  pbrtextField;
    JFormattedTextField  pbortextField;
    JFormattedTextField  psrtextField;
    JFormattedTextField  plwtextField;
    JFormattedTextField  pbdtextField;
    JFormattedTextField  pbwtextField;
    JCheckBox pdbo;
    JCheckBox pscs;
    JCheckBox pvdwBalls;

    /**
     * Water column of the visualizer grid, bound to waterOptions in the same way as the ligand
     * column.
     */
    JFormattedTextField  wbrtextField;
    JFormattedTextField  wbortextField;
    JFormattedTextField  wsrtextField;
    JFormattedTextField  wlwtextField;
    JFormattedTextField  wbdtextField;
    JFormattedTextField  wbwtextField;
    JCheckBox wdbo;
    JCheckBox wscs;
    JCheckBox wvdwBalls;

    /**
     * The ion column edits only ball radius and line width; its other cells are disabled n/a
     * placeholders that no listener reads.
     */
    JFormattedTextField  ibrtextField;
    JFormattedTextField  ilwtextField;

    // Color settings
    JButton ligandColor;
    /**
     * Constant-colour buttons show their colour as a swatch icon from getColorIcon, which is
     * redrawn after each accepted pick.
     */
    JButton proteinColor;
    JButton waterColor;
    JButton ionColor;
    JButton surfaceColor;

    /**
     * Secondary-structure colour buttons, handled exactly like the molecule colour buttons above.
     */
    JButton helixColor;
    JButton sheetColor;
    JButton turnColor;
    JButton coilColor;

    /**
     * Element buttons show their colour as the text colour set with setForeground rather than as
     * an icon. All six element colours share one changed flag in ColorOptions, while the unknown
     * and selected colours each have their own.
     */
    JButton cColor;
    JButton hColor;
    JButton oColor;
    JButton nColor;
    JButton pColor;
    JButton sColor;
    JButton selColor;
    JButton uColor;
    /**
     * Toggle button that opens the background colour chooser; it is dispatched through
     * actionPerformed just like the plain colour buttons.
     */
    JToggleButton bgcolor;

    /**
     * Grouped radio pair choosing between the default and the SETOR residue palettes; a click
     * writes the choice to colorOptions and recolours the residue labels at once.
     */
    JRadioButton defaultResidues;
    JRadioButton setorResidues;

    // Control Options
    JComboBox    rotation;
    /**
     * Button choosers of the custom control style. Rotation and zoom store the selected index
     * directly, which lines up with the button constants 0, 1 and 2, while popup and translate map
     * their indices to constants explicitly.
     */
    JComboBox    zoom;
    JComboBox    popup;
    JComboBox    translate;
    JComboBox    controls;
    JRadioButton defaultStyle;
    JRadioButton customStyle;
    JCheckBox    invertZoom;
    JCheckBox    drawSphere;
    JCheckBox    weakeningRotation;

    /**
     * Written to controlOptions on each click; like the other control check boxes it starts from
     * the stored option value.
     */
    JCheckBox    antialiasDisable;

    /**
     * Background switches that live on the colour tab but are written into colorOptions.
     */
    JCheckBox    transparentBackground;
    JCheckBox    smoothBackground;

    /**
     * Both are put into one ButtonGroup in createSurfacePanel, so only one of them is checked at a
     * time even though they are check boxes.
     */
    JCheckBox    autoResolution;
    JCheckBox    manResolution;
    JCheckBox    simplification;
    /**
     * Surface and demo rotation fields; propertyChange reads each as a Number and narrows it to
     * the option's type.
     */
    JFormattedTextField probeRadius;
    JFormattedTextField gridStep;
    JFormattedTextField rotationAngle;
    /**
     * Secondary-structure spinners report through stateChanged; their models bound each value to
     * 0.1..5.0 in steps of 0.1.
     */
    JSpinner     helixWidth;
    JSpinner     helixDepth;
    JSpinner     helixShift;
    JSpinner     helixArrowWidth;
    JSpinner     sheetWidth;
    JSpinner     sheetDepth;
    JSpinner     sheetArrowWidth;
    JSpinner     coilWidth;
    JSpinner     coilDepth;
    JCheckBox    helixArrow;
    JCheckBox    sheetArrow;
    JCheckBox    coilUniform;
    JButton      resetButton;
    /**
     * Thread count spinner, kept by its model to whole numbers from 3 to 10.
     */
    JSpinner     threads;

    /**
     * Size hints shared by the tab builders; createSurfacePanel shadows textFieldSize with a
     * smaller local size of 40 by 20.
     */
    Dimension spinnerMaxSize = new Dimension(100, 23);
    Dimension labelSize = new Dimension(80, 23);
    Dimension textFieldSize = new Dimension(50, 23);

    /**
     * Order matters here: initOptions runs on the live options before anything reads them, the
     * snapshot is taken next so Cancel has a baseline, and only then are the tabs built, because
     * every builder reads its starting values from the option groups.
     */
    public JMSpaceOptionsDialog(GraphicScene graphicScene, MSpaceEventHandler eventHandler) {
        super(graphicScene, "MarvinSpace Options", false);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        this.graphicScene = graphicScene;
        this.eventHandler = eventHandler;

        eventHandler.initOptions(options);
        // Baseline for Cancel before any edit: the values and changed flags exactly as they stand
        // after initOptions.
        copyOptions(options, appliedOptions);

        createTabbedPane();
        // The tabbed pane sits in a horizontal box with 7-pixel struts on either side, followed
        // below by a 7-pixel gap, the button row and another 7-pixel gap.
        JPanel tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new BoxLayout(tabbedPanel, BoxLayout.X_AXIS));
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        tabbedPanel.add(tabbedPane);
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        getContentPane().add(tabbedPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));

        getContentPane().add(createButtonPane());
        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));

        // pack sizes the dialog from the preferred sizes of the tabs and buttons as they were just
        // built.
        pack();

    }

    /**
     * Returns the live options object, not the applied snapshot, so a caller sees each edit as
     * soon as a widget event has written it, before Ok or Apply is pressed.
     */
    public MSpaceOptions getOptions() {
        return options;
    }

    /**
     * Builds the Ok, Cancel and Apply row. Ok and Apply run the same two steps, setOptions and
     * then the snapshot, and Ok also hides the dialog. The snapshot comes after setOptions so that
     * it records the options as they stand once the handler has been called.
     */
    protected JPanel createButtonPane() {
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel puts back the options as last applied and rebuilds the tabs from them, so
                // the edits made since are neither shown nor sent on the next Ok or Apply.
                copyOptions(appliedOptions, options);
                // removeAll drops the old widgets, and labelIndex has to return to 0 before
                // createTabbedPane refills residueLabels; the rebuild makes every widget show the
                // restored values instead of the discarded edits.
                tabbedPane.removeAll();
                labelIndex = 0;
                createTabbedPane();
                // The dialog is only hidden, not disposed, so a later setVisible shows the rebuilt
                // tabs.
                setVisible(false);
            }
        });

        JButton setButton = new JButton("Ok");
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The handler is called while the dialog is still visible, then the applied
                // snapshot is refreshed, and only then is the dialog hidden.
                eventHandler.setOptions();
                copyOptions(options, appliedOptions);
                setVisible(false);
            }
        });
        // The command string matters little to the listener above; what makes Enter trigger Ok is
        // that this button becomes the root pane's default button below.
        setButton.setActionCommand("Ok");

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Apply is Ok without hiding, so the dialog stays open for further edits after the
                // snapshot is refreshed.
                eventHandler.setOptions();
                copyOptions(options, appliedOptions);
            }
        });


        // Pressing Enter anywhere in the dialog fires the Ok handler.
        getRootPane().setDefaultButton(setButton);

        // Glue at both ends centres the three buttons, with 20-pixel struts between them.
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(setButton);
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(applyButton);
        buttonPane.add(Box.createHorizontalGlue());
        return buttonPane;
    }

    /**
     * Copies every value and changed flag of each option group into the groups of to, which stay
     * the objects that the aliases above and the event handler hold.
     */
    private static void copyOptions(MSpaceOptions from, MSpaceOptions to) {
        // Walks every option group and copies each instance field of the group from one side to
        // the other, so the values and changed flags of to become those of from.
        try {
            // getFields returns only the public fields of MSpaceOptions, which are the eight
            // groups; any other public field added there would be walked as a group as well, so
            // MSpaceOptions must keep only option groups public.
            for (Field group : MSpaceOptions.class.getFields()) {
                for (Field f : group.getType().getDeclaredFields()) {
                    // Static fields are skipped, which leaves out the button and style constants
                    // of ControlOptions, and synthetic fields are skipped, which leaves out the
                    // hidden reference every inner-class instance keeps to its enclosing dialog
                    // and which is no option state.
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        // The option fields are private, so reflection needs setAccessible before
                        // it can read and write them. The copy is shallow, so both sides then
                        // share the same Color objects, which cannot change because Color is
                        // immutable.
                        f.setAccessible(true);
                        // Reads the group object on each side and moves one field value, the
                        // changed flags included, so after Cancel each flag is as it was at the
                        // last snapshot. Example: a ligand ball radius of 0.5 in from and 0.8 in
                        // to leaves 0.5 in the same ligand group object of to.
                        f.set(group.get(to), f.get(group.get(from)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // If access is still refused, the failure surfaces as an unchecked
            // IllegalStateException carrying the original exception as its cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the five tabs in a fixed order. Each builder reads current option values and
     * reassigns the widget fields, so calling this again after copyOptions shows the restored
     * state. Callers must empty tabbedPane and reset labelIndex first, or tabs appear twice and
     * residueLabels overflows.
     */
    protected void createTabbedPane() {

        JComponent vPanel = createVisualizerPanel();
        tabbedPane.addTab("Visualizers", vPanel);

        JComponent surfacePanel = createSurfacePanel();
        tabbedPane.addTab("Surface", surfacePanel);

        JComponent secondaryPanel = createSecondaryPanel();
        tabbedPane.addTab("Secondary Structure", secondaryPanel);

        JComponent colorPanel = createColorPanel();
        tabbedPane.addTab("Colors", colorPanel);

        JComponent controlPanel = createControlPanel();
        tabbedPane.addTab("Controls", controlPanel);

    }


    /**
     * Registered for every property of each bound text field, not only its value, so it also runs
     * for other bound properties the field reports. Each run rereads the field's committed value,
     * and the setters ignore equal values, so those extra runs leave the options and their flags
     * unchanged.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Events with a null old or new value are dropped. Each field's first value is set before
        // the listener is attached, so value events after that have a Number on both sides.
        if (e.getOldValue() == null || e.getNewValue() == null) {
            return;
        }

        Object source = e.getSource();
        // Visualizer settings
        if (source == brtextField) {
            // getValue returns the last committed value, a Number because each field starts with a
            // Double. Text that fails to parse is not committed, so the option keeps its earlier
            // value until valid text is entered.
            ligandOptions.setBallRadius(((Number) brtextField.getValue()).doubleValue());
        } else if (source == bortextField) {
            ligandOptions.setBondRadius(((Number) bortextField.getValue()).doubleValue());
        } else if(source == srtextField) {
            ligandOptions.setStickRadius(((Number) srtextField.getValue()).doubleValue());
        } else if (source == lwtextField) {
            ligandOptions.setLineWidth(((Number) lwtextField.getValue()).doubleValue());
        } else if (source == bdtextField) {
            // Bond distance and width are ints held in a field that shows a Double, so intValue
            // truncates toward zero: typing 12.7 stores 12, and typing -0.5 stores 0.
            ligandOptions.setBondDistance(((Number) bdtextField.getValue()).intValue());
        } else if (source == bwtextField) {
            ligandOptions.setBondWidth(((Number) bwtextField.getValue()).intValue());

        } else if (source == pbrtextField) {
            proteinOptions.setBallRadius(((Number) pbrtextField.getValue()).doubleValue());
        } else if (source == pbortextField) {
            proteinOptions.setBondRadius(((Number) pbortextField.getValue()).doubleValue());
        } else if(source == psrtextField) {
            proteinOptions.setStickRadius(((Number) psrtextField.getValue()).doubleValue());
        } else if (source == plwtextField) {
            proteinOptions.setLineWidth(((Number) plwtextField.getValue()).doubleValue());
        } else if (source == pbdtextField) {
            proteinOptions.setBondDistance(((Number) pbdtextField.getValue()).intValue());
        } else if (source == pbwtextField) {
            proteinOptions.setBondWidth(((Number) pbwtextField.getValue()).intValue());

        } else if (source == wbrtextField) {
            waterOptions.setBallRadius(((Number) wbrtextField.getValue()).doubleValue());
        } else if (source == wbortextField) {
            waterOptions.setBondRadius(((Number) wbortextField.getValue()).doubleValue());
        } else if(source == wsrtextField) {
            waterOptions.setStickRadius(((Number) wsrtextField.getValue()).doubleValue());
        } else if (source == wlwtextField) {
            waterOptions.setLineWidth(((Number) wlwtextField.getValue()).doubleValue());
        } else if (source == wbdtextField) {
            waterOptions.setBondDistance(((Number) wbdtextField.getValue()).intValue());
        } else if (source == wbwtextField) {
            waterOptions.setBondWidth(((Number) wbwtextField.getValue()).intValue());

        } else if (source == ibrtextField) {
            // Only two ion options are editable; the other ion cells carry no listener and never
            // reach this method.
            ionOptions.setBallRadius(((Number) ibrtextField.getValue()).doubleValue());
        } else if (source == ilwtextField) {
            ionOptions.setLineWidth(((Number) ilwtextField.getValue()).doubleValue());

        } // General
        else if (source == probeRadius) {
            // Probe radius is a double option, so the committed number passes through unchanged.
            surfaceOptions.setProbeRadius(((Number) probeRadius.getValue()).doubleValue());
        } else if (source == gridStep) {
            // Grid size is a float option, so the double in the field is narrowed; 0.3 becomes
            // 0.3f before the setter compares it with the stored value.
            surfaceOptions.setGridSize(((Number) gridStep.getValue()).floatValue());
        } else if (source == rotationAngle) {
            // The demo rotation angle is a float as well and is narrowed in the same way.
            controlOptions.setRotationAngle(((Number) rotationAngle.getValue()).floatValue());
        }
    }

    /**
     * Handles check boxes, colour buttons, radio buttons, combo boxes and the Reset All button.
     * Check box branches copy isSelected into their option, colour branches open a modal chooser
     * seeded with the current colour and keep a non-null pick, and control branches turn combo
     * indices into button constants.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Visualizer settings
        if (source == scs) {
            ligandOptions.setSmoothSticks(scs.isSelected());
        } else if (source == vdwBalls) {
            ligandOptions.setScaledBalls(vdwBalls.isSelected());
        } else if (source == dbo) {
            ligandOptions.setDisplayBondOrder(dbo.isSelected());

        } else if (source == pscs) {
            proteinOptions.setSmoothSticks(pscs.isSelected());
        } else if (source == pvdwBalls) {
            proteinOptions.setScaledBalls(pvdwBalls.isSelected());
        } else if (source == pdbo) {
            proteinOptions.setDisplayBondOrder(pdbo.isSelected());

        } else if (source == wscs) {
            waterOptions.setSmoothSticks(wscs.isSelected());
        } else if (source == wvdwBalls) {
            waterOptions.setScaledBalls(wvdwBalls.isSelected());
        } else if (source == wdbo) {
            waterOptions.setDisplayBondOrder(wdbo.isSelected());

        } // Color settings
        else if (source == bgcolor) {
            // JColorChooser.showDialog blocks until the chooser closes and returns null when it is
            // cancelled, so a cancelled pick leaves both the option and the button icon untouched.
            // The seed colour is read through the getter, which lowers that colour's changed flag.
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Background Color",
                                                      colorOptions.getBackgroudColor());
            // setVisible(true) follows every chooser so that this dialog is shown again once the
            // chooser has closed.
            setVisible(true);
            if (newColor != null) {
                colorOptions.setBackgroundColor(newColor);
                // The swatch icon is redrawn from the new colour, while the setter has already
                // ignored a pick equal to the old colour without raising the flag.
                bgcolor.setIcon(getColorIcon(newColor));
            }
        } else if (source == ligandColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Ligand Color",
                                                      colorOptions.getLigandColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setLigandColor(newColor);
                ligandColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == proteinColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Protein Color",
                                                      colorOptions.getProteinColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setProteinColor(newColor);
                proteinColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == waterColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Water Color",
                                                      colorOptions.getWaterColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setWaterColor(newColor);
                waterColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == ionColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Ion Color",
                                                      colorOptions.getIonColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setIonColor(newColor);
                ionColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == surfaceColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Surface Color",
                                                      colorOptions.getSurfaceColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setSurfaceColor(newColor);
                surfaceColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == helixColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Helix Color",
                                                      colorOptions.getHelixColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setHelixColor(newColor);
                helixColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == sheetColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Sheet Color",
                                                      colorOptions.getSheetColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setSheetColor(newColor);
                sheetColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == turnColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Turn Color",
                                                      colorOptions.getTurnColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setTurnColor(newColor);
                turnColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == coilColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Coil Color",
                                                      colorOptions.getCoilColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setCoilColor(newColor);
                coilColor.setIcon(getColorIcon(newColor));
            }
        } else if (source == resetButton) {
            // Each spinner's model value is replaced; every value that differs fires stateChanged,
            // which writes it into secondaryOptions and refreshes the tooltip, so the spinner
            // options follow through that listener rather than being set here. Example: a helix
            // width of 2.0 goes back to 1.2, and setHelixWidth receives 1.2f.
            helixWidth.setValue(new Double(1.2));
            helixDepth.setValue(new Double(0.3));
            helixShift.setValue(new Double(2.5));
            helixArrowWidth.setValue(new Double(3.8));
            helixArrow.setSelected(true);
            sheetWidth.setValue(new Double(1.2));
            sheetDepth.setValue(new Double(0.4));
            sheetArrowWidth.setValue(new Double(3.8));
            sheetArrow.setSelected(true);
            coilWidth.setValue(new Double(0.3));
            coilDepth.setValue(new Double(0.3));
            coilUniform.setSelected(true);
            // Threads goes back to 6, the same value the thread spinner's model starts with.
            threads.setValue(new Integer(6));
        } else if (source == hColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getHColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setHColor(newColor);
                // Element buttons show their colour as text colour, so setForeground takes the
                // place of the icon update used by the constant-colour buttons.
                hColor.setForeground(newColor);
            }
        } else if (source == cColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getCColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setCColor(newColor);
                cColor.setForeground(newColor);
            }
        } else if (source == nColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getNColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setNColor(newColor);
                nColor.setForeground(newColor);
            }
        } else if (source == oColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getOColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setOColor(newColor);
                oColor.setForeground(newColor);
            }
        } else if (source == sColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getSColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setSColor(newColor);
                sColor.setForeground(newColor);
            }
        } else if (source == pColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getPColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setPColor(newColor);
                pColor.setForeground(newColor);
            }
        } else if (source == uColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getUnknownColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setUnknownColor(newColor);
                uColor.setForeground(newColor);
            }
        } else if (source == selColor) {
            Color newColor = JColorChooser.showDialog(graphicScene,
                                                      "Choose Color",
                                                      colorOptions.getSelectedColor());
            setVisible(true);
            if (newColor != null) {
                colorOptions.setSelectedColor(newColor);
                selColor.setForeground(newColor);
            }
        } else if (source == defaultResidues) {
            // Switching the residue palette first updates the option and then recolours all 34
            // labels from the radio state, which the ButtonGroup has already updated by the time
            // this event arrives.
            colorOptions.setDefaultResidueColors(true);
            setLabelColors();
        } else if (source == setorResidues) {
            colorOptions.setDefaultResidueColors(false);
            setLabelColors();
        } // Control settings
        else if (source == customStyle) {
            setCustomStyleEnabled(true);
        } else if (source == defaultStyle) {
            // Default style greys out the four combo boxes and writes the default buttons,
            // rotation 0, zoom 1, popup 2 and translation 2; the combo boxes are not reselected
            // here.
            setCustomStyleEnabled(false);
            controlOptions.setRotationControl(ControlOptions.DEFAULT_ROTATION);
            controlOptions.setZoomControl(ControlOptions.DEFAULT_ZOOM);
            controlOptions.setPopupControl(ControlOptions.DEFAULT_POPUP);
            controlOptions.setTranslationControl(ControlOptions.DEFAULT_TRANSLATION);
        } else if (source == rotation) {
            // The combo index is stored as it is; indices 0, 1 and 2 equal LEFT_BUTTON,
            // MIDDLE_BUTTON and RIGHT_BUTTON, so no mapping is needed.
            controlOptions.setRotationControl(rotation.getSelectedIndex());
        } else if (source == zoom) {
            controlOptions.setZoomControl(zoom.getSelectedIndex());
        } else if (source == popup) {
            // Index 0 maps to the right button and the second entry to the double left button.
            if (popup.getSelectedIndex() == 0) {
                // Index 0 is the only choice that stores RIGHT_BUTTON; any other index, including
                // -1, stores DOUBLE_LEFT_BUTTON.
                controlOptions.setPopupControl(ControlOptions.RIGHT_BUTTON);
            } else {
                controlOptions.setPopupControl(ControlOptions.DOUBLE_LEFT_BUTTON);
            }
        } else if (source == translate) {
            // Three separate tests instead of an else chain, but at most one can match a given
            // index, and an index of -1 stores nothing.
            if (translate.getSelectedIndex() == 0) {
                controlOptions.setTranslationControl(ControlOptions.LEFT_BUTTON);
            }
            if (translate.getSelectedIndex() == 1) {
                controlOptions.setTranslationControl(ControlOptions.MIDDLE_BUTTON);
            }
            if (translate.getSelectedIndex() == 2) {
                controlOptions.setTranslationControl(ControlOptions.RIGHT_BUTTON);
            }
        } else if (source == invertZoom) {
            controlOptions.setInvertZoom(invertZoom.isSelected());
        } else if (source == drawSphere) {
            controlOptions.setDrawSphere(drawSphere.isSelected());
        } else if (source == weakeningRotation) {
            controlOptions.setWeakeningRotation(weakeningRotation.isSelected());
        } else if (source == antialiasDisable) {
            controlOptions.setAntialiasDisable(antialiasDisable.isSelected());
        } else if (source == transparentBackground) {
            colorOptions.setBackgroundTransparency(transparentBackground.isSelected());
        } else if (source == smoothBackground) {
            colorOptions.setSmoothBackground(smoothBackground.isSelected());
        } else if (source == simplification) {
            surfaceOptions.setSimplificationEnabled(simplification.isSelected());
        } else if (source == autoResolution) {
            // The grid step field is disabled while automatic resolution is on; the manual branch
            // below enables it again.
            surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
            if (autoResolution.isSelected()) {
                gridStep.setEnabled(false);
            }
        } else if (source == manResolution) {
            // The manual box passes the automatic box's state; both share a ButtonGroup, so
            // checking manual has already unchecked automatic and false is stored.
            surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
            if (manResolution.isSelected()) {
                gridStep.setEnabled(true);
            }
        } else if (source == helixArrow) {
            // Arrow and uniform switches of the secondary structure are written on click like the
            // other check boxes.
            secondaryOptions.setHelixArrow(helixArrow.isSelected());
        } else if (source == sheetArrow) {
            secondaryOptions.setSheetArrow(sheetArrow.isSelected());
        } else if (source == coilUniform) {
            secondaryOptions.setCoilUniform(coilUniform.isSelected());
        }

    }

    /**
     * Called by each spinner on every model change, including those caused by Reset All. Values
     * arrive as Doubles from the 0.1-step models and are narrowed to float; the tooltip then shows
     * the float held by the options, so 1.2 read as 1.2f shows 1.2.
     */
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if (source == helixWidth) {
            // The tooltip reads the private field directly instead of calling the getter, so the
            // helix width flag the setter just raised stays raised.
            secondaryOptions.setHelixWidth(((Number) helixWidth.getValue()).floatValue());
            helixWidth.setToolTipText("" + secondaryOptions.helixWidth);
        } else if (source == helixDepth) {
            secondaryOptions.setHelixDepth(((Number) helixDepth.getValue()).floatValue());
            helixDepth.setToolTipText("" + secondaryOptions.helixDepth);
        } else if (source == helixShift) {
            secondaryOptions.setHelixShift(((Number) helixShift.getValue()).floatValue());
            helixShift.setToolTipText("" + secondaryOptions.helixShift);
        } else if (source == helixArrowWidth) {
            secondaryOptions.setHelixArrowWidth(((Number) helixArrowWidth.getValue()).floatValue());
            helixArrowWidth.setToolTipText("" + secondaryOptions.helixArrowWidth);
        } else if (source == sheetWidth) {
            secondaryOptions.setSheetWidth(((Number) sheetWidth.getValue()).floatValue());
            sheetWidth.setToolTipText("" + secondaryOptions.sheetWidth);
        } else if (source == sheetDepth) {
            secondaryOptions.setSheetDepth(((Number) sheetDepth.getValue()).floatValue());
            sheetDepth.setToolTipText("" + secondaryOptions.sheetDepth);
        } else if (source == sheetArrowWidth) {
            secondaryOptions.setSheetArrowWidth(((Number) sheetArrowWidth.getValue()).floatValue());
            sheetArrowWidth.setToolTipText("" + secondaryOptions.sheetArrowWidth);
        } else if (source == coilWidth) {
            secondaryOptions.setCoilWidth(((Number) coilWidth.getValue()).floatValue());
            coilWidth.setToolTipText("" + secondaryOptions.coilWidth);
        } else if (source == coilDepth) {
            secondaryOptions.setCoilDepth(((Number) coilDepth.getValue()).floatValue());
            coilDepth.setToolTipText("" + secondaryOptions.coilDepth);
        } else if (source == threads) {
            // Threads get no tooltip; the model lets only whole numbers from 3 to 10 through, so
            // intValue loses nothing.
            secondaryOptions.setThreads(((Number) threads.getValue()).intValue());
        }
    }

    /**
     * Creates an editable field that reports to propertyChange. The value is set before the
     * listener is added, so construction raises no option change; int options such as bond
     * distance reach here widened to double, so 50 becomes the Double 50.0.
     */
    protected JFormattedTextField createTextField(double v, GridBagLayout gbl, GridBagConstraints c) {
        JFormattedTextField tf = new JFormattedTextField();
        tf.setValue(new Double(v));
        tf.setHorizontalAlignment(JFormattedTextField.RIGHT);
        tf.setPreferredSize(textFieldSize);
        tf.addPropertyChangeListener(this);
        // GridBagLayout.setConstraints stores a copy of c, so the caller can change c for the next
        // cell without moving this one; the caller still has to add the field to a panel.
        gbl.setConstraints(tf, c);
        return tf;
    }

    /**
     * Disabled placeholder reading n/a for cells that have no ion option. It has no listener and
     * its value is a String, so propertyChange never casts it to Number.
     */
    protected JFormattedTextField createTextField(GridBagLayout gbl, GridBagConstraints c) {
        JFormattedTextField tf = new JFormattedTextField();
        tf.setHorizontalAlignment(JFormattedTextField.RIGHT);
        tf.setValue("n/a");
        tf.setPreferredSize(textFieldSize);
        tf.setEnabled(false);
        gbl.setConstraints(tf, c);
        return tf;
    }

    /**
     * Registers a copy of the current constraints for the label; the caller adds it to the panel.
     */
    protected JLabel createLabel(String l, GridBagLayout gbl, GridBagConstraints c) {
        JLabel label = new JLabel(l);
        gbl.setConstraints(label, c);
        return label;
    }

    /**
     * Check box that reports to actionPerformed, starting from b; the setting of b fires no action
     * event, so construction changes no option.
     */
    protected JCheckBox createCheckBox(boolean b, GridBagLayout gbl, GridBagConstraints c) {
        JCheckBox jcb = new JCheckBox("", b);
        jcb.addActionListener(this);
        gbl.setConstraints(jcb, c);
        return jcb;
    }

    /**
     * Disabled, unchecked placeholder for ion rows, with no listener.
     */
    protected JCheckBox createCheckBox(GridBagLayout gbl, GridBagConstraints c) {
        JCheckBox jcb = new JCheckBox("");
        jcb.setEnabled(false);
        gbl.setConstraints(jcb, c);
        return jcb;
    }


    //// Visualizer Panel ///////////////////////////////////////////////////

    protected JComponent createVisualizerPanel() {
        JComponent vPanel = new JPanel(false);
        vPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        vPanel.setLayout(gbl);
        // Every cell gets 2 pixels of padding above and below and 3 on each side.
        c.insets = new Insets(2, 3, 2, 3);

        //// Headers

        c.gridwidth = 2;
        // A blank two-column cell above the row captions keeps the four headers over the four
        // value columns.
        vPanel.add(createLabel(" ", gbl, c));
        c.gridwidth = 1;
        // Headers are right-aligned to sit over the right-aligned numbers; WEST is restored
        // afterwards for the row captions.
        c.anchor = GridBagConstraints.EAST;
        vPanel.add(createLabel("Ligand",  gbl, c));
        vPanel.add(createLabel("Protein", gbl, c));
        vPanel.add(createLabel("Water",   gbl, c));
        c.gridwidth = GridBagConstraints.REMAINDER;
        vPanel.add(createLabel("Ion",     gbl, c));
        c.anchor = GridBagConstraints.WEST;

        //// Ball radius

        c.gridwidth = 2;
        vPanel.add(createLabel("Ball radius", gbl, c));
        c.gridwidth = 1;
        brtextField = createTextField(ligandOptions.ballRadius, gbl, c);
        vPanel.add(brtextField);
        pbrtextField = createTextField(proteinOptions.ballRadius, gbl, c);
        vPanel.add(pbrtextField);
        wbrtextField = createTextField(waterOptions.ballRadius, gbl, c);
        vPanel.add(wbrtextField);
        c.gridwidth = GridBagConstraints.REMAINDER;
        ibrtextField = createTextField(ionOptions.ballRadius, gbl, c);
        vPanel.add(ibrtextField);

        //// Bond radius

        c.gridwidth = 2;
        vPanel.add(createLabel("Ball&Stick mode: bond radius", gbl, c));
        c.gridwidth = 1;
        bortextField  = createTextField(ligandOptions.bondRadius, gbl, c);
        pbortextField = createTextField(proteinOptions.bondRadius, gbl, c);
        wbortextField = createTextField(waterOptions.bondRadius, gbl, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Ion has no bond radius, so a disabled n/a cell fills that column. In this row the fields
        // are created first and added afterwards, which gives the same order as adding each at
        // once because every field carries its own copied constraints.
        JFormattedTextField ibortextField = createTextField(gbl, c);
        vPanel.add(bortextField);
        vPanel.add(pbortextField);
        vPanel.add(wbortextField);
        vPanel.add(ibortextField);

        //// Stick radius

        c.gridwidth = 2;
        vPanel.add(createLabel("Stick mode: bond radius", gbl, c));
        c.gridwidth = 1;
        srtextField  = createTextField(ligandOptions.stickRadius, gbl, c);
        psrtextField = createTextField(proteinOptions.stickRadius, gbl, c);
        wsrtextField = createTextField(waterOptions.stickRadius, gbl, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JFormattedTextField isrtextField = createTextField(gbl, c);
        vPanel.add(srtextField);
        vPanel.add(psrtextField);
        vPanel.add(wsrtextField);
        vPanel.add(isrtextField);

        //// Line width

        c.gridwidth = 2;
        vPanel.add(createLabel("Line width", gbl, c));
        c.gridwidth = 1;
        lwtextField  = createTextField(ligandOptions.lineWidth, gbl, c);
        plwtextField = createTextField(proteinOptions.lineWidth, gbl, c);
        wlwtextField = createTextField(waterOptions.lineWidth, gbl, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        ilwtextField = createTextField(ionOptions.lineWidth, gbl, c);
        vPanel.add(lwtextField);
        vPanel.add(plwtextField);
        vPanel.add(wlwtextField);
        vPanel.add(ilwtextField);

        //// Double bond distance

        c.gridwidth = 2;
        vPanel.add(createLabel("Double bond distance (%)", gbl, c));
        c.gridwidth = 1;
        // Bond distance and width are ints widened to double for the field; propertyChange
        // truncates them back with intValue.
        bdtextField  = createTextField(ligandOptions.bondDistance, gbl, c);
        pbdtextField = createTextField(proteinOptions.bondDistance, gbl, c);
        wbdtextField = createTextField(waterOptions.bondDistance, gbl, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JFormattedTextField ibdtextField = createTextField(gbl, c);
        vPanel.add(bdtextField);
        vPanel.add(pbdtextField);
        vPanel.add(wbdtextField);
        vPanel.add(ibdtextField);

        //// Double bond width

        c.gridwidth = 2;
        vPanel.add(createLabel("Double bond width (%)", gbl, c));
        c.gridwidth = 1;
        bwtextField  = createTextField(ligandOptions.bondWidth, gbl, c);
        pbwtextField = createTextField(proteinOptions.bondWidth, gbl, c);
        wbwtextField = createTextField(waterOptions.bondWidth, gbl, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JFormattedTextField ibwtextField = createTextField(gbl, c);
        vPanel.add(bwtextField);
        vPanel.add(pbwtextField);
        vPanel.add(wbwtextField);
        vPanel.add(ibwtextField);

        //// Display bond order

        c.gridwidth = 2;
        vPanel.add(createLabel("Display bond order", gbl, c));
        // Check boxes are anchored EAST so they line up under the right-aligned numbers; each
        // following row switches back to WEST for its caption.
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        dbo  = createCheckBox(ligandOptions.displayBondOrder, gbl, c);
        vPanel.add(dbo);
        pdbo = createCheckBox(proteinOptions.displayBondOrder, gbl, c);
        vPanel.add(pdbo);
        wdbo = createCheckBox(waterOptions.displayBondOrder, gbl, c);
        vPanel.add(wdbo);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JCheckBox idbo = createCheckBox(gbl, c);
        vPanel.add(idbo);

        //// Scaled balls

        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        vPanel.add(createLabel("VdW scaled balls", gbl, c));
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        vdwBalls  = createCheckBox(ligandOptions.scaledBalls, gbl, c);
        vPanel.add(vdwBalls);
        pvdwBalls = createCheckBox(proteinOptions.scaledBalls, gbl, c);
        vPanel.add(pvdwBalls);
        wvdwBalls = createCheckBox(waterOptions.scaledBalls, gbl, c);
        vPanel.add(wvdwBalls);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JCheckBox pvdiBalls = createCheckBox(gbl, c);
        vPanel.add(pvdiBalls);

        //// Smooth sticks

        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        vPanel.add(createLabel("Smooth colored sticks", gbl, c));
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        scs  = createCheckBox(ligandOptions.smoothSticks, gbl, c);
        vPanel.add(scs);
        pscs = createCheckBox(proteinOptions.smoothSticks, gbl, c);
        vPanel.add(pscs);
        wscs = createCheckBox(waterOptions.smoothSticks, gbl, c);
        vPanel.add(wscs);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JCheckBox iscs = createCheckBox(gbl, c);
        vPanel.add(iscs);

        return vPanel;
    }


    //// Color Panel ////////////////////////////////////////////////////////////

    protected JComponent createColorPanel() {
        // Builds the colour tab from four titled groups on a GridBag: constant colours on the left
        // spanning two rows, background and element colours stacked on the right, and residue
        // colours across the full width below. Starting colours are read through the ColorOptions
        // getters, and each of those lowers its changed flag as it reads.
        JComponent colorPanel = new JPanel(false);
        colorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        colorPanel.setLayout(gbl);
        c.insets = new Insets(0, 0, 0, 0);
        // BOTH makes every group fill its grid cell so that the titled borders line up with each
        // other.
        c.fill = GridBagConstraints.BOTH;


        // Background color

        JPanel backgroundColor = new JPanel();
        backgroundColor.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Background"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        backgroundColor.setLayout(new BoxLayout(backgroundColor, BoxLayout.Y_AXIS));
        JLabel bglabel = new JLabel("Color");
        // The background toggle shows a swatch icon and opens the chooser through actionPerformed
        // like the plain colour buttons.
        bgcolor = new JToggleButton(getColorIcon(colorOptions.getBackgroudColor()));
        bgcolor.addActionListener(this);
        JPanel bg = new JPanel();
        bg.setLayout(new BoxLayout(bg, BoxLayout.X_AXIS));
        bg.setAlignmentY(Component.TOP_ALIGNMENT);
        bg.add(bglabel);
        bg.add(Box.createHorizontalGlue());
        bg.add(bgcolor);


        // Transparent and Smooth are independent check boxes, not a group; each is written to
        // colorOptions on its own click.
        transparentBackground = new JCheckBox("Transparent", colorOptions.getBackgroudTransparency());
        transparentBackground.addActionListener(this);
        smoothBackground = new JCheckBox("Smooth", colorOptions.getSmoothBackgroud());
        smoothBackground.addActionListener(this);
        JPanel tr = new JPanel();
        tr.setLayout(new BoxLayout(tr, BoxLayout.X_AXIS));
        tr.setAlignmentY(Component.TOP_ALIGNMENT);
        tr.add(transparentBackground);
        tr.add(smoothBackground);

        backgroundColor.add(bg);
        backgroundColor.add(Box.createVerticalGlue());
        backgroundColor.add(tr);


        // Atom colors
        JPanel colorStylePanel = new JPanel();
        colorStylePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Atom Colors"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // GridLayout ignores the column count when the row count is non-zero, so the eight buttons
        // fill 3 rows of ceil(8 / 3) = 3 columns: H C N, then O S P, then Unk and Sel.
        colorStylePanel.setLayout(new GridLayout(3, 2));

        // The element buttons have to exist before they are added, so createAtomColorButtons runs
        // first and assigns all eight fields.
        createAtomColorButtons();
        colorStylePanel.add(hColor);
        colorStylePanel.add(cColor);
        colorStylePanel.add(nColor);
        colorStylePanel.add(oColor);
        colorStylePanel.add(sColor);
        colorStylePanel.add(pColor);
        colorStylePanel.add(uColor);
        colorStylePanel.add(selColor);

        // Constant colors

        JPanel constantColor = new JPanel();
        constantColor.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Constant colors"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Five rows with nine buttons give ceil(9 / 5) = 2 columns filled row by row, so the add
        // order below pairs Ligand with Helix, Protein with Sheet, Water with Turn, Ion with Coil,
        // and leaves Surface alone in the last row.
        constantColor.setLayout(new GridLayout(5, 2, 2, 5));

        // LEADING puts the icon and text at the start of each button so the swatches form one
        // straight column.
        ligandColor = new JButton("Ligand", getColorIcon(colorOptions.getLigandColor()));
        ligandColor.setHorizontalAlignment(SwingConstants.LEADING);
        ligandColor.addActionListener(this);
        proteinColor = new JButton("Protein", getColorIcon(colorOptions.getProteinColor()));
        proteinColor.setHorizontalAlignment(SwingConstants.LEADING);
        proteinColor.addActionListener(this);
        waterColor = new JButton("Water", getColorIcon(colorOptions.getWaterColor()));
        waterColor.setHorizontalAlignment(SwingConstants.LEADING);
        waterColor.addActionListener(this);
        ionColor = new JButton("Ion", getColorIcon(colorOptions.getIonColor()));
        ionColor.setHorizontalAlignment(SwingConstants.LEADING);
        ionColor.addActionListener(this);
        surfaceColor = new JButton("Surface", getColorIcon(colorOptions.getSurfaceColor()));
        surfaceColor.setHorizontalAlignment(SwingConstants.LEADING);
        surfaceColor.addActionListener(this);

        helixColor = new JButton("Helix", getColorIcon(colorOptions.getHelixColor()));
        helixColor.setHorizontalAlignment(SwingConstants.LEADING);
        helixColor.addActionListener(this);
        sheetColor = new JButton("Sheet", getColorIcon(colorOptions.getSheetColor()));
        sheetColor.setHorizontalAlignment(SwingConstants.LEADING);
        sheetColor.addActionListener(this);
        turnColor = new JButton("Turn", getColorIcon(colorOptions.getTurnColor()));
        turnColor.setHorizontalAlignment(SwingConstants.LEADING);
        turnColor.addActionListener(this);
        coilColor = new JButton("Coil", getColorIcon(colorOptions.getCoilColor()));
        coilColor.setHorizontalAlignment(SwingConstants.LEADING);
        coilColor.addActionListener(this);

        constantColor.add(ligandColor);
        constantColor.add(helixColor);
        constantColor.add(proteinColor);
        constantColor.add(sheetColor);
        constantColor.add(waterColor);
        constantColor.add(turnColor);
        constantColor.add(ionColor);
        constantColor.add(coilColor);
        constantColor.add(surfaceColor);

        // Residue colors
        JPanel residuePanel = new JPanel();
        residuePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Residue colors"),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        residuePanel.setLayout(new BoxLayout(residuePanel, BoxLayout.Y_AXIS));

        // Each residue label goes through getResidueLabel, which both builds it and files it in
        // residueLabels; the glue between labels spreads each row evenly across the width.
        JPanel firstRowPanel = new JPanel();
        firstRowPanel.setLayout(new BoxLayout(firstRowPanel, BoxLayout.X_AXIS));
        firstRowPanel.add(getResidueLabel("ALA"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("ARG"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("ASN"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("ASP"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("ASX"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("CYS"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("GLN"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("GLU"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("GLX"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("GLY"));
        firstRowPanel.add(Box.createHorizontalGlue());
        firstRowPanel.add(getResidueLabel("HIS"));
        residuePanel.add(firstRowPanel);

        JPanel secondRowPanel = new JPanel();
        secondRowPanel.setLayout(new BoxLayout(secondRowPanel, BoxLayout.X_AXIS));
        secondRowPanel.add(getResidueLabel("ILE"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("LEU"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("LYS"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("MET"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("PHE"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("PRO"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("SER"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("THR"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("TRP"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("TYR"));
        secondRowPanel.add(Box.createHorizontalGlue());
        secondRowPanel.add(getResidueLabel("VAL"));
        residuePanel.add(secondRowPanel);

        // The third row uses getAminoLabel for the short codes and their plus forms, 20 pixels
        // wide each with 2-pixel gaps between pairs; these also land in residueLabels and bring
        // the count to 34.
        JPanel thirdRowPanel = new JPanel();
        thirdRowPanel.setLayout(new BoxLayout(thirdRowPanel, BoxLayout.X_AXIS));
        thirdRowPanel.add(Box.createHorizontalGlue());
        thirdRowPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        thirdRowPanel.add(getAminoLabel("A"));
        thirdRowPanel.add(getAminoLabel("+A"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        thirdRowPanel.add(getAminoLabel("C"));
        thirdRowPanel.add(getAminoLabel("+C"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        thirdRowPanel.add(getAminoLabel("G"));
        thirdRowPanel.add(getAminoLabel("+G"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        thirdRowPanel.add(getAminoLabel("T"));
        thirdRowPanel.add(getAminoLabel("+T"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        thirdRowPanel.add(getAminoLabel("I"));
        thirdRowPanel.add(getAminoLabel("+I"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(2, 0)));
        thirdRowPanel.add(getAminoLabel("U"));
        thirdRowPanel.add(getAminoLabel("+U"));
        thirdRowPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        thirdRowPanel.add(Box.createHorizontalGlue());
        residuePanel.add(thirdRowPanel);

        JPanel fourthRowPanel = new JPanel();
        fourthRowPanel.setLayout(new BoxLayout(fourthRowPanel, BoxLayout.X_AXIS));
        // Default colours start selected on every build, whatever colorOptions holds, and
        // setLabelColors chooses its palette from this radio state rather than from the option.
        defaultResidues = new JRadioButton("Default colors", true);
        setorResidues = new JRadioButton("Setor colors");
        ButtonGroup rbg = new ButtonGroup();
        rbg.add(defaultResidues);
        rbg.add(setorResidues);
        fourthRowPanel.add(defaultResidues);
        fourthRowPanel.add(setorResidues);
        defaultResidues.addActionListener(this);
        setorResidues.addActionListener(this);
        residuePanel.add(fourthRowPanel);

        // constantColor takes one column and two rows with all the vertical weight. The background
        // group then closes the first row with REMAINDER, the element group fills the second row
        // beside the spanning constant group, and the residue group closes a third row across the
        // whole width.
        c.gridwidth = 1;
        c.gridheight = 2;
        c.weighty = 1.0;
        gbl.setConstraints(constantColor, c);
        colorPanel.add(constantColor);
        c.weighty = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        gbl.setConstraints(backgroundColor, c);
        colorPanel.add(backgroundColor);
        gbl.setConstraints(colorStylePanel, c);
        colorPanel.add(colorStylePanel);
        c.weightx = 2.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(residuePanel, c);
        colorPanel.add(residuePanel);

        return colorPanel;
    }

    /**
     * Recolours all 34 stored labels from the palette chosen by the default radio button, using
     * each label's text as the residue key. Every slot must be filled, since a null slot throws
     * NullPointerException, so this may only run after the colour tab has been built.
     */
    private void setLabelColors() {
        for (int i = 0; i < residueLabels.length; i++) {
            JLabel label = residueLabels[i];
            float[] c = null;
            // The radio button, not colorOptions, decides the palette; actionPerformed keeps the
            // two in step on each click.
            if (defaultResidues.isSelected()) {
                c = Colors.getResidueColor(label.getText());
            } else {
                c = Colors.getSETORResidueColor(label.getText());
            }
            // Colors returns RGB as floats, and new Color(float, float, float) needs each in 0..1
            // or throws IllegalArgumentException. The tooltip shows the components rounded to
            // 0..255, so 0.5 becomes 128.
            Color col = new Color(c[0], c[1], c[2]);

            label.setForeground(col);
            label.setToolTipText("Red: "+col.getRed()+
                                 " Green: "+col.getGreen()+
                                 " Blue: "+col.getBlue());
            label.repaint();
        }
    }

    //// Control Panel ///////////////////////////////////////////////////////

    protected JComponent createControlPanel() {
        // Builds the controls tab: the style radio pair above the custom button choosers in a
        // titled box, then the demo rotation angle row, then the four behaviour check boxes.
        // createCustomStyleControlPanel must run before the switch below, since
        // setCustomStyleEnabled touches the combo boxes it creates.
        JComponent controlPanel = new JPanel(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // Control styles

        defaultStyle = new JRadioButton("Default style");
        defaultStyle.addActionListener(this);
        customStyle = new JRadioButton("Custom style");
        customStyle.addActionListener(this);
        ButtonGroup controlStyles = new ButtonGroup();
        controlStyles.add(defaultStyle);
        controlStyles.add(customStyle);

        JPanel controlStylePanel = new JPanel(false);
        controlStylePanel.setLayout(new BoxLayout(controlStylePanel, BoxLayout.Y_AXIS));
        controlStylePanel.add(defaultStyle);
        controlStylePanel.add(customStyle);

        JPanel vcsPanel = new JPanel();
        vcsPanel.setLayout(new BoxLayout(vcsPanel, BoxLayout.X_AXIS));
        vcsPanel.add(controlStylePanel);
        vcsPanel.add(Box.createHorizontalGlue());

        // Custom mouse button settings
        JPanel controlStylePanelWithCustoms = new JPanel(false);
        controlStylePanelWithCustoms.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Control style"),
            BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        controlStylePanelWithCustoms.setLayout(new BoxLayout(controlStylePanelWithCustoms, BoxLayout.Y_AXIS));

        // Add control styles to options panel
        controlStylePanelWithCustoms.add(vcsPanel);
        controlStylePanelWithCustoms.add(createCustomStyleControlPanel());

        // RotationAngle
        JLabel raLabel = new JLabel("Demo rotation angle (degrees)");
        rotationAngle = new JFormattedTextField();
        // The float angle is shown as a Double, and propertyChange narrows it back with
        // floatValue.
        rotationAngle.setValue(new Double(controlOptions.rotationAngle));
        rotationAngle.setHorizontalAlignment(JFormattedTextField.RIGHT);
        // Setting both the maximum and the preferred size to 50 by 23 keeps the BoxLayout from
        // stretching the field across the row.
        rotationAngle.setMaximumSize(textFieldSize);
        rotationAngle.setPreferredSize(textFieldSize);
        rotationAngle.addPropertyChangeListener(this);
        JPanel br = new JPanel();
        br.setLayout(new BoxLayout(br, BoxLayout.X_AXIS));
        br.add(Box.createHorizontalStrut(4));
        br.add(raLabel);
        br.add(Box.createHorizontalStrut(20));
        br.add(rotationAngle);
        br.add(Box.createHorizontalGlue());

        // Control options
        invertZoom = new JCheckBox("Invert zoom",
                                   controlOptions.invertZoom);
        // Each box starts from the private option field, so no changed flag is lowered here, and
        // writes back through its setter on each click.
        invertZoom.addActionListener(this);
        drawSphere = new JCheckBox("Draw rotation sphere",
                                   controlOptions.drawSphere);
        drawSphere.addActionListener(this);
        weakeningRotation = new JCheckBox("Animated rotation",
                                          controlOptions.weakeningRotation);
        weakeningRotation.addActionListener(this);

        antialiasDisable = new JCheckBox("Disable antialias on mouse move",
                                         controlOptions.antialiasDisable);

        antialiasDisable.addActionListener(this);

        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
        checkBoxPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        checkBoxPanel.add(invertZoom);
        checkBoxPanel.add(drawSphere);
        checkBoxPanel.add(weakeningRotation);
        checkBoxPanel.add(antialiasDisable);

        checkBoxPanel.add(Box.createVerticalGlue());

        JPanel chXPanel = new JPanel();
        chXPanel.setLayout(new BoxLayout(chXPanel, BoxLayout.X_AXIS));
        chXPanel.add(checkBoxPanel);
        chXPanel.add(Box.createHorizontalGlue());


        JPanel cswcPanel = new JPanel();
        cswcPanel.setLayout(new BoxLayout(cswcPanel, BoxLayout.Y_AXIS));
        cswcPanel.add(controlStylePanelWithCustoms);
        cswcPanel.add(Box.createVerticalGlue());


        // A style other than DEFAULT_STYLE or CUSTOM_STYLE selects neither radio and leaves the
        // combo boxes enabled. Example: controlStyle 1 checks Default style and greys out
        // rotation, zoom, popup and translate.
        switch (controlOptions.controlStyle) {
        case ControlOptions.DEFAULT_STYLE:
            defaultStyle.setSelected(true);
            setCustomStyleEnabled(false);
            break;
        case ControlOptions.CUSTOM_STYLE:
            customStyle.setSelected(true);
            setCustomStyleEnabled(true);
            break;
        }

        controlPanel.add(cswcPanel);
        controlPanel.add(br);
        controlPanel.add(chXPanel);
        controlPanel.add(Box.createVerticalGlue());
        return controlPanel;

    }


    //// Surface Panel ////////////////////////////////////////////////////////

    protected JComponent createSurfacePanel() {
        // Builds the surface tab: probe radius, the automatic or manual resolution pair with the
        // grid step field indented below it, and the simplification box. The two resolution boxes
        // share a ButtonGroup, and the grid step field is enabled only in manual mode.
        JComponent surfacePanel = new JPanel(false);
        surfacePanel.setLayout(new BoxLayout(surfacePanel, BoxLayout.X_AXIS));

        // This local size shadows the 50 by 23 field size, so the surface fields are 40 by 20.
        Dimension textFieldSize = new Dimension(40, 20);

        JLabel prLabel = new JLabel("Probe radius");
        probeRadius = new JFormattedTextField();
        probeRadius.setValue(new Double(surfaceOptions.probeRadius));
        probeRadius.setHorizontalAlignment(JFormattedTextField.RIGHT);
        probeRadius.setMaximumSize(textFieldSize);
        probeRadius.setPreferredSize(textFieldSize);
        probeRadius.addPropertyChangeListener(this);

        JPanel br = new JPanel();
        br.setLayout(new BoxLayout(br, BoxLayout.X_AXIS));
        br.add(prLabel);
        br.add(Box.createHorizontalGlue());
        br.add(probeRadius);

        // getAutoResolutionEnabled lowers the auto-resolution changed flag as it reads; the manual
        // box starts as its opposite, so exactly one box is checked when the tab is built.
        autoResolution = new JCheckBox("Automatic surface resolution",
                                       surfaceOptions.getAutoResolutionEnabled());
        manResolution = new JCheckBox("Manual surface resolution", !autoResolution.isSelected());

        // ButtonGroup also accepts check boxes: clicking the checked box keeps it checked, and
        // clicking the other one swaps the two.
        ButtonGroup bg = new ButtonGroup();
        bg.add(autoResolution);
        bg.add(manResolution);

        autoResolution.addActionListener(this);
        manResolution.addActionListener(this);

        JPanel chPanel = new JPanel();
        chPanel.setLayout(new BoxLayout(chPanel, BoxLayout.Y_AXIS));
        chPanel.add(autoResolution);
        chPanel.add(manResolution);

        JPanel cxPanel = new JPanel();
        cxPanel.setLayout(new BoxLayout(cxPanel, BoxLayout.X_AXIS));
        cxPanel.add(chPanel);
        cxPanel.add(Box.createHorizontalGlue());

        JLabel grLabel = new JLabel("Surface precision (Å)");
        gridStep = new JFormattedTextField();
        // The float grid size is shown as a Double, and propertyChange narrows it back with
        // floatValue.
        gridStep.setValue(new Double(surfaceOptions.gridSize));
        gridStep.setHorizontalAlignment(JFormattedTextField.RIGHT);
        gridStep.setMaximumSize(textFieldSize);
        gridStep.setPreferredSize(textFieldSize);
        gridStep.addPropertyChangeListener(this);

        JPanel gr = new JPanel();
        gr.setLayout(new BoxLayout(gr, BoxLayout.X_AXIS));
        gr.add(Box.createRigidArea(new Dimension(60, 0)));
        gr.add(grLabel);
        gr.add(Box.createHorizontalGlue());
        gr.add(gridStep);

        // Starts disabled when the automatic resolution box is checked.
        gridStep.setEnabled(!autoResolution.isSelected());

        JPanel simpliPanel = new JPanel();
        simpliPanel.setLayout(new BoxLayout(simpliPanel, BoxLayout.Y_AXIS));
        // getSimplificationEnabled lowers the simplification changed flag as it reads.
        simplification = new JCheckBox("Surface triangle count reduction",
                                       surfaceOptions.getSimplificationEnabled());
        simplification.addActionListener(this);
        simpliPanel.add(simplification);

        JPanel sxPanel = new JPanel();
        sxPanel.setLayout(new BoxLayout(sxPanel, BoxLayout.X_AXIS));
        sxPanel.add(simpliPanel);
        sxPanel.add(Box.createHorizontalGlue());

        JPanel yPanel = new JPanel();
        yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.Y_AXIS));
        yPanel.add(Box.createRigidArea(new Dimension(0, 30)));
        yPanel.add(br);
        yPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        yPanel.add(cxPanel);
        yPanel.add(gr);
        yPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        yPanel.add(sxPanel);
        yPanel.add(Box.createVerticalGlue());

        surfacePanel.add(Box.createRigidArea(new Dimension(20, 0)));
        surfacePanel.add(yPanel);
        surfacePanel.add(Box.createRigidArea(new Dimension(50, 0)));

        return surfacePanel;
    }


    //// Secondary Structure Panel ////////////////////////////////////////

    protected JComponent createSecondaryPanel() {
        // Arranges four boxes in two rows of two-column grids: helix and sheet above, coil and the
        // global settings below.
        JComponent secondaryPanel = new JPanel(false);
        secondaryPanel.setLayout(new BoxLayout(secondaryPanel, BoxLayout.Y_AXIS));

        JPanel p1 = new JPanel(new GridLayout(1, 2));
        p1.add(createHelixPanel());
        p1.add(createSheetPanel());

        JPanel p2 = new JPanel(new GridLayout(1, 2));
        p2.add(createCoilPanel());
        p2.add(createSecPanel());

        secondaryPanel.add(p1);
        secondaryPanel.add(p2);

        return secondaryPanel;
    }


    /**
     * Each spinner's SpinnerNumberModel takes the float option widened to double, with bounds
     * 0.1..5.0 and step 0.1. A starting value outside those bounds makes the model's constructor
     * throw IllegalArgumentException, so the options must be in range before this tab is built.
     */
    protected JPanel createHelixPanel() {
        JPanel helixPanel = new JPanel();
        helixPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Helix"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        helixPanel.setLayout(new BoxLayout(helixPanel, BoxLayout.Y_AXIS));

        JLabel hwl = new JLabel("Width:");
        hwl.setPreferredSize(labelSize);
        helixWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixWidth,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        helixWidth.setMaximumSize(spinnerMaxSize);
        // The change listener is attached after the model is set up, so creating the spinner
        // writes nothing into the options.
        helixWidth.addChangeListener(this);
        JPanel h1 = new JPanel();
        h1.setLayout(new BoxLayout(h1, BoxLayout.X_AXIS));
        h1.add(hwl);
        h1.add(Box.createHorizontalGlue());
        h1.add(helixWidth);

        JLabel hdl = new JLabel("Depth:");
        hdl.setPreferredSize(labelSize);
        helixDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixDepth,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        helixDepth.setMaximumSize(spinnerMaxSize);
        helixDepth.addChangeListener(this);
        JPanel h2 = new JPanel();
        h2.setLayout(new BoxLayout(h2, BoxLayout.X_AXIS));
        h2.add(hdl);
        h2.add(Box.createHorizontalGlue());
        h2.add(helixDepth);

        JLabel hsl = new JLabel("Shift:");
        hsl.setPreferredSize(labelSize);
        helixShift = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixShift,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        helixShift.setMaximumSize(spinnerMaxSize);
        helixShift.addChangeListener(this);
        JPanel h3 = new JPanel();
        h3.setLayout(new BoxLayout(h3, BoxLayout.X_AXIS));
        h3.add(hsl);
        h3.add(Box.createHorizontalGlue());
        h3.add(helixShift);

        helixArrow = new JCheckBox("Draw arrow", secondaryOptions.helixArrow);
        helixArrow.addActionListener(this);
        JPanel h4 = new JPanel();
        h4.setLayout(new BoxLayout(h4, BoxLayout.X_AXIS));
        h4.add(helixArrow);
        h4.add(Box.createHorizontalGlue());

        JLabel hal = new JLabel("Arrow width:");
        hal.setPreferredSize(labelSize);
        helixArrowWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixArrowWidth,
                                                              0.1,
                                                              5.0,
                                                              0.1));
        helixArrowWidth.setMaximumSize(spinnerMaxSize);
        helixArrowWidth.addChangeListener(this);
        JPanel h5 = new JPanel();
        h5.setLayout(new BoxLayout(h5, BoxLayout.X_AXIS));
        h5.add(hal);
        h5.add(Box.createHorizontalGlue());
        h5.add(helixArrowWidth);


        // The arrow width row is added above the draw-arrow box, so h5 goes in before h4.
        helixPanel.add(h1);
        helixPanel.add(h2);
        helixPanel.add(h3);
        helixPanel.add(h5);
        helixPanel.add(h4);

        return helixPanel;
    }

    protected JPanel createSheetPanel() {
        JPanel sheetPanel = new JPanel();
        sheetPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Sheet"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        sheetPanel.setLayout(new BoxLayout(sheetPanel, BoxLayout.Y_AXIS));

        JLabel hwl = new JLabel("Width:");
        hwl.setPreferredSize(labelSize);
        sheetWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetWidth,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        sheetWidth.setMaximumSize(spinnerMaxSize);
        sheetWidth.addChangeListener(this);
        JPanel h1 = new JPanel();
        h1.setLayout(new BoxLayout(h1, BoxLayout.X_AXIS));
        h1.add(hwl);
        h1.add(Box.createHorizontalGlue());
        h1.add(sheetWidth);

        JLabel hdl = new JLabel("Depth:");
        hdl.setPreferredSize(labelSize);
        sheetDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetDepth,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        sheetDepth.setMaximumSize(spinnerMaxSize);
        sheetDepth.addChangeListener(this);
        JPanel h2 = new JPanel();
        h2.setLayout(new BoxLayout(h2, BoxLayout.X_AXIS));
        h2.add(hdl);
        h2.add(Box.createHorizontalGlue());
        h2.add(sheetDepth);

        sheetArrow = new JCheckBox("Draw arrow", secondaryOptions.sheetArrow);
        sheetArrow.addActionListener(this);
        JPanel h4 = new JPanel();
        h4.setLayout(new BoxLayout(h4, BoxLayout.X_AXIS));
        h4.add(sheetArrow);
        h4.add(Box.createHorizontalGlue());

        JLabel sal = new JLabel("Arrow width:");
        sal.setPreferredSize(labelSize);
        sheetArrowWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetArrowWidth,
                                                              0.1,
                                                              5.0,
                                                              0.1));
        sheetArrowWidth.setMaximumSize(spinnerMaxSize);
        sheetArrowWidth.addChangeListener(this);
        JPanel h5 = new JPanel();
        h5.setLayout(new BoxLayout(h5, BoxLayout.X_AXIS));
        h5.add(sal);
        h5.add(Box.createHorizontalGlue());
        h5.add(sheetArrowWidth);

        sheetPanel.add(h1);
        sheetPanel.add(h2);
        // The sheet has no shift, so a 23-pixel strut, the height of one spinner row, keeps its
        // rows level with those of the helix box.
        sheetPanel.add(Box.createVerticalStrut(23));
        sheetPanel.add(h5);
        sheetPanel.add(h4);

        return sheetPanel;
    }

    /**
     * Same row pattern as the helix box, with width, depth and the uniform check box and the same
     * 0.1..5.0 model bounds.
     */
    protected JPanel createCoilPanel() {
        JPanel coilPanel = new JPanel();
        coilPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Coil"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        coilPanel.setLayout(new BoxLayout(coilPanel, BoxLayout.Y_AXIS));

        JLabel hwl = new JLabel("Width:");
        hwl.setPreferredSize(labelSize);
        coilWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.coilWidth,
                                                         0.1,
                                                         5.0,
                                                         0.1));
        coilWidth.setMaximumSize(spinnerMaxSize);
        coilWidth.addChangeListener(this);
        JPanel h1 = new JPanel();
        h1.setLayout(new BoxLayout(h1, BoxLayout.X_AXIS));
        h1.add(hwl);
        h1.add(Box.createHorizontalGlue());
        h1.add(coilWidth);

        JLabel hdl = new JLabel("Depth:");
        hdl.setPreferredSize(labelSize);
        coilDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.coilDepth,
                                                        0.1,
                                                        5.0,
                                                        0.1));
        coilDepth.setMaximumSize(spinnerMaxSize);
        coilDepth.addChangeListener(this);
        JPanel h2 = new JPanel();
        h2.setLayout(new BoxLayout(h2, BoxLayout.X_AXIS));
        h2.add(hdl);
        h2.add(Box.createHorizontalGlue());
        h2.add(coilDepth);

        coilUniform = new JCheckBox("Uniform", secondaryOptions.coilUniform);
        coilUniform.addActionListener(this);
        JPanel h3 = new JPanel();
        h3.setLayout(new BoxLayout(h3, BoxLayout.X_AXIS));
        h3.add(coilUniform);
        h3.add(Box.createHorizontalGlue());


        coilPanel.add(h1);
        coilPanel.add(h2);
        coilPanel.add(h3);

        return coilPanel;
    }


    /**
     * Global box with the thread spinner near the top and Reset All at the bottom, held apart by
     * vertical glue.
     */
    protected JPanel createSecPanel() {
        JPanel secPanel = new JPanel();
        secPanel.setLayout(new BoxLayout(secPanel, BoxLayout.Y_AXIS));
        secPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Global settings"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        resetButton = new JButton("Reset All");
        resetButton.addActionListener(this);
        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.add(resetButton);
        p1.add(Box.createHorizontalGlue());

        JLabel tl = new JLabel("Threads:");
        tl.setPreferredSize(labelSize);
        // Its model starts at 6, bounded to 3..10 with step 1; Reset All returns it to the same 6.
        threads = new JSpinner(new SpinnerNumberModel(6, 3, 10, 1));
        threads.setMaximumSize(spinnerMaxSize);
        threads.addChangeListener(this);
        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        p2.add(tl);
        p2.add(Box.createHorizontalGlue());
        p2.add(threads);

        secPanel.add(Box.createVerticalStrut(10));
        secPanel.add(p2);
        secPanel.add(Box.createVerticalGlue());
        secPanel.add(p1);
        secPanel.add(Box.createVerticalStrut(10));
        return secPanel;
    }


    /**
     * Builds the four button choosers and stacks them as rotation, zoom, translate, popup. Each
     * combo box receives its starting selection before its listener is attached, so building the
     * panel raises no option change.
     */
    private JPanel createCustomStyleControlPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        String[] buttons = {"left button",
                            "middle button",
                            "right button"};
        Dimension comboBoxSize = new Dimension(150, 20);
        JLabel rLabel = new JLabel("Rotation");
        rotation = new JComboBox(buttons);
        // setSelectedIndex throws IllegalArgumentException for an index below -1 or past the last
        // item, so rotation and zoom must hold 0, 1 or 2 here. Example: DEFAULT_ZOOM is 1 and
        // selects middle button.
        rotation.setSelectedIndex(controlOptions.rotation);
        rotation.addActionListener(this);
        rotation.setMaximumSize(comboBoxSize);
        rotation.setPreferredSize(comboBoxSize);
        JPanel rot = new JPanel();
        rot.setLayout(new BoxLayout(rot, BoxLayout.X_AXIS));
        rot.add(Box.createRigidArea(new Dimension(50, 0)));
        rot.add(rLabel);
        rot.add(Box.createHorizontalGlue());
        rot.add(rotation);

        JLabel zLabel = new JLabel("Zoom");
        zoom = new JComboBox(buttons);
        zoom.setSelectedIndex(controlOptions.zoom);
        zoom.addActionListener(this);
        zoom.setMaximumSize(comboBoxSize);
        zoom.setPreferredSize(comboBoxSize);
        JPanel zoomPanel = new JPanel();
        zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.X_AXIS));
        zoomPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        zoomPanel.add(zLabel);
        zoomPanel.add(Box.createHorizontalGlue());
        zoomPanel.add(zoom);

        JLabel pLabel = new JLabel("Popup");
        String[] pop = {"right button",
                        "double left button"};
        popup = new JComboBox(pop);
        // RIGHT_BUTTON shows as index 0 and any other popup value as index 1, double left button;
        // DEFAULT_POPUP is 2, so the default shows right button.
        if (controlOptions.popup == ControlOptions.RIGHT_BUTTON) {
            popup.setSelectedIndex(0);
        } else {
            popup.setSelectedIndex(1);
        }
        popup.addActionListener(this);
        popup.setMaximumSize(comboBoxSize);
        popup.setPreferredSize(comboBoxSize);
        JPanel popupPanel = new JPanel();
        popupPanel.setLayout(new BoxLayout(popupPanel, BoxLayout.X_AXIS));
        popupPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        popupPanel.add(pLabel);
        popupPanel.add(Box.createHorizontalGlue());
        popupPanel.add(popup);

        JLabel tLabel = new JLabel("Translate");
        String[] tr = {"left button",
                       "middle button",
                       "right button"};
        translate = new JComboBox(tr);
        // A translation value outside the three button constants selects nothing here, so the box
        // keeps the first item it was built with, left button.
        if (controlOptions.translation == ControlOptions.LEFT_BUTTON) {
            translate.setSelectedIndex(0);
        } else if (controlOptions.translation == ControlOptions.MIDDLE_BUTTON) {
            translate.setSelectedIndex(1);
        } else if (controlOptions.translation == ControlOptions.RIGHT_BUTTON) {
            translate.setSelectedIndex(2);
        }
        translate.addActionListener(this);
        translate.setMaximumSize(comboBoxSize);
        translate.setPreferredSize(comboBoxSize);
        JPanel trPanel = new JPanel();
        trPanel.setLayout(new BoxLayout(trPanel, BoxLayout.X_AXIS));
        trPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        trPanel.add(tLabel);
        trPanel.add(Box.createHorizontalGlue());
        trPanel.add(translate);

        panel.add(rot);
        panel.add(zoomPanel);
        panel.add(trPanel);
        panel.add(popupPanel);
        return panel;
    }

    /**
     * Creates a 30 by 20 label coloured from the default residue palette, with the rounded 0..255
     * components in its tooltip.
     */
    private JLabel getResidueLabel(String res) {
        JLabel rLabel = new JLabel(res);
        float[] c = Colors.getResidueColor(res);
        Color col = new Color(c[0], c[1], c[2]);
        rLabel.setForeground(col);
        rLabel.setToolTipText("Red: "+col.getRed()+
                              " Green: "+col.getGreen()+
                              " Blue: "+col.getBlue());
        rLabel.setMinimumSize(new Dimension(30, 20));
        rLabel.setPreferredSize(new Dimension(30, 20));
        // Stores the label in the next residueLabels slot, so every call advances labelIndex by
        // one.
        residueLabels[labelIndex++] = rLabel;
        return rLabel;
    }

    /**
     * Same as getResidueLabel but 20 by 20 for the short codes; the text is still the key into the
     * default residue palette, both here and in setLabelColors.
     */
    private JLabel getAminoLabel(String res1) {
        JLabel rLabel = new JLabel(res1);
        float[] c = Colors.getResidueColor(res1);
        Color col = new Color(c[0], c[1], c[2]);
        rLabel.setForeground(col);
        rLabel.setToolTipText("Red: "+col.getRed()+
                              " Green: "+col.getGreen()+
                              " Blue: "+col.getBlue());
        rLabel.setMinimumSize(new Dimension(20, 20));
        rLabel.setPreferredSize(new Dimension(20, 20));
        residueLabels[labelIndex++] = rLabel;
        return rLabel;
    }

    /**
     * Creates the eight element buttons with the current colours as text colours. The six element
     * getters lower the shared element flag, and the unknown and selected getters lower their own
     * flags.
     */
    private void createAtomColorButtons() {
        hColor = new JButton("H");
        hColor.setForeground(colorOptions.getHColor());
        hColor.addActionListener(this);
        cColor = new JButton("C");
        cColor.setForeground(colorOptions.getCColor());
        cColor.addActionListener(this);
        nColor = new JButton("N");
        nColor.setForeground(colorOptions.getNColor());
        nColor.addActionListener(this);
        oColor = new JButton("O");
        oColor.setForeground(colorOptions.getOColor());
        oColor.addActionListener(this);
        sColor = new JButton("S");
        sColor.setForeground(colorOptions.getSColor());
        sColor.addActionListener(this);
        pColor = new JButton("P");
        pColor.setForeground(colorOptions.getPColor());
        pColor.addActionListener(this);
        uColor = new JButton("Unk");
        uColor.setForeground(colorOptions.getUnknownColor());
        uColor.addActionListener(this);
        selColor = new JButton("Sel");
        selColor.setForeground(colorOptions.getSelectedColor());
        selColor.addActionListener(this);
    }


    /**
     * Draws a 20 by 12 swatch filled with a raised 3D rectangle in the given colour; a fresh image
     * is made on every call, so each button gets its own icon.
     */
    protected ImageIcon getColorIcon(Color c) {
        ImageIcon icon = new ImageIcon();
        BufferedImage rect = new BufferedImage(20, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = rect.createGraphics();
        gr.setColor(c);
        gr.fill3DRect(0, 0, 20, 12, true);
        icon.setImage(rect);
        return icon;
    }

    /**
     * Enables or disables the four custom-style combo boxes together; they must already be built,
     * or this throws NullPointerException.
     */
    private void setCustomStyleEnabled(boolean b) {
        rotation.setEnabled(b);
        zoom.setEnabled(b);
        popup.setEnabled(b);
        translate.setEnabled(b);
    }

    /**
     * Wraps a centred label in a one-cell grid panel.
     */
    protected JComponent makeTextPanel(String text) {
        JPanel panel = new JPanel(false);
        JLabel filler = new JLabel(text);
        filler.setHorizontalAlignment(JLabel.CENTER);
        panel.setLayout(new GridLayout(1, 1));
        panel.add(filler);
        return panel;
    }


    //// CLASSES ///////////////////////////////////////////////////////////////////////////////

    public class MSpaceOptions {
        /**
         * The eight groups are public so copyOptions can find them through getFields.
         * MSpaceOptions and its groups are non-static inner classes, so every instance belongs to
         * a dialog.
         */
        public MoleculeOptions ligandOptions = new MoleculeOptions();
        public MoleculeOptions proteinOptions = new MoleculeOptions();
        public MoleculeOptions waterOptions = new MoleculeOptions();
        public MoleculeOptions ionOptions = new MoleculeOptions();
        public ColorOptions colorOptions = new ColorOptions();
        public ControlOptions controlOptions = new ControlOptions();
        public SurfaceOptions surfaceOptions = new SurfaceOptions();
        public SecondaryStructureOptions secondaryOptions = new SecondaryStructureOptions();
    }


    /**
     * Surface settings, each value paired with a changed flag. A setter stores a different value
     * and raises the flag, an equal value is ignored, the getter returns the value and lowers the
     * flag, and the query reads the flag untouched. Example: setProbeRadius(1.4) on 1.2 raises the
     * flag, probeRadiusChanged() is true, and getProbeRadius() returns 1.4 and lowers it.
     */
    public class SurfaceOptions {

        private boolean autoResolution;
        private boolean simplification;
        private double probeRadius;
        private float gridSize;

        private boolean autoResolutionChanged;
        private boolean simplificationChanged;
        private boolean probeRadiusChanged;
        private boolean gridSizeChanged;

        /**
         * Loads all four values without touching the flags, so an init does not count as a change.
         */
        public void init(boolean autoResolution,
                         boolean simplification,
                         double probeRadius,
                         float gridSize) {

            this.autoResolution = autoResolution;
            this.simplification = simplification;
            this.probeRadius = probeRadius;
            this.gridSize = gridSize;
        }

        public boolean autoResolutionChanged() {
            return autoResolutionChanged;
        }

        public boolean simplificationChanged() {
            return simplificationChanged;
        }

        /**
         * Reading lowers the flag, so a caller that needs both should check autoResolutionChanged
         * before reading the value.
         */
        public boolean getAutoResolutionEnabled() {
            this.autoResolutionChanged = false;
            return autoResolution;
        }

        public boolean getSimplificationEnabled() {
            this.simplificationChanged = false;
            return simplification;
        }

        /**
         * Equal input returns early, so repeated events from the same widget state raise the flag
         * only once.
         */
        public void setAutoResolutionEnabled(boolean v) {
            if (v == autoResolution) return;
            autoResolution = v;
            autoResolutionChanged = true;
        }

        public void setSimplificationEnabled(boolean v) {
            if (v == simplification) return;
            simplification = v;
            simplificationChanged = true;
        }

        public boolean probeRadiusChanged() {
            return probeRadiusChanged;
        }

        public double getProbeRadius() {
            this.probeRadiusChanged = false;
            return probeRadius;
        }

        public void setProbeRadius(double v) {
            if (v == probeRadius) return;
            probeRadius = v;
            probeRadiusChanged = true;
        }

        public boolean gridSizeChanged() {
            return gridSizeChanged;
        }

        public float getGridSize() {
            gridSizeChanged = false;
            return gridSize;
        }

        /**
         * Float equality: 0.3 narrowed to 0.3f and compared with a stored 0.3f counts as no
         * change.
         */
        public void setGridSize(float v) {
            if (v == gridSize) return;
            gridSize = v;
            gridSizeChanged = true;
        }
    }

    /**
     * Ribbon geometry, arrow, uniform and thread settings, each with its own changed flag under
     * the same rule: a differing set raises it, a get lowers it.
     */
    public class SecondaryStructureOptions {

        private float helixWidth;
        private float helixDepth;
        private float helixShift;
        private float sheetWidth;
        private float sheetDepth;
        private float coilWidth;
        private float coilDepth;
        private float helixArrowWidth;
        private float sheetArrowWidth;
        private boolean helixArrow;
        private boolean sheetArrow;
        private boolean coilUniform;
        private int threads;

        // Flags to indicate a change.
        private boolean hwchanged;
        private boolean hdchanged;
        private boolean hschanged;
        private boolean harrowchanged;
        private boolean hachanged;
        private boolean swchanged;
        private boolean sdchanged;
        private boolean sarrowchanged;
        private boolean sachanged;
        private boolean cwchanged;
        private boolean cdchanged;
        private boolean cuniformchanged;
        private boolean threadsChanged;

        /**
         * Maps a step index to a size in 0.1 steps: state 0 gives 0.1, and state 11 gives 0.1f *
         * 12, about 1.2.
         */
        public float getValue(int state) {
            return 0.1f * (state + 1);
        }

        /**
         * Inverse of getValue with truncation toward zero: 1.2f / 0.1f rounds to 12.0f and gives
         * state 11, while 0.25 gives about 2.5, truncated to 2, state 1. A value below 0.1 gives
         * -1 or less.
         */
        public int getState(float value) {
            return (int) (value / 0.1f) - 1;
        }

        /**
         * The parameter order differs from the field order: the helix arrow width comes before the
         * helix arrow switch, and likewise for the sheet. No flag is raised.
         */
        public void init(float hw, float hd, float hs, float haw, boolean ha,
                         float sw, float sd, float saw, boolean sa,
                         float cw, float cd, boolean cu, int threads) {
            helixWidth = hw;
            helixDepth = hd;
            helixShift = hs;
            helixArrow = ha;
            helixArrowWidth = haw;
            sheetWidth = sw;
            sheetDepth = sd;
            sheetArrow = sa;
            sheetArrowWidth = saw;
            coilWidth = cw;
            coilDepth = cd;
            coilUniform = cu;
            this.threads = threads;
        }

        public float getHelixWidth() {
            hwchanged = false;
            return helixWidth;
        }

        /**
         * Float equality, so a spinner value that equals the stored one after narrowing raises
         * nothing.
         */
        public void setHelixWidth(float v) {
            if (helixWidth == v) return;
            helixWidth = v;
            hwchanged = true;
        }

        public boolean helixWidthChanged() {
            return hwchanged;
        }

        public float getHelixDepth() {
            hdchanged = false;
            return helixDepth;
        }

        public void setHelixDepth(float v) {
            if (helixDepth == v) return;
            helixDepth = v;
            hdchanged = true;
        }

        public boolean helixDepthChanged() {
            return hdchanged;
        }

        public float getHelixShift() {
            hschanged = false;
            return helixShift;
        }

        public void setHelixShift(float v) {
            if (helixShift == v) return;
            helixShift = v;
            hschanged = true;
        }

        public boolean helixShiftChanged() {
            return hschanged;
        }

        public float getHelixArrowWidth() {
            hachanged = false;
            return helixArrowWidth;
        }

        public void setHelixArrowWidth(float v) {
            if (helixArrowWidth == v) return;
            helixArrowWidth = v;
            hachanged = true;
        }

        public boolean helixArrowWidthChanged() {
            return hachanged;
        }

        public boolean getHelixArrow() {
            harrowchanged = false;
            return helixArrow;
        }

        public void setHelixArrow(boolean b) {
            if (helixArrow == b) return;
            helixArrow = b;
            harrowchanged = true;
        }

        public boolean helixArrowChanged() {
            return harrowchanged;
        }

        // Sheet

        public float getSheetWidth() {
            swchanged = false;
            return sheetWidth;
        }

        public void setSheetWidth(float v) {
            if (sheetWidth == v) return;
            sheetWidth = v;
            swchanged = true;
        }

        public boolean sheetWidthChanged() {
            return swchanged;
        }

        public float getSheetDepth() {
            sdchanged = false;
            return sheetDepth;
        }

        public void setSheetDepth(float v) {
            if (sheetDepth == v) return;
            sheetDepth = v;
            sdchanged = true;
        }

        public boolean sheetDepthChanged() {
            return sdchanged;
        }

        public float getSheetArrowWidth() {
            sachanged = false;
            return sheetArrowWidth;
        }

        public void setSheetArrowWidth(float v) {
            if (sheetArrowWidth == v) return;
            sheetArrowWidth = v;
            sachanged = true;
        }

        public boolean sheetArrowWidthChanged() {
            return sachanged;
        }

        public boolean getSheetArrow() {
            sarrowchanged = false;
            return sheetArrow;
        }

        public void setSheetArrow(boolean b) {
            if (sheetArrow == b) return;
            sheetArrow = b;
            sarrowchanged = true;
        }

        public boolean sheetArrowChanged() {
            return sarrowchanged;
        }

        // Coil

        public float getCoilWidth() {
            cwchanged = false;
            return coilWidth;
        }

        public void setCoilWidth(float v) {
            if (coilWidth == v) return;
            coilWidth = v;
            cwchanged = true;
        }

        public boolean coilWidthChanged() {
            return cwchanged;
        }

        public float getCoilDepth() {
            cdchanged = false;
            return coilDepth;
        }

        public void setCoilDepth(float v) {
            if (coilDepth == v) return;
            coilDepth = v;
            cdchanged = true;
        }

        public boolean coilDepthChanged() {
            return cdchanged;
        }

        public boolean getCoilUniform() {
            cuniformchanged = false;
            return coilUniform;
        }

        public void setCoilUniform(boolean b) {
            if (coilUniform == b) return;
            coilUniform = b;
            cuniformchanged = true;
        }

        public boolean coilUniformChanged() {
            return cuniformchanged;
        }

        public int getThreads() {
            threadsChanged = false;
            return threads;
        }

        public void setThreads(int v) {
            if (threads == v) return;
            threads = v;
            threadsChanged = true;
        }

        public boolean threadsChanged() {
            return threadsChanged;
        }

    }

    /**
     * Help class for edit control options.
     */
    public class ControlOptions {

        /**
         * Default control style.
         */
        public static final int DEFAULT_STYLE = 1;
        /**
         * Custom control style.
         */
        public static final int CUSTOM_STYLE = 3;
        /**
         * Left mouse button.
         */
        public static final int LEFT_BUTTON = 0;
        /**
         * Middle mouse button.
         */
        public static final int MIDDLE_BUTTON = 1;
        /**
         * Right mouse button.
         */
        public static final int RIGHT_BUTTON = 2;
        /**
         * Used as a popup choice; transformToAwtMouseEvent treats it like any other value it does
         * not match and returns the third-button mask.
         */
        public static final int DOUBLE_LEFT_BUTTON = 3;
        public static final int MOUSE_WHEEL = 4;

        /**
         * Defaults of the default style: rotation on the left button, zoom on the middle, popup
         * and translation on the right, as constants 0, 1, 2 and 2.
         */
        public static final int DEFAULT_ROTATION = 0;
        public static final int DEFAULT_ZOOM = 1;
        public static final int DEFAULT_POPUP = 2;
        public static final int DEFAULT_TRANSLATION = 2;

        private boolean invertZoom;
        private boolean drawSphere;
        private boolean weakeningRotation;

        private boolean antialiasDisable;

        /**
         * The button fields hold the LEFT, MIDDLE and RIGHT constants, not AWT masks; the
         * rotation, zoom and translation getters convert them on the way out.
         */
        private int controlStyle = ControlOptions.DEFAULT_STYLE;
        private int rotation = ControlOptions.DEFAULT_ROTATION;
        private int zoom = ControlOptions.DEFAULT_ZOOM;
        private int popup = ControlOptions.DEFAULT_POPUP;
        private int translation = ControlOptions.DEFAULT_TRANSLATION;

        private float rotationAngle;

        // Flags to indicate a change.
        private boolean invertzoomChanged = false;
        private boolean drawSphereChanged = false;
        private boolean weakeningRotationChanged = false;
        private boolean controlStyleChanged = false;
        private boolean rotationChanged = false;
        private boolean zoomChanged = false;
        private boolean popupChanged = false;
        private boolean translationChanged = false;
        private boolean antialiasDisableChanged = false;
        private boolean rotationAngleChanged = false;


        /**
         * For the default style, resets the four button choices to their defaults; for any other
         * style the current choices stay. No changed flag is raised.
         */
        public void init(int controlStyle, boolean invertZoom, boolean drawSphere,
                         boolean weakeningRotation, boolean antialiasDisable,
                         float rotationAngle) {
            this.controlStyle = controlStyle;
            if (controlStyle == ControlOptions.DEFAULT_STYLE) {
                rotation = ControlOptions.DEFAULT_ROTATION;
                zoom = ControlOptions.DEFAULT_ZOOM;
                popup = ControlOptions.DEFAULT_POPUP;
                translation = ControlOptions.DEFAULT_TRANSLATION;
            }
            this.invertZoom = invertZoom;
            this.drawSphere = drawSphere;
            this.weakeningRotation = weakeningRotation;
            this.antialiasDisable = antialiasDisable;
            this.rotationAngle = rotationAngle;
        }

        /**
         * Converts a button constant to an AWT down mask: 0 gives BUTTON1_DOWN_MASK, 1 gives
         * BUTTON2_DOWN_MASK, and every other value, including RIGHT_BUTTON, DOUBLE_LEFT_BUTTON and
         * values out of range, gives BUTTON3_DOWN_MASK.
         */
        public int transformToAwtMouseEvent(int v) {
            switch (v) {
            case ControlOptions.LEFT_BUTTON:
                return MouseEvent.BUTTON1_DOWN_MASK;
            case ControlOptions.MIDDLE_BUTTON:
                return MouseEvent.BUTTON2_DOWN_MASK;
            default:
                return MouseEvent.BUTTON3_DOWN_MASK;
            }
        }

        public boolean controlStyleChanged() {
            return controlStyleChanged;
        }

        public int getControlStyle() {
            controlStyleChanged = false;
            return controlStyle;
        }

        public void setControlStyle(int v) {
            if (v == controlStyle) return;
            controlStyle = v;
            controlStyleChanged = true;
        }

        public boolean rotationControlChanged() {
            return rotationChanged;
        }

        /**
         * Returns the AWT mask, not the stored constant: rotation 0 yields BUTTON1_DOWN_MASK.
         */
        public int getRotationControl() {
            rotationChanged = false;
            return transformToAwtMouseEvent(rotation);
        }

        public void setRotationControl(int v) {
            if (v == rotation) return;
            rotation = v;
            rotationChanged = true;
        }

        public boolean zoomControlChanged() {
            return zoomChanged;
        }

        public int getZoomControl() {
            zoomChanged = false;
            return transformToAwtMouseEvent(zoom);
        }

        public void setZoomControl(int v) {
            if (v == zoom) return;
            zoom = v;
            zoomChanged = true;
        }

        public boolean popupControlChanged() {
            return popupChanged;
        }

        /**
         * Unlike the other button getters, this returns the raw constant, so the result is
         * RIGHT_BUTTON or DOUBLE_LEFT_BUTTON as the dialog set it, not a mask.
         */
        public int getPopupControl() {
            popupChanged = false;
            return popup;
        }

        public void setPopupControl(int v) {
            if (v == popup) return;
            popup = v;
            popupChanged = true;
        }

        public boolean translationControlChanged() {
            return translationChanged;
        }

        public int getTranslationControl() {
            translationChanged = false;
            return transformToAwtMouseEvent(translation);
        }

        public void setTranslationControl(int v) {
            if (v == translation) return;
            translation = v;
            translationChanged = true;
        }

        public boolean invertZoomChanged() {
            return invertzoomChanged;
        }

        public boolean getInvertZoom() {
            invertzoomChanged = false;
            return invertZoom;
        }

        public void setInvertZoom(boolean v) {
            if (v == invertZoom) return;
            invertZoom = v;
            invertzoomChanged = true;
        }

        public boolean drawSphereChanged() {
            return drawSphereChanged;
        }

        public boolean getDrawSphere() {
            drawSphereChanged = false;
            return drawSphere;
        }

        public void setDrawSphere(boolean v) {
            if (v == drawSphere) return;
            drawSphere = v;
            drawSphereChanged = true;
        }

        public boolean weakeningRotationChanged() {
            return weakeningRotationChanged;
        }

        public boolean getWeakeningRotation() {
            weakeningRotationChanged = false;
            return weakeningRotation;
        }

        public void setWeakeningRotation(boolean v) {
            if (v == weakeningRotation) return;
            weakeningRotation = v;
            weakeningRotationChanged = true;
        }

        public boolean antialiasDisableChanged() {
            return antialiasDisableChanged;
        }

        public boolean getAntialiasDisable() {
            antialiasDisableChanged = false;
            return antialiasDisable;
        }

        public void setAntialiasDisable(boolean v) {
            if (v == antialiasDisable) return;
            antialiasDisable = v;
            antialiasDisableChanged = true;
        }

        public boolean rotationAngleChanged() {
            return rotationAngleChanged;
        }

        public float getRotationAngle() {
            rotationAngleChanged = false;
            return rotationAngle;
        }

        /**
         * The parameter shadows the field, so this.rotationAngle names the stored value.
         */
        public void setRotationAngle(float rotationAngle) {
            if (rotationAngle == this.rotationAngle) return;
            this.rotationAngle = rotationAngle;
            rotationAngleChanged = true;
        }
    }

    /**
     * Help class for edit visual color options.
     */
    public class ColorOptions {

        /**
         * The setters compare with equals on the stored colour, so each field must be non-null
         * before its setter runs, which init and initCPK ensure; otherwise the setter throws
         * NullPointerException.
         */
        private Color background;
        private Color ligand, protein, water, ion, surface;
        private Color helix, sheet, turn, coil;
        private Color h, c, n, o, s, p;
        private Color unknown;
        private Color selected;
        private boolean transparent;
        private boolean smooth;
        /**
         * True by default, so residue colours start on the default palette even before init runs.
         */
        private boolean defaultResidues = true;

        // Flags to indicate a change.
        private boolean backgroundChanged = false;
        private boolean backgroundTrChanged = false;
        private boolean backgroundSChanged = false;
        private boolean ligandChanged = false;
        private boolean proteinChanged = false;
        private boolean waterChanged = false;
        private boolean ionChanged = false;
        private boolean surfaceChanged = false;
        private boolean cpkChanged = false;
        private boolean unknownChanged = false;
        private boolean selectedChanged = false;
        private boolean residueColorsChanged = false;
        private boolean helixChanged = false;
        private boolean sheetChanged = false;
        private boolean turnChanged = false;
        private boolean coilChanged = false;

        /**
         * Stores the molecule colours as given and builds the secondary-structure, element,
         * unknown and selected colours from byte triples doubled into 0..255. No changed flag is
         * raised.
         */
        public void init(Color background, boolean transparent, boolean smooth, Color ligand,
                         Color protein, Color water, Color ion, Color surface,
                         byte[] helix, byte[] sheet, byte[] turn, byte[] coil,
                         boolean defaultResidues) {
            this.background = background;
            this.transparent = transparent;
            this.smooth = smooth;
            this.ligand = ligand;
            this.protein = protein;
            this.water = water;
            this.ion = ion;
            this.surface = surface;

            // Each byte must be 0..127: helix bytes 100, 0 and 50 give Color(200, 0, 100), while a
            // negative byte gives a negative component and new Color throws
            // IllegalArgumentException.
            this.helix = new Color(2 * helix[0], 2 * helix[1], 2 * helix[2]);
            this.sheet = new Color(2 * sheet[0], 2 * sheet[1], 2 * sheet[2]);
            this.turn = new Color(2 * turn[0], 2 * turn[1], 2 * turn[2]);
            this.coil = new Color(2 * coil[0], 2 * coil[1], 2 * coil[2]);

            this.defaultResidues = defaultResidues;

            // Element colours come from the tables in Colors rather than from parameters of init.
            initCPK(Colors.hColor, Colors.cColor, Colors.nColor,
                    Colors.oColor, Colors.sColor, Colors.pColor);

            this.unknown = new Color(2 * Colors.unknownAtom[0],
                                     2 * Colors.unknownAtom[1],
                                     2 * Colors.unknownAtom[2]);
            this.selected = new Color(2 * Colors.selected[0],
                                      2 * Colors.selected[1],
                                      2 * Colors.selected[2]);
        }

        /**
         * Doubling means the largest reachable component is 2 * 127 = 254, not 255.
         */
        public void initCPK(byte[] h, byte[] c, byte[] n,
                            byte[] o, byte[] s, byte[] p) {
            this.h = new Color(2 * h[0], 2 * h[1], 2 * h[2]);
            this.c = new Color(2 * c[0], 2 * c[1], 2 * c[2]);
            this.n = new Color(2 * n[0], 2 * n[1], 2 * n[2]);
            this.o = new Color(2 * o[0], 2 * o[1], 2 * o[2]);
            this.s = new Color(2 * s[0], 2 * s[1], 2 * s[2]);
            this.p = new Color(2 * p[0], 2 * p[1], 2 * p[2]);
        }

        public boolean backgroundColorChanged() {
            return backgroundChanged;
        }

        public Color getBackgroudColor() {
            backgroundChanged = false;
            return background;
        }

        public void setBackgroundColor(Color c) {
            if (background.equals(c)) return;
            background = c;
            backgroundChanged = true;
        }

        public boolean backgroundTransparencyChanged() {
            return backgroundTrChanged;
        }

        public boolean getBackgroudTransparency() {
            backgroundTrChanged = false;
            return transparent;
        }

        public void setBackgroundTransparency(boolean b) {
            if (transparent == b) return;
            transparent = b;
            backgroundTrChanged = true;
        }

        public boolean smoothBackgroundChanged() {
            return backgroundSChanged;
        }

        public boolean getSmoothBackgroud() {
            backgroundSChanged = false;
            return smooth;
        }

        public void setSmoothBackground(boolean b) {
            if (smooth == b) return;
            smooth = b;
            backgroundSChanged = true;
        }

        public boolean ligandColorChanged() {
            return ligandChanged;
        }

        public Color getLigandColor() {
            ligandChanged = false;
            return ligand;
        }

        public void setLigandColor(Color c) {
            if (ligand.equals(c)) return;
            ligand = c;
            ligandChanged = true;
        }

        public boolean proteinColorChanged() {
            return proteinChanged;
        }

        public Color getProteinColor() {
            proteinChanged = false;
            return protein;
        }

        public void setProteinColor(Color c) {
            if (protein.equals(c)) return;
            protein = c;
            proteinChanged = true;
        }

        public boolean waterColorChanged() {
            return waterChanged;
        }

        public Color getWaterColor() {
            waterChanged = false;
            return water;
        }

        public void setWaterColor(Color c) {
            if (water.equals(c)) return;
            water = c;
            waterChanged = true;
        }

        public boolean ionColorChanged() {
            return ionChanged;
        }

        public Color getIonColor() {
            ionChanged = false;
            return ion;
        }

        public void setIonColor(Color c) {
            if (ion.equals(c)) return;
            ion = c;
            ionChanged = true;
        }

        public boolean surfaceColorChanged() {
            return surfaceChanged;
        }

        public Color getSurfaceColor() {
            surfaceChanged = false;
            return surface;
        }

        public void setSurfaceColor(Color c) {
            if (surface.equals(c)) return;
            surface = c;
            surfaceChanged = true;
        }

        public boolean helixColorChanged() {
            return helixChanged;
        }

        public Color getHelixColor() {
            helixChanged = false;
            return helix;
        }

        public void setHelixColor(Color c) {
            if (helix.equals(c)) return;
            helix = c;
            helixChanged = true;
        }

        public boolean sheetColorChanged() {
            return sheetChanged;
        }

        public Color getSheetColor() {
            sheetChanged = false;
            return sheet;
        }

        public void setSheetColor(Color c) {
            if (sheet.equals(c)) return;
            sheet = c;
            sheetChanged = true;
        }

        public boolean turnColorChanged() {
            return turnChanged;
        }

        public Color getTurnColor() {
            turnChanged = false;
            return turn;
        }

        public void setTurnColor(Color c) {
            if (turn.equals(c)) return;
            turn = c;
            turnChanged = true;
        }

        public boolean coilColorChanged() {
            return coilChanged;
        }

        public Color getCoilColor() {
            coilChanged = false;
            return coil;
        }

        public void setCoilColor(Color c) {
            if (coil.equals(c)) return;
            coil = c;
            coilChanged = true;
        }

        /**
         * One flag covers all six element colours: setting any of them raises it and reading any
         * of them lowers it, so after the flag is seen, reading the first colour lowers it for all
         * six.
         */
        public boolean cpkChanged() {
            return cpkChanged;
        }

        public Color getHColor() {
            cpkChanged = false;
            return h;
        }

        public Color getCColor() {
            cpkChanged = false;
            return c;
        }

        public Color getNColor() {
            cpkChanged = false;
            return n;
        }

        public Color getOColor() {
            cpkChanged = false;
            return o;
        }

        public Color getSColor() {
            cpkChanged = false;
            return s;
        }

        public Color getPColor() {
            cpkChanged = false;
            return p;
        }

        public void setHColor(Color c) {
            if (h.equals(c)) return;
            h = c;
            cpkChanged = true;
        }

        public void setCColor(Color c) {
            // The parameter shadows the carbon field, so this.c names the stored colour.
            if (this.c.equals(c)) return;
            this.c = c;
            cpkChanged = true;
        }

        public void setNColor(Color c) {
            if (n.equals(c)) return;
            n = c;
            cpkChanged = true;
        }

        public void setOColor(Color c) {
            if (o.equals(c)) return;
            o = c;
            cpkChanged = true;
        }

        public void setSColor(Color c) {
            if (s.equals(c)) return;
            s = c;
            cpkChanged = true;
        }

        public void setPColor(Color c) {
            if (p.equals(c)) return;
            p = c;
            cpkChanged = true;
        }

        public boolean unknownColorChanged() {
            return unknownChanged;
        }

        public Color getUnknownColor() {
            unknownChanged = false;
            return unknown;
        }

        public void setUnknownColor(Color c) {
            if (unknown.equals(c)) return;
            unknown = c;
            unknownChanged = true;
        }

        public boolean selectedColorChanged() {
            return selectedChanged;
        }

        public Color getSelectedColor() {
            selectedChanged = false;
            return selected;
        }

        public void setSelectedColor(Color c) {
            if (selected.equals(c)) return;
            selected = c;
            selectedChanged = true;
        }

        public boolean residueColorsChanged() {
            return residueColorsChanged;
        }

        public boolean isDefaultResidueColors() {
            residueColorsChanged = false;
            return defaultResidues;
        }

        /**
         * Raised when the palette switches between the default and the SETOR residue colours;
         * isDefaultResidueColors lowers it.
         */
        public void setDefaultResidueColors(boolean b) {
            if (defaultResidues == b) return;
            defaultResidues = b;
            residueColorsChanged = true;
        }
    }

    /**
     * Help class for edit molecular options in visualizers.
     */
    public class MoleculeOptions {

        /**
         * Drawing sizes and switches for one kind of molecule; the dialog holds four instances,
         * for ligand, protein, water and ion, each with its own flags.
         */
        private double ballRadius;
        private double bondRadius;
        private double stickRadius;
        private double lineWidth;

        /**
         * Edited as whole numbers; the dialog captions show these two as percentages.
         */
        private int bondDistance;
        private int bondWidth;

        private boolean displayBondOrder;
        private boolean scaledBalls;
        private boolean smoothSticks;

        // Flags to indicate a change.
        private boolean ballRadiusChanged = false;
        private boolean bondRadiusChanged = false;
        private boolean stickRadiusChanged = false;
        private boolean lineWidthChanged = false;
        private boolean bondDistanceChanged = false;
        private boolean bondWidthChanged = false;
        private boolean smoothSticksChanged = false;
        private boolean scaledBallsChanged = false;
        private boolean displayBondOrderChanged = false;


        /**
         * Loads every value without raising any flag, so an init does not count as a change.
         */
        public void init(double ballRadius, double bondRadius,
                         double stickRadius, double lineWidth,
                         int bondDistance, int bondWidth,
                         boolean displayBondOrder,
                         boolean scaledBalls, boolean smoothSticks) {
            this.ballRadius = ballRadius;
            this.bondRadius = bondRadius;
            this.stickRadius = stickRadius;
            this.lineWidth = lineWidth;
            this.bondDistance = bondDistance;
            this.bondWidth = bondWidth;
            this.displayBondOrder = displayBondOrder;
            this.scaledBalls = scaledBalls;
            this.smoothSticks = smoothSticks;
        }

        public boolean ballRadiusChanged() {
            return ballRadiusChanged;
        }

        public double getBallRadius() {
            this.ballRadiusChanged = false;
            return ballRadius;
        }

        /**
         * Double equality, so the same number committed twice by the text field raises the flag
         * only once.
         */
        public void setBallRadius(double v) {
            if (v == ballRadius) return;
            ballRadius = v;
            ballRadiusChanged = true;
        }

        public boolean bondRadiusChanged() {
            return bondRadiusChanged;
        }

        public double getBondRadius() {
            bondRadiusChanged = false;
            return bondRadius;
        }

        public void setBondRadius(double v) {
            if (v == bondRadius) return;
            bondRadius = v;
            bondRadiusChanged = true;
        }

        public boolean stickRadiusChanged() {
            return stickRadiusChanged;
        }

        public double getStickRadius() {
            stickRadiusChanged = false;
            return stickRadius;
        }

        public void setStickRadius(double v) {
            if (v == stickRadius) return;
            stickRadius = v;
            stickRadiusChanged = true;
        }

        public boolean lineWidthChanged() {
            return lineWidthChanged;
        }

        public double getLineWidth() {
            lineWidthChanged = false;
            return lineWidth;
        }

        public void setLineWidth(double v) {
            if (v == lineWidth) return;
            lineWidth = v;
            lineWidthChanged = true;
        }

        public boolean bondDistanceChanged() {
            return bondDistanceChanged;
        }

        public int getBondDistance() {
            bondDistanceChanged = false;
            return bondDistance;
        }

        public void setBondDistance(int v) {
            if (v == bondDistance) return;
            bondDistance = v;
            bondDistanceChanged = true;
        }

        public boolean bondWidthChanged() {
            return bondWidthChanged;
        }

        public int getBondWidth() {
            bondWidthChanged = false;
            return bondWidth;
        }

        public void setBondWidth(int v) {
            if (v == bondWidth) return;
            bondWidth = v;
            bondWidthChanged = true;
        }

        public boolean displayBondOrderChanged() {
            return displayBondOrderChanged;
        }

        public boolean getDisplayBondOrder() {
            displayBondOrderChanged = false;
            return displayBondOrder;
        }

        public void setDisplayBondOrder(boolean v) {
            if (v == displayBondOrder) return;
            displayBondOrder = v;
            displayBondOrderChanged = true;
        }

        public boolean scaledBallsChanged() {
            return scaledBallsChanged;
        }

        public boolean getScaledBalls() {
            scaledBallsChanged = false;
            return scaledBalls;
        }

        public void setScaledBalls(boolean v) {
            if (scaledBalls == v) return;
            scaledBalls = v;
            scaledBallsChanged = true;
        }

        public boolean smoothSticksChanged() {
            return smoothSticksChanged;
        }

        public boolean getSmoothSticks() {
            smoothSticksChanged = false;
            return smoothSticks;
        }

        public void setSmoothSticks(boolean v) {
            if (v == smoothSticks) return;
            smoothSticks = v;
            smoothSticksChanged = true;
        }
    }
}

/*
 * Builds the right-click popup for a scene tree and turns menu clicks into property changes on the
 * graphic scene. The popup shows Selected, Visible and Close items for any object and adds or
 * removes kind-specific items. getMenu fills the checkboxes and radio buttons of one "Properties"
 * submenu from the selected object's draw properties and returns it. addMenu attaches that submenu
 * along with the shared Quality submenu, and removePreviouslyAddedMenu detaches it. The menu-item
 * listeners read the selection from the tree when the item is clicked, send a keyed event to the
 * scene and then refresh it. Saving a ligand to a chosen file format, closing a component after
 * confirmation and editing a molecule in a separate sketcher frame are handled here too.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.IonVisualizer;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PharmacophoreArrow;
import beldetia.marvin.space.PharmacophorePoint;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.marvin.space.UsableObject;
import beldetia.marvin.space.WaterVisualizer;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * The popup is its own ActionListener for the items shared across component kinds and for the
 * surface items; each per-kind submenu uses one of the anonymous listeners built in createMenus
 * and createActionListeners.
 */
public class JMSpaceTreePopup extends JPopupMenu implements ActionListener {
    private final GraphicScene graphicScene;
    private final JMSpaceTree tree;
    /**
     * These are passed as the dialog's options, so the dialog returns an index into this array,
     * and element 1 is the default button.
     */
    final static Object[] closeOptions = {"No", "Yes"};
    final static String closeText = "This component will be removed from the scene. Are you sure?";
    final static String closeTitle = "Close Component";

    /**
     * There is one instance per component kind, built once in createMenus and reused on every
     * popup; getMenu returns the one that matches the selection.
     */
    JMenu ligandMenu, proteinMenu, waterMenu, ionMenu,
            phMenu, phaMenu, surfaceMenu, secondaryMenu, qualityMenu;
    /**
     * These hold the surface-type items for molecules and polymers; createMenus puts them in the
     * ligand and protein Properties menus, and getMenu also adds them to the popup itself.
     */
    JMenu surfaceLigandMenu, surfaceProteinMenu;
    JMenuItem saveMenuItem, closeMenuItem, selectNeighborhoodMenuItem, zoomToPocketMenuItem, extendSelectionMenuItem, reduceTriangleCountMenuItem, openMarvinSketch, displayInfo;
    JCheckBoxMenuItem selectedMenuItem, visibleMenuItem, significantDrawing, showVolume, highlighted;
    /**
     * One chooser is reused for every save, so it keeps its directory and chosen filter between
     * saves; it offers mol, cube and pdb filters.
     */
    JFileChooser saveLigandFC;
    /**
     * This is null until the first addMenu. It is never reset, so a second
     * removePreviouslyAddedMenu only tries to remove a menu that is already gone.
     */
    JMenu previouslyAddedMenu = null;

    /**
     * These must exist before the radio submenus are built, because createMenus passes them to the
     * factory; that is why createActionListeners runs first.
     */
    ActionListener drawTypeActionListener, colorTypeActionListener, addHydrogensActionListener, addLonePairsActionListener;

    /**
     * Each list is filled with the radio items of one submenu. setValues searches it to tick the
     * item that matches a property value, and the dispatching listeners test membership in it to
     * tell which component kind a click came from.
     */
    private ArrayList ligandDrawTypes, proteinDrawTypes, waterDrawTypes, ionDrawTypes,
            secondaryDrawTypes;
    private ArrayList phpDrawTypes, phaDrawTypes, surfaceDrawTypes;
    private ArrayList ligandColorTypes, proteinColorTypes, waterColorTypes, ionColorTypes,
            secondaryColorTypes, surfaceColorTypes;

    /**
     * These are the Hydrogens checkboxes for the ligand, macromolecule (pr) and water Draw Type
     * submenus; the shared listener tells them apart by object identity.
     */
    private JCheckBoxMenuItem addHys, praddHys, waddHys;
    private JCheckBoxMenuItem addLps, praddLps, waddLps;


    /**
     * These mirror the selected pharmacophore point's type flags. Which types clear which is
     * decided in the listener built in createMenus.
     */
    private JCheckBoxMenuItem phAcceptor, phDonor, phAromatic, phHydrophobic, phAnionic, phCationic, phExcluded;
    /**
     * These belong to one ButtonGroup and one Quality submenu, which every component kind shares.
     */
    private JRadioButtonMenuItem highMenuItem, mediumMenuItem, lowMenuItem;

    /**
     * The popup and every submenu popup are made heavyweight, so they can be drawn above
     * heavyweight components. Only Selected, Visible and Close are added here; the other items
     * wait for getMenu. Listeners are attached after createMenus, because some of these items are
     * also wired inside it.
     */
    public JMSpaceTreePopup(GraphicScene graphicScene, JMSpaceTree jtree) {
        this.graphicScene = graphicScene;
        this.tree = jtree;
        setLightWeightPopupEnabled(false);
        selectedMenuItem = new JCheckBoxMenuItem("Selected");
        visibleMenuItem = new JCheckBoxMenuItem("Visible");
        highlighted = new JCheckBoxMenuItem("Highlighted");

        saveMenuItem = new JMenuItem("Save as...");

        // The chooser is created once and only read in saveActionPerformed; the filters decide the
        // default format and extension there.
        saveLigandFC = new JFileChooser();
        MolFileFilter mff2 = new MolFileFilter("mol");
        MolFileFilter mff3 = new MolFileFilter("cube");
        MolFileFilter mff4 = new MolFileFilter("pdb");
        saveLigandFC.addChoosableFileFilter(mff2);
        saveLigandFC.addChoosableFileFilter(mff3);
        saveLigandFC.addChoosableFileFilter(mff4);

        closeMenuItem = new JMenuItem("Close");
        closeMenuItem.setActionCommand("Close");

        selectNeighborhoodMenuItem = new JMenuItem("Select neighborhood");
        zoomToPocketMenuItem = new JMenuItem("Zoom to pocket");
        openMarvinSketch = new JMenuItem("Open in MarvinSketch");

        displayInfo = new JMenuItem("Information...");

        // This checks whether the sketch pane class can be loaded. If loading throws, the item
        // stays on the menu but is disabled, and the rest of the popup works as usual.
        try {
            Class.forName("beldetia.marvin.beans.MSketchPane");
        } catch (Exception e) {
            openMarvinSketch.setEnabled(false);
        }


        extendSelectionMenuItem = new JMenuItem("Extend selection to residues");

        // These three stay at the top of the popup for good; the items that getMenu adds are
        // appended after them.
        add(selectedMenuItem);
        add(visibleMenuItem);
        add(closeMenuItem);

        createMenus();

        selectedMenuItem.addActionListener(this);
        visibleMenuItem.addActionListener(this);
        saveMenuItem.addActionListener(this);
        closeMenuItem.addActionListener(this);
        highlighted.addActionListener(this);
        selectNeighborhoodMenuItem.addActionListener(this);
        zoomToPocketMenuItem.addActionListener(this);
        openMarvinSketch.addActionListener(this);
        extendSelectionMenuItem.addActionListener(this);
        displayInfo.addActionListener(this);
    }


    /**
     * Returns the Properties submenu for the current tree selection, or null when nothing is
     * selected, after syncing every control in it. Close and Quality are re-enabled first, because
     * an earlier call may have disabled them. Kind-specific items are then added or removed, and
     * selection, visibility and quality are loaded. A graphic component gets its values loaded
     * here and falls through to the surface, pharmacophore and secondary-structure checks; a
     * molecule visualizer returns early. For example, a PolymerVisualizer owned by a macromolecule
     * gets Close disabled, the protein items added, and proteinMenu returned.
     */
    public JMenu getMenu() {
        UsableObject uo = tree.getLastSelectedObject();

        closeMenuItem.setEnabled(true);
        qualityMenu.setEnabled(true);

        if (uo == null) {
            return null;
        }

        // Container.add on a component that is already a child moves it to the end, so calling
        // this again does not duplicate items.
        if (uo instanceof MoleculeComponent) {
            add(highlighted);
            add(selectNeighborhoodMenuItem);
            add(zoomToPocketMenuItem);
            add(saveMenuItem);
            add(openMarvinSketch);
            add(surfaceLigandMenu);
        } else {
            // Container.remove on a component that is not a child does nothing, so these removals
            // are harmless when the items were never added.
            remove(highlighted);
            remove(selectNeighborhoodMenuItem);
            remove(zoomToPocketMenuItem);
            remove(saveMenuItem);
            remove(openMarvinSketch);
            remove(surfaceLigandMenu);
        }
        // This block runs after the molecule block, so a polymer gets the sketch item back even
        // though the previous else branch removed it.
        if (uo instanceof PolymerVisualizer) {
            add(extendSelectionMenuItem);
            add(openMarvinSketch);
            add(surfaceProteinMenu);
        } else {
            remove(extendSelectionMenuItem);
            remove(surfaceProteinMenu);
        }
        if (uo instanceof MacroMoleculeComponent) {
            add(displayInfo);
        } else {
            remove(displayInfo);
        }

        // Precondition: any selected object that is not a graphic component must be a
        // MoleculeVisualizer, or the cast below throws ClassCastException.
        if (uo.isGraphicComponent()) {
            setGraphicComponentValues(uo.getGraphicComponent());
        } else {
            MoleculeVisualizer mv = (MoleculeVisualizer) uo;
            // A visualizer that belongs to a macromolecule cannot be closed on its own;
            // closeActionPerformed also acts only on graphic components.
            if (mv.getMacroMoleculeComponent() != null) {
                closeMenuItem.setEnabled(false);
            }
            if (mv instanceof MoleculeComponent) {
                setMoleculeVisualizerValues(mv, "Ligand");
                setLigandValues((MoleculeComponent) mv);
                return ligandMenu;
            } else if (mv instanceof WaterVisualizer) {
                setMoleculeVisualizerValues(mv, "Water");
                setWaterValues((WaterVisualizer) mv);
                return waterMenu;
            } else if (mv instanceof IonVisualizer) {
                setMoleculeVisualizerValues(mv, "Ion");
                setIonValues((IonVisualizer) mv);
                return ionMenu;
            } else if (mv instanceof PolymerVisualizer) {
                setMoleculeVisualizerValues(mv, "MacroMolecule");
                setProteinValues((PolymerVisualizer) mv);
                return proteinMenu;
            }
        }
        // Only graphic components, and visualizers of none of the four kinds above, reach these
        // checks. For a surface, Quality stays disabled until the next getMenu call re-enables it.
        if (uo instanceof MolecularSurfaceComponent) {
            setSurfaceValues((MolecularSurfaceComponent) uo);
            qualityMenu.setEnabled(false);
            return surfaceMenu;
        } else if (uo instanceof PharmacophorePoint) {
            setPharmacophoreValues((PharmacophorePoint) uo);
            return phMenu;
        } else if (uo instanceof PharmacophoreArrow) {
            setPharmacophoreArrowValues((PharmacophoreArrow) uo);
            return phaMenu;
        } else if (uo instanceof SecondaryStructureComponent) {
            setSecondaryStructureValues((SecondaryStructureComponent) uo);
            return secondaryMenu;
        }
        // Any other selection gets a new, empty Properties menu, so addMenu always has a menu to
        // attach Quality to.
        return new JMenu("Properties");
    }

    /**
     * Adding qualityMenu gives it a new parent, and a component has only one parent, so the single
     * Quality submenu moves into whichever menu was added last. A null menu, which getMenu returns
     * when nothing is selected, leaves the popup and the remembered menu unchanged.
     */
    public void addMenu(JMenu menu) {
        if (menu == null) {
            return;
        }
        previouslyAddedMenu = menu;
        menu.add(qualityMenu);
        add(menu);
    }

    /**
     * Only the most recently added menu is tracked, so a second addMenu without this call in
     * between leaves the older menu on the popup.
     */
    public void removePreviouslyAddedMenu() {
        if (previouslyAddedMenu != null) {
            remove(previouslyAddedMenu);
        }
    }

    /**
     * This looks up "<componentType>.<type>" first and falls back to the bare type key. If both
     * are missing, it logs the problem and leaves the radio items as they are. Spaces are stripped
     * from each item's label and the label is compared with the value, ignoring case. For example,
     * the label "Secondary Structure" becomes "SecondaryStructure" and matches the value
     * "secondarystructure". When no label matches, nothing is ticked, and the previous selection
     * stays.
     */
    private void setValues(MoleculeVisualizer mv, String type, String componentType, ArrayList rbcontainer) {
        String t = mv.getDrawProperty(componentType + "." + type);
        if (t == null) {
            t = mv.getDrawProperty(type);
        }

        if (t == null) {
            System.out.println(type + " is not properly set in " + componentType + ".");
            return;
        }
        Iterator i = rbcontainer.iterator();
        while (i.hasNext()) {
            JRadioButtonMenuItem rb = (JRadioButtonMenuItem) i.next();
            String s = StringUtil.replaceAll(rb.getText(), " ", "");
            if (s.equalsIgnoreCase(t)) {
                rb.setSelected(true);
            }
        }
    }

    /**
     * This uses the same key fallback and label matching as the MoleculeVisualizer overload,
     * applied to a GraphicComponent's draw properties.
     */
    private void setValues(GraphicComponent gc, String type, String componentType, ArrayList rbcontainer) {
        String t = gc.getDrawProperty(componentType + "." + type);
        if (t == null) {
            t = gc.getDrawProperty(type);
        }

        if (t == null) {
            System.out.println(type + " is not properly set in " + componentType + ".");
            return;
        }
        Iterator i = rbcontainer.iterator();
        while (i.hasNext()) {
            JRadioButtonMenuItem rb = (JRadioButtonMenuItem) i.next();
            String s = StringUtil.replaceAll(rb.getText(), " ", "");
            if (s.equalsIgnoreCase(t)) {
                rb.setSelected(true);
            }
        }
    }

    /**
     * The cast selects the MoleculeVisualizer overload of setValues for this component.
     */
    private void setLigandValues(MoleculeComponent mv) {
        setValues((MoleculeVisualizer) mv, "DrawType", "Ligand", ligandDrawTypes);

        setValues((MoleculeVisualizer) mv, "ColorType", "Ligand", ligandColorTypes);

        // The checkbox is ticked only for the exact string "true"; a missing property or any other
        // value, "TRUE" included, clears it.
        String hydrogens = mv.getDrawProperty("Ligand.Hydrogens");
        addHys.setState((hydrogens != null && hydrogens.equals("true")));

        String lps = mv.getDrawProperty("Ligand.LonePairs");
        addLps.setState((lps != null && lps.equals("true")));

        highlighted.setState(mv.isHighlighted());
    }

    /**
     * Macromolecule keys use the "MacroMolecule" prefix, the same name getMenu passes for its
     * quality lookup.
     */
    private void setProteinValues(PolymerVisualizer mv) {
        setValues(mv, "DrawType", "MacroMolecule", proteinDrawTypes);

        setValues(mv, "ColorType", "MacroMolecule", proteinColorTypes);

        String hydrogens = mv.getDrawProperty("MacroMolecule.Hydrogens");
        praddHys.setState((hydrogens != null && hydrogens.equals("true")));

        String lps = mv.getDrawProperty("MacroMolecule.LonePairs");
        praddLps.setState((lps != null && lps.equals("true")));
    }

    /**
     * The water controls follow the same pattern as the ligand ones, using "Water." keys and the
     * water checkboxes.
     */
    private void setWaterValues(WaterVisualizer mv) {
        setValues(mv, "DrawType", "Water", waterDrawTypes);

        setValues(mv, "ColorType", "Water", waterColorTypes);

        String hydrogens = mv.getDrawProperty("Water.Hydrogens");
        waddHys.setState((hydrogens != null && hydrogens.equals("true")));

        String lps = mv.getDrawProperty("Water.LonePairs");
        waddLps.setState((lps != null && lps.equals("true")));
    }

    /**
     * Ions have no Hydrogens or Lone Pairs items, so only draw type and color type are synced.
     */
    private void setIonValues(IonVisualizer mv) {
        setValues(mv, "DrawType", "Ion", ionDrawTypes);

        setValues(mv, "ColorType", "Ion", ionColorTypes);
    }

    /**
     * The type checkboxes are set straight from the point's flags, so a point that holds
     * combinations the listener would forbid still shows them as they are.
     */
    private void setPharmacophoreValues(PharmacophorePoint ph) {
        setValues(ph, "DrawType", "PharmacophorePoint", phpDrawTypes);
        phAcceptor.setState(ph.isAcceptor());
        phDonor.setState(ph.isDonor());
        phAromatic.setState(ph.isAromatic());
        phHydrophobic.setState(ph.isHydrophobic());
        phAnionic.setState(ph.isAnionic());
        phCationic.setState(ph.isCationic());
        phExcluded.setState(ph.isExcluded());
    }

    private void setPharmacophoreArrowValues(PharmacophoreArrow pha) {
        setValues(pha, "DrawType", "PharmacophoreArrow", phaDrawTypes);
    }

    private void setSurfaceValues(MolecularSurfaceComponent surface) {
        setValues(surface, "DrawType", "Surface", surfaceDrawTypes);
        setValues(surface, "ColorType", "Surface", surfaceColorTypes);
        // volume display is only offered for the electrostatic potential coloring
        showVolume.setEnabled(surface.getColorType() == 7);
        // The saved state is loaded only while the item is enabled; a disabled item keeps whatever
        // tick it showed last.
        if (showVolume.isEnabled()) {
            showVolume.setState(surface.isVolumeVisible());
        }
    }

    private void setSecondaryStructureValues(SecondaryStructureComponent ssc) {
        setValues(ssc, "DrawType", "SecondaryStructure", secondaryDrawTypes);
        setValues(ssc, "ColorType", "SecondaryStructure", secondaryColorTypes);
    }

    /**
     * Maps the integer rendering quality to a radio item: 2 selects Medium, 3 selects High, and
     * any other value, for example 0 or 1, falls to Low.
     */
    private void setGraphicComponentValues(GraphicComponent gc) {
        selectedMenuItem.setState(gc.isSelected());
        visibleMenuItem.setState(gc.isVisible());

        int quality = gc.getRenderingQuality();
        switch (quality) {
            case 2:
                mediumMenuItem.setSelected(true);
                break;
            case 3:
                highMenuItem.setSelected(true);
                break;
            default:
                lowMenuItem.setSelected(true);
        }
    }

    /**
     * The quality comes from the string property "<name>.Quality", compared ignoring case. A
     * missing value is logged, and an unrecognized value such as "best" leaves the previous radio
     * selection in place.
     */
    private void setMoleculeVisualizerValues(MoleculeVisualizer mv, String name) {
        selectedMenuItem.setState(mv.isSelected());
        visibleMenuItem.setState(mv.isVisible());

        String quality = mv.getDrawProperty(name + ".Quality");
        if (quality == null) {
            System.out.println("Quality is not properly set in " + name + ".");
        } else if (quality.equalsIgnoreCase("High")) {
            highMenuItem.setSelected(true);
        } else if (quality.equalsIgnoreCase("Medium")) {
            mediumMenuItem.setSelected(true);
        } else if (quality.equalsIgnoreCase("Low")) {
            lowMenuItem.setSelected(true);
        }
    }

    /**
     * Builds every submenu and control once, in a fixed order: listeners first, because they are
     * handed to the factory, then the radio submenus, checkboxes and surface items, then the menu
     * layout, and finally the wiring of the listeners defined here.
     */
    private void createMenus() {
        GuiFactory guiFactory = new GuiFactory();

        createActionListeners();

        ligandMenu = new JMenu("Properties");
        // Each submenu popup is made heavyweight as well; otherwise it could open as a lightweight
        // popup even though the main popup is heavyweight.
        ligandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        proteinMenu = new JMenu("Properties");
        proteinMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        waterMenu = new JMenu("Properties");
        waterMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        ionMenu = new JMenu("Properties");
        ionMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        phMenu = new JMenu("Properties");
        phMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        phaMenu = new JMenu("Properties");
        phaMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        surfaceMenu = new JMenu("Properties");
        surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        secondaryMenu = new JMenu("Properties");
        secondaryMenu.getPopupMenu().setLightWeightPopupEnabled(false);

        ligandDrawTypes = new ArrayList();
        // The empty list passed in is the one that setValues and the dispatching listener search
        // later, so each radio submenu needs its own list.
        JMenu dligandMenu = guiFactory.getRadioButtonMenu("Draw Type", GuiFactory.ligandDrawTypes, ligandDrawTypes, this.drawTypeActionListener);
        proteinDrawTypes = new ArrayList();
        JMenu dproteinMenu = guiFactory.getRadioButtonMenu("Draw Type", GuiFactory.proteinDrawTypes, proteinDrawTypes, this.drawTypeActionListener);
        secondaryDrawTypes = new ArrayList();
        JMenu dsecondaryMenu = guiFactory.getRadioButtonMenu("Draw Type", GuiFactory.secondaryDrawTypes, secondaryDrawTypes, this.drawTypeActionListener);
        waterDrawTypes = new ArrayList();
        JMenu dwaterMenu = guiFactory.getRadioButtonMenu("Draw Type", GuiFactory.waterDrawTypes, waterDrawTypes, this.drawTypeActionListener);
        ionDrawTypes = new ArrayList();
        JMenu dionMenu = guiFactory.getRadioButtonMenu("Draw Type", GuiFactory.ionDrawTypes, ionDrawTypes, this.drawTypeActionListener);
        // For setValues to tick these labels, they must equal the stored draw-type values once
        // spaces are removed, ignoring case.
        String[] phpdt = {"Dotted", "Mesh", "Solid", "Transparent"};
        phpDrawTypes = new ArrayList();
        JMenu dtphMenu = guiFactory.getRadioButtonMenu("Draw Type", phpdt, phpDrawTypes, this.drawTypeActionListener);
        String[] phadt = {"Mesh", "Solid", "Transparent"};
        phaDrawTypes = new ArrayList();
        JMenu dtphaMenu = guiFactory.getRadioButtonMenu("Draw Type", phadt, phaDrawTypes, this.drawTypeActionListener);
        String[] surfdt = {"Dot", "Mesh", "Solid", "Transparent"};
        surfaceDrawTypes = new ArrayList();
        JMenu sdtMenu = guiFactory.getRadioButtonMenu("Draw Type", surfdt, surfaceDrawTypes, this.drawTypeActionListener);


        // Labels keep their punctuation, so "B-factor" matches only a property value of
        // "B-factor", ignoring case; "Secondary Structure" matches "SecondaryStructure".
        String[] lct = {"Constant", "CPK"};
        ligandColorTypes = new ArrayList();
        JMenu cligandMenu = guiFactory.getRadioButtonMenu("Color Type", lct, ligandColorTypes, this.colorTypeActionListener);
        String[] pct = {"Constant", "CPK", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
        proteinColorTypes = new ArrayList();
        JMenu cproteinMenu = guiFactory.getRadioButtonMenu("Color Type", pct, proteinColorTypes, this.colorTypeActionListener);
        String[] wct = {"Constant", "CPK"};
        waterColorTypes = new ArrayList();
        JMenu cwaterMenu = guiFactory.getRadioButtonMenu("Color Type", wct, waterColorTypes, this.colorTypeActionListener);
        String[] ict = {"Constant", "CPK"};
        ionColorTypes = new ArrayList();
        JMenu cionMenu = guiFactory.getRadioButtonMenu("Color Type", ict, ionColorTypes, this.colorTypeActionListener);
        String[] surfct = {"Constant", "Atom Type", "Residue Type", "Chain Type", "Electrostatic Potential",
                "Secondary Structure Type", "Rainbow", "B-factor"};
        surfaceColorTypes = new ArrayList();
        JMenu csurfaceMenu = guiFactory.getRadioButtonMenu("Color Type", surfct, this.surfaceColorTypes, this.colorTypeActionListener);
        String[] secct = {"Constant", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
        secondaryColorTypes = new ArrayList();
        JMenu csecondaryMenu = guiFactory.getRadioButtonMenu("Color Type", secct, secondaryColorTypes, this.colorTypeActionListener);

        surfaceLigandMenu = new JMenu("Surface");
        surfaceLigandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        surfaceProteinMenu = new JMenu("Surface");
        surfaceProteinMenu.getPopupMenu().setLightWeightPopupEnabled(false);

        JMenu tphMenu = new JMenu("Type");
        tphMenu.getPopupMenu().setLightWeightPopupEnabled(false);

        // These starting ticks last only until the set*Values methods overwrite them from the
        // selected object's properties.
        addHys = new JCheckBoxMenuItem("Hydrogens", false);
        praddHys = new JCheckBoxMenuItem("Hydrogens", false);
        waddHys = new JCheckBoxMenuItem("Hydrogens", false);

        addLps = new JCheckBoxMenuItem("Lone Pairs", true);
        praddLps = new JCheckBoxMenuItem("Lone Pairs", true);
        waddLps = new JCheckBoxMenuItem("Lone Pairs", false);

        // The action command, not the label, is passed to computeSurface, which is why "Solvent
        // accessible" is sent as "Solvent-accessible". Separate items are built for the ligand and
        // protein menus, since one component can sit in only one menu.
        JMenuItem lshowVDW = new JMenuItem("van der Waals");
        lshowVDW.setActionCommand("van der Waals");
        JMenuItem lshowSAS = new JMenuItem("Solvent accessible");
        lshowSAS.setActionCommand("Solvent-accessible");
        JMenuItem lshowGauss = new JMenuItem("Blobby");
        lshowGauss.setActionCommand("Blobby");
        JMenuItem lshowConnolly = new JMenuItem("Connolly");
        lshowConnolly.setActionCommand("Connolly");

        JMenuItem showVDW = new JMenuItem("van der waals");
        showVDW.setActionCommand("van der Waals");
        JMenuItem showSAS = new JMenuItem("Solvent accessible");
        showSAS.setActionCommand("Solvent-accessible");
        JMenuItem showGauss = new JMenuItem("Blobby");
        showGauss.setActionCommand("Blobby");
        JMenuItem showConnolly = new JMenuItem("Connolly");
        showConnolly.setActionCommand("Connolly");

        // These surface controls go to the popup's own actionPerformed, which tells them apart by
        // source identity.
        reduceTriangleCountMenuItem = new JMenuItem("Reduce triangle count");
        reduceTriangleCountMenuItem.setActionCommand("Surface.Simplification");
        significantDrawing = new JCheckBoxMenuItem("Significant drawing");
        significantDrawing.setActionCommand("Surface.SignificantDrawing");
        showVolume = new JCheckBoxMenuItem("Show Volume");
        showVolume.setActionCommand("Surface.ShowVolume");

        // Each action command here is the property key that phTypeChanged sends to the scene along
        // with the box's state.
        phAcceptor = new JCheckBoxMenuItem("Acceptor", true);
        phAcceptor.setActionCommand("PharmacophorePoint.Acceptor");
        phDonor = new JCheckBoxMenuItem("Donor", false);
        phDonor.setActionCommand("PharmacophorePoint.Donor");
        phHydrophobic = new JCheckBoxMenuItem("Hydrophobic", false);
        phHydrophobic.setActionCommand("PharmacophorePoint.Hydrophobic");
        phAromatic = new JCheckBoxMenuItem("Aromatic", false);
        phAromatic.setActionCommand("PharmacophorePoint.Aromatic");
        phAnionic = new JCheckBoxMenuItem("Anionic", false);
        phAnionic.setActionCommand("PharmacophorePoint.Anionic");
        phCationic = new JCheckBoxMenuItem("Cationic", false);
        phCationic.setActionCommand("PharmacophorePoint.Cationic");
        phExcluded = new JCheckBoxMenuItem("Excluded", false);
        phExcluded.setActionCommand("PharmacophorePoint.Excluded");

        // Medium starts selected so the group shows a value before the first sync; the ButtonGroup
        // keeps exactly one of the three selected after that.
        qualityMenu = new JMenu("Quality");
        qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        highMenuItem = new JRadioButtonMenuItem("High");
        highMenuItem.setActionCommand("High");
        mediumMenuItem = new JRadioButtonMenuItem("Medium");
        mediumMenuItem.setSelected(true);
        mediumMenuItem.setActionCommand("Medium");
        lowMenuItem = new JRadioButtonMenuItem("Low");
        lowMenuItem.setActionCommand("Low");
        ButtonGroup qualitybg = new ButtonGroup();
        qualitybg.add(highMenuItem);
        qualitybg.add(mediumMenuItem);
        qualitybg.add(lowMenuItem);

        // The Hydrogens and Lone Pairs checkboxes are appended below the radio items of each Draw
        // Type submenu.
        dligandMenu.add(addHys);
        dligandMenu.add(addLps);

        dproteinMenu.add(praddHys);
        dproteinMenu.add(praddLps);

        dwaterMenu.add(waddHys);
        dwaterMenu.add(waddLps);

        // The pharmacophore Properties menu has a Type submenu of checkboxes, followed by the Draw
        // Type radio submenu.
        phMenu.add(tphMenu);
        tphMenu.add(phAcceptor);
        tphMenu.add(phDonor);
        tphMenu.add(phHydrophobic);
        tphMenu.add(phAromatic);
        tphMenu.add(phAnionic);
        tphMenu.add(phCationic);
        tphMenu.add(phExcluded);
        phMenu.add(dtphMenu);

        phaMenu.add(dtphaMenu);

        // In both Surface menus, Connolly, van der Waals and solvent-accessible come first, then a
        // separator, then Blobby.
        surfaceLigandMenu.add(lshowConnolly);
        surfaceLigandMenu.add(lshowVDW);
        surfaceLigandMenu.add(lshowSAS);
        surfaceLigandMenu.addSeparator();
        surfaceLigandMenu.add(lshowGauss);

        surfaceProteinMenu.add(showConnolly);
        surfaceProteinMenu.add(showVDW);
        surfaceProteinMenu.add(showSAS);
        surfaceProteinMenu.addSeparator();
        surfaceProteinMenu.add(showGauss);


        qualityMenu.add(highMenuItem);
        qualityMenu.add(mediumMenuItem);
        qualityMenu.add(lowMenuItem);

        ligandMenu.add(dligandMenu);
        ligandMenu.add(cligandMenu);
        ligandMenu.add(surfaceLigandMenu);

        proteinMenu.add(dproteinMenu);
        proteinMenu.add(cproteinMenu);
        proteinMenu.add(surfaceProteinMenu);

        waterMenu.add(dwaterMenu);
        waterMenu.add(cwaterMenu);

        ionMenu.add(dionMenu);
        ionMenu.add(cionMenu);

        // The surface Properties menu lists its checkboxes and the simplification item before the
        // draw-type and color-type submenus.
        surfaceMenu.add(significantDrawing);
        surfaceMenu.add(showVolume);
        surfaceMenu.add(reduceTriangleCountMenuItem);
        surfaceMenu.add(sdtMenu);
        surfaceMenu.add(csurfaceMenu);

        secondaryMenu.add(dsecondaryMenu);
        secondaryMenu.add(csecondaryMenu);

        // checking a pharmacophore type clears the types that cannot be combined with it
        ActionListener phTypeActionListener = new ActionListener() {
            // For example, ticking Excluded sends its own state, then clears each of the other six
            // that is ticked and sends "false" for each one. The clearing runs even when the
            // clicked box was just unticked.
            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == phAcceptor) {
                    phTypeChanged(phAcceptor,
                            new JCheckBoxMenuItem[]{
                                    phExcluded,
                                    phHydrophobic
                            }
                    );
                } else if (evt.getSource() == phDonor) {
                    phTypeChanged(phDonor,
                            new JCheckBoxMenuItem[]{
                                    phExcluded,
                                    phHydrophobic
                            }
                    );
                } else if (evt.getSource() == phHydrophobic) {
                    phTypeChanged(phHydrophobic,
                            new JCheckBoxMenuItem[]{
                                    phExcluded,
                                    phDonor,
                                    phAcceptor
                            }
                    );
                } else if (evt.getSource() == phAromatic) {
                    phTypeChanged(phAromatic,
                            new JCheckBoxMenuItem[]{
                                    phExcluded
                            }
                    );
                } else if (evt.getSource() == phAnionic) {
                    phTypeChanged(phAnionic,
                            new JCheckBoxMenuItem[]{
                                    phExcluded,
                                    phCationic
                            }
                    );
                } else if (evt.getSource() == phCationic) {
                    phTypeChanged(phCationic,
                            new JCheckBoxMenuItem[]{
                                    phExcluded,
                                    phAnionic
                            }
                    );
                } else if (evt.getSource() == phExcluded) {
                    phTypeChanged(phExcluded,
                            new JCheckBoxMenuItem[]{
                                    phAcceptor,
                                    phDonor,
                                    phHydrophobic,
                                    phAromatic,
                                    phAnionic,
                                    phCationic
                            }
                    );
                }
            }
        };
        // Sends "MacroMolecule.SecondaryStructure.<command>" with the check box's state as "true"
        // or "false". The cast means the source must be a JCheckBoxMenuItem.
        ActionListener secondaryTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UsableObject obj = tree.getLastSelectedObject();
                if (obj != null) {
                    graphicScene.processComponentEvent(obj, "MacroMolecule.SecondaryStructure." + evt.getActionCommand(),
                            "" + ((JCheckBoxMenuItem) evt.getSource()).getState());
                    graphicScene.refresh();
                }
            }
        };
        // The radio item's command, "High", "Medium" or "Low", is sent as the value of the
        // "Quality" key.
        ActionListener qualityActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UsableObject obj = tree.getLastSelectedObject();
                if (obj != null) {
                    graphicScene.processComponentEvent(obj, "Quality", evt.getActionCommand());
                    graphicScene.refresh();
                }
            }
        };
        // The cast assumes a molecule visualizer is selected; getMenu adds these items only for
        // molecule components and polymer visualizers. The surface is computed before the event is
        // registered and the scene is refreshed.
        ActionListener showSurfaceActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UsableObject obj = tree.getLastSelectedObject();
                if (obj != null) {
                    MoleculeVisualizer mv = (MoleculeVisualizer) obj;
                    graphicScene.getEventHandler().computeSurface(mv, evt.getActionCommand());
                    graphicScene.getEventHandler().registerEvent("ShowSurface", evt.getActionCommand(), obj);
                    graphicScene.refresh();
                }
            }
        };
        phAcceptor.addActionListener(phTypeActionListener);
        phDonor.addActionListener(phTypeActionListener);
        phHydrophobic.addActionListener(phTypeActionListener);
        phAromatic.addActionListener(phTypeActionListener);
        phAnionic.addActionListener(phTypeActionListener);
        phCationic.addActionListener(phTypeActionListener);
        phExcluded.addActionListener(phTypeActionListener);
        highMenuItem.addActionListener(qualityActionListener);
        mediumMenuItem.addActionListener(qualityActionListener);
        lowMenuItem.addActionListener(qualityActionListener);
        lshowVDW.addActionListener(showSurfaceActionListener);
        lshowSAS.addActionListener(showSurfaceActionListener);
        lshowGauss.addActionListener(showSurfaceActionListener);
        lshowConnolly.addActionListener(showSurfaceActionListener);
        showVDW.addActionListener(showSurfaceActionListener);
        showSAS.addActionListener(showSurfaceActionListener);
        showGauss.addActionListener(showSurfaceActionListener);
        showConnolly.addActionListener(showSurfaceActionListener);

        // One listener serves all three Hydrogens boxes and works out the property prefix from
        // which box fired.
        addHys.addActionListener(addHydrogensActionListener);
        praddHys.addActionListener(addHydrogensActionListener);
        waddHys.addActionListener(addHydrogensActionListener);

        addLps.addActionListener(addLonePairsActionListener);
        praddLps.addActionListener(addLonePairsActionListener);
        waddLps.addActionListener(addLonePairsActionListener);

        // These surface controls are dispatched by the popup's own actionPerformed rather than by
        // a dedicated listener.
        reduceTriangleCountMenuItem.addActionListener(this);
        significantDrawing.addActionListener(this);
        showVolume.addActionListener(this);

    }

    /**
     * Each dispatcher finds the list that contains the clicked item and forwards the matching
     * component-type prefix. For example, "Mesh" in the pharmacophore-arrow submenu is not in the
     * surface, ligand, protein, water, ion or pharmacophore-point lists. It is found in
     * phaDrawTypes and sent as "PharmacophoreArrow.DrawType". Every list holds its own items, so
     * at most one branch matches.
     */
    private void createActionListeners() {
        this.drawTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (surfaceDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("Surface", e);
                } else if (ligandDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("Ligand", e);
                } else if (proteinDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("MacroMolecule", e);
                } else if (waterDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("Water", e);
                } else if (ionDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("Ion", e);
                } else if (phpDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("PharmacophorePoint", e);
                } else if (phaDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("PharmacophoreArrow", e);
                } else if (secondaryDrawTypes.contains(source)) {
                    componentDrawTypeActionPerformed("SecondaryStructure", e);
                }
            }
        };

        this.colorTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (ligandColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("Ligand", e);
                } else if (proteinColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("MacroMolecule", e);
                } else if (waterColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("Water", e);
                } else if (ionColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("Ion", e);
                } else if (surfaceColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("Surface", e);
                } else if (secondaryColorTypes.contains(source)) {
                    componentColorTypeActionPerformed("SecondaryStructure", e);
                }

            }
        };

        // With no selection, the listener returns before refreshing. A source that matches none of
        // the three boxes still triggers a refresh.
        this.addHydrogensActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UsableObject obj = tree.getLastSelectedObject();
                if (obj == null) {
                    return;
                }
                if (evt.getSource() == addHys) {
                    graphicScene.processComponentEvent(obj, "Ligand.Hydrogens", "" + addHys.getState());
                } else if (evt.getSource() == praddHys) {
                    graphicScene.processComponentEvent(obj, "MacroMolecule.Hydrogens", "" + praddHys.getState());
                } else if (evt.getSource() == waddHys) {
                    graphicScene.processComponentEvent(obj, "Water.Hydrogens", "" + waddHys.getState());
                }
                graphicScene.refresh();
            }
        };
        this.addLonePairsActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UsableObject obj = tree.getLastSelectedObject();
                if (obj == null) {
                    return;
                }
                if (evt.getSource() == addLps) {
                    graphicScene.processComponentEvent(obj, "Ligand.LonePairs", "" + addLps.getState());
                } else if (evt.getSource() == praddLps) {
                    graphicScene.processComponentEvent(obj, "MacroMolecule.LonePairs", "" + praddLps.getState());
                } else if (evt.getSource() == waddLps) {
                    graphicScene.processComponentEvent(obj, "Water.LonePairs", "" + waddLps.getState());
                }
                graphicScene.refresh();
            }
        };
    }

    /**
     * Sends the clicked box's state first, then for each conflicting box that is ticked, unticks
     * it and sends "false" for it. setState fires no ActionEvent, so unticking does not re-enter
     * the listener. Boxes that are already unticked send nothing, and the scene is refreshed once
     * at the end.
     */
    private void phTypeChanged(JCheckBoxMenuItem phCheckBox, JCheckBoxMenuItem[] excluded) {
        UsableObject obj = tree.getLastSelectedObject();
        if (obj != null) {
            graphicScene.processComponentEvent(obj, phCheckBox.getActionCommand(), "" + phCheckBox.getState());
            for (int i = 0; i < excluded.length; i++) {
                if (excluded[i].getState()) {
                    excluded[i].setState(false);
                    graphicScene.processComponentEvent(obj, excluded[i].getActionCommand(), "" + excluded[i].getState());
                }
            }

            graphicScene.refresh();
        }
    }


    /**
     * The event key is "<componentType>.DrawType", and the value is the clicked radio item's
     * action command; for example, a surface item sends "Surface.DrawType".
     */
    private void componentDrawTypeActionPerformed(String componentType, ActionEvent evt) {
        UsableObject obj = tree.getLastSelectedObject();
        if (obj != null) {
            graphicScene.processComponentEvent(obj, componentType + ".DrawType", evt.getActionCommand());
            graphicScene.refresh();
        }
    }

    /**
     * This mirrors the draw-type path with the key "<componentType>.ColorType"; nothing happens
     * without a selection.
     */
    private void componentColorTypeActionPerformed(String componentType, ActionEvent evt) {
        UsableObject obj = tree.getLastSelectedObject();
        if (obj != null) {
            graphicScene.processComponentEvent(obj, componentType + ".ColorType", evt.getActionCommand());
            graphicScene.refresh();
        }
    }

    /**
     * Dispatches on the event source for the popup's shared and surface items, then always
     * refreshes the scene, even when no branch matched. The Selected and Visible branches use the
     * selection without a null check, so they need an object to be selected.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == selectedMenuItem) {
            UsableObject uo = tree.getLastSelectedObject();
            // The checkbox's new state decides between select and unSelect, and the matching event
            // is registered with an empty value.
            if (selectedMenuItem.getState()) {
                uo.select();
                graphicScene.getEventHandler().registerEvent("select", "", uo);
            } else {
                uo.unSelect();
                graphicScene.getEventHandler().registerEvent("unSelect", "", uo);
            }
        } else if (source == visibleMenuItem) {
            tree.getLastSelectedObject().setVisible(visibleMenuItem.getState());
            graphicScene.getEventHandler().registerEvent("setVisible", "" + visibleMenuItem.getState(),
                    tree.getLastSelectedObject());
            // The tree is rebuilt only when the selected node has children; a leaf node is left as
            // it is.
            if (!tree.getLastSelectedNode().isLeaf()) {
                tree.refreshTree();
            }
        } else if (source == saveMenuItem) {
            saveActionPerformed();
        } else if (source == closeMenuItem) {
            closeActionPerformed();
        } else if (source == this.openMarvinSketch) {
            openMarvinSketch();
        } else if (source == this.displayInfo) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj instanceof MacroMoleculeComponent) {
                try {
                    PDBInfo pdbInfo = new PDBInfo(graphicScene, ((MacroMoleculeComponent) obj).getMacroMolecule());
                    pdbInfo.setVisible(true);
                } catch (Exception ex) {
                    graphicScene.getEventHandler().handleMyErrors(ex, "Error");
                }
            }
        } else if (source == highlighted) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj instanceof MoleculeComponent) {
                ((MoleculeComponent) obj).setHighlighted(highlighted.getState());
            }
        } else if (source == selectNeighborhoodMenuItem) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj instanceof MoleculeComponent) {
                // The molecule's box is loaded into a new BoundingBox, which is extended by 2.0;
                // the active cell then selects the component elements inside it.
                BoundingBox bb = new BoundingBox();
                bb.setWithCondition(((MoleculeComponent) obj).getBoundingBox());
                bb.extend(2.0f);
                graphicScene.getActiveCell().selectComponentElementsInside(bb);
            }
        } else if (source == zoomToPocketMenuItem) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj instanceof MoleculeComponent) {
                MoleculeComponent mc = (MoleculeComponent) obj;
                graphicScene.getEventHandler().zoomToPocket(mc);
            }
        } else if (source == extendSelectionMenuItem) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj instanceof PolymerVisualizer) {
                ((PolymerVisualizer) obj).extendSelectionToResidues();
            }
        } else if (source == reduceTriangleCountMenuItem) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj != null && (obj instanceof MolecularSurfaceComponent)) {
                graphicScene.getEventHandler().surfaceSimplification((MolecularSurfaceComponent) obj);
            }

        } else if (source == significantDrawing) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj != null && (obj instanceof MolecularSurfaceComponent)) {
                try {
                    // The event is registered before the drawing mode changes, and an exception
                    // from either step goes to the scene's error handler.
                    graphicScene.getEventHandler().registerEvent("exclusiveDrawing",
                            "" + significantDrawing.getState(), obj);
                    ((MolecularSurfaceComponent) obj).setExclusiveDrawing(significantDrawing.getState());
                } catch (Exception ex) {
                    graphicScene.getEventHandler().handleMyErrors(ex, "Error");
                }
            }
        } else if (source == showVolume) {
            UsableObject obj = tree.getLastSelectedObject();
            if (obj != null && (obj instanceof MolecularSurfaceComponent)) {
                ((MolecularSurfaceComponent) obj).showVolume(showVolume.getState());
            }
        }
        // This refresh runs after every branch, including the save and sketch dialogs.
        graphicScene.refresh();
    }

    /**
     * Reads the file from the chooser, settles on an extension and a format, confirms any
     * overwrite, and writes the molecule text. Only a MoleculeComponent supplies a molecule, and
     * getMenu adds the save item only for those. When an overwrite is declined, the method calls
     * itself to reopen the dialog; cancelling the dialog ends the save.
     */
    private void saveActionPerformed() {
        UsableObject obj = tree.getLastSelectedObject();

        Molecule mol = null;

        if (obj instanceof MoleculeComponent) {
            mol = ((MoleculeComponent) obj).getMolecule();
        }

        int returnVal = saveLigandFC.showSaveDialog(graphicScene);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            if (saveLigandFC.getSelectedFile() == null) {
                return;
            }
            // overwrite declined: ask for another file instead
            if (confirmOverwrite(saveLigandFC.getSelectedFile()) == 1) {
                saveActionPerformed();
                return;
            }
            File newfile = saveLigandFC.getSelectedFile();
            FileFilter ff = saveLigandFC.getFileFilter();
            MolFileFilter mff = null;
            String fmt = null;
            // The extension is lower case; when the name has none, it is null, which is the case
            // the code below handles.
            String ext = MFileFormatUtil.getFileExtensionLC(newfile);
            // When a MolFileFilter is active, its format is the first candidate. A name without an
            // extension gets the filter's extension appended; for example, "ligand" with the pdb
            // filter becomes "ligand.<filter extension>".
            if (ff instanceof MolFileFilter) {
                mff = (MolFileFilter) ff;
                fmt = mff.getFormat();
                if (ext == null) {
                    ext = mff.getExtension();
                    newfile = new File(newfile.getPath() + "." + ext);
                }
            }
            // The extension can still be null only when no extension was available from the name
            // or the filter; the format name then serves as the extension.
            if (ext == null) {
                if (fmt != null) {
                    ext = fmt;
                    newfile = new File(newfile.getPath() + "." + ext);
                }
            } else {
                // The format is worked out again from the extension unless the filter accepts the
                // file. The exception is a sybyl format with a ".mol" extension, which keeps
                // sybyl.
                if ((mff == null || !mff.accept(newfile)) &&
                        (fmt == null || !fmt.equals("sybyl") || !ext.equals("mol"))) {
                    fmt = MFileFormatUtil.getMostLikelyMolFormat("." + ext);
                }
            }
            // Without a format, the user gets an error dialog and nothing is written.
            if (fmt == null) {
                JOptionPane.showMessageDialog(null,
                        "Cannot determine output format from extension for file " + newfile.getName(),
                        "Unknown output file format",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // the name may have gained an extension above, so the written file is checked as well
            if (!newfile.equals(saveLigandFC.getSelectedFile()) && confirmOverwrite(newfile) == 1) {
                saveActionPerformed();
                return;
            }
            // The molecule is turned into text in the chosen format, and the file is written in
            // full, replacing any earlier content.
            save(newfile, mol.toFormat(fmt));
        }
    }

    /**
     * Only graphic components can be closed, after the user confirms; the dialog offers "Yes" as
     * the default button.
     */
    private void closeActionPerformed() {
        UsableObject obj = tree.getLastSelectedObject();
        if (obj != null && obj.isGraphicComponent()) {
            int n = JOptionPane.showOptionDialog(tree, closeText, closeTitle,
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, closeOptions, closeOptions[1]);
            // Because of the option order, n is 0 for "No" and 1 for "Yes". Removal happens only
            // for "Yes", removing the component from the scene and its node from the tree.
            if (n == 1) {
                graphicScene.removeComponent(obj.getGraphicComponent());
                tree.removeCurrentNode();
                graphicScene.refresh();
            }
        }
    }

    /**
     * Opens a new frame holding a sketch pane. If a molecule component is selected, its molecule
     * is loaded into the pane and the component is hidden. The pane's molecule is then added to
     * the scene as a new component, and a listener replaces that component each time the sketch
     * changes. The frame is disposed on close.
     */
    private void openMarvinSketch() {
        JFrame frame = new JFrame();
        frame.setTitle("MarvinSketch");
        MSpaceEasy.setIconImage(frame);
        MSketchPane sp = new MSketchPane();
        if (tree.getLastSelectedObject() instanceof MoleculeComponent) {
            MoleculeComponent mc = (MoleculeComponent) tree.getLastSelectedObject();
            sp.setMol(mc.getMolecule());
            mc.setVisible(false);
        }
        MoleculeComponent newmc = null;
        try {
            newmc = graphicScene.getEventHandler().setMoleculeWithoutChange(sp.getMol(), false);
            graphicScene.refresh();
        } catch (Exception e) {
            graphicScene.getEventHandler().handleMyErrors(e, "Error");
        }
        // Anonymous classes can capture only final or effectively final locals, so the component
        // is copied here for the listener.
        final MoleculeComponent molc = newmc;
        // keeps the scene in sync with the molecule edited in the sketcher
        PropertyChangeListener pcl = new PropertyChangeListener() {
            // Each sketcher frame has its own state: on the first "mol" event, the component added
            // above is adopted as the one to replace.
            MoleculeComponent mc = null;
            boolean first = true;

            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equalsIgnoreCase("mol")) {
                    try {
                        if (first) {
                            mc = molc;
                            first = false;
                        }
                        // Removal is skipped when the component is null or no longer in the scene,
                        // for example if it was closed from the tree in the meantime.
                        if (mc != null && graphicScene.containsComponent(mc)) {
                            graphicScene.removeComponent(mc);
                            graphicScene.getEventHandler().updateSelectionBar(mc);
                        }
                        // A clone of the sketch's molecule is added, and the new component becomes
                        // the one the next change will replace.
                        mc = graphicScene.getEventHandler().setMoleculeWithoutChange(sp.getMol().cloneMolecule(), false);
                        graphicScene.refresh();
                    } catch (Exception e) {
                        graphicScene.getEventHandler().handleMyErrors(e, "Error");
                    }
                }
            }
        };
        sp.addPropertyChangeListener(pcl);
        frame.getContentPane().add(sp);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * A null string becomes an empty buffer; simpleWrite then writes a single line separator,
     * because its loop always runs once.
     */
    private boolean save(File f, String moleculeStr) {

        StringBuffer sb = new StringBuffer();
        if (moleculeStr != null) {
            sb.append(moleculeStr);
        }

        return simpleWrite(f, sb.toString(), false);
    }

    /**
     * Rewrites the text line by line in UTF-8, ending each '\n'-terminated piece with the platform
     * line separator. For example, "A\nB\n" writes "A" and "B", each followed by a separator, and
     * stops when the index reaches 4, so the trailing newline adds no empty line. An IOException
     * is passed to the error handler, and false is returned.
     */
    private boolean simpleWrite(File f, String molstr, boolean append) {
        String eol = System.getProperty("line.separator");
        try {
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f.getPath(), append), "UTF-8");
            int index = 0;
            do {
                int eolindex = molstr.indexOf('\n', index);
                if (eolindex == -1) {
                    eolindex = molstr.length();
                }
                fw.write(molstr.substring(index, eolindex));
                fw.write(eol);
                index = eolindex + 1;
            } while (index < molstr.length());
            fw.close();
            return true;
        } catch (IOException ex) {
            graphicScene.getEventHandler().handleMyErrors(ex, "Error");
            return false;
        }
    }

    /**
     * Returns 0 if the existing file may be overwritten, 1 if not, 2 if the file does not exist.
     */
    private int confirmOverwrite(File f) {
        // Closing the dialog counts as not OK and returns 1. Callers treat only 1 as "choose
        // another file", so both 0 and 2 let the save go ahead.
        if (f.exists()) {
            int mode = JOptionPane.showConfirmDialog(graphicScene,
                    "File " + f.getName() + " exists. Overwrite?",
                    "File exists", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            return mode == JOptionPane.OK_OPTION ? 0 : 1;
        }
        return 2;
    }
}

package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The sketcher's menus (SketchPanel.xml) and the actions they offer. */
public class SketchMenusTest {

    private SketchPanel panel;

    private JFrame frame;

    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 2.31, 1.33, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, o));
        return m;
    }

    private void createSketcher() throws Exception {
        // The sketcher's menus need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MSketchPane pane = new MSketchPane();
                pane.setMol(ethanol());
                panel = (SketchPanel)pane.getMolPanel();
                // shown in a window, as pasting fits the structure to the canvas
                frame = new JFrame();
                frame.setContentPane(pane);
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });
    }

    @After
    public void closeSketcher() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    private Action action(String id) {
        return panel.getGUIModule().getActions().getAction(id);
    }

    /** Performs a menu action as its menu item does; fails if it throws or does not return. */
    private void perform(String id) throws Exception {
        final Action a = action(id);
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    a.actionPerformed(new ActionEvent(panel, 0, null));
                } catch (Throwable t) {
                    error[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue(id + " did not return", done.await(20, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw new AssertionError(id, error[0]);
        }
    }

    private int atomCount() throws Exception {
        final int[] n = new int[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                n[0] = panel.getEditor().getMol().getAtomCount();
            }
        });
        return n[0];
    }

    private static List<Element> elements(Document doc, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element)nodes.item(i));
        }
        return result;
    }

    private static void findClasses(File dir, String pkg, List<String> result) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                findClasses(f, pkg + "." + f.getName(), result);
            } else if (f.getName().endsWith(".class")) {
                result.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    /**
     * Each action class of the sketcher that a menu can make (public, concrete, with a public
     * constructor without arguments) is registered in SketchPanel.xml, and each registered action
     * is offered by the menu bar or a popup.
     */
    @Test
    public void everyActionIsInAMenuOrPopup() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(SketchPanel.class.getResourceAsStream("SketchPanel.xml"));
        Set<String> registered = new HashSet<String>();
        List<String> ids = new ArrayList<String>();
        for (Element a : elements(doc, "action")) {
            registered.add(a.getAttribute("class"));
            ids.add(a.getAttribute("id"));
        }
        Set<String> offered = new HashSet<String>();
        for (Element item : elements(doc, "item")) {
            offered.add(item.getAttribute("id"));
        }
        for (String id : ids) {
            assertTrue(id + " is in no menu", offered.contains(id));
        }

        List<String> classes = new ArrayList<String>();
        File dir = new File(SketchPanel.class.getResource("actions/CutAction.class").toURI());
        findClasses(dir.getParentFile(), "beldetia.marvin.sketch.swing.actions", classes);
        int checked = 0;
        for (String name : classes) {
            Class<?> c = Class.forName(name, false, SketchPanel.class.getClassLoader());
            if (!Action.class.isAssignableFrom(c) || !Modifier.isPublic(c.getModifiers())
                    || Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            try {
                if (!Modifier.isPublic(c.getConstructor().getModifiers())) {
                    continue;
                }
            } catch (NoSuchMethodException e) {
                continue; // made by another action (e.g. the items of a submenu)
            }
            checked++;
            assertTrue(name + " is in no menu", registered.contains(name));
        }
        assertTrue(checked > 100);
    }

    /** Select All, Undo, Redo and Paste of the Edit menu act on the sketch. */
    @Test
    public void undoRedoPasteAndSelectAll() throws Exception {
        createSketcher();
        perform("selectAll");
        assertEquals(3, panel.getEditor().getSelectionDocument().getMainMoleculeGraph().getAtomCount());
        perform("copy");
        for (int i = 0; i < 100 && panel.getMClipboardMol() == null; i++) {
            Thread.sleep(100); // the clipboard is filled in the background
        }
        perform("selectAll");
        perform("delete");
        assertEquals(0, atomCount());
        assertTrue(action("undo").isEnabled());
        assertFalse(action("redo").isEnabled());

        perform("undo");
        assertEquals(3, atomCount());
        assertTrue(action("redo").isEnabled());
        perform("redo");
        assertEquals(0, atomCount());

        perform("paste");
        for (int i = 0; i < 100 && atomCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, atomCount());
    }

    /** An R-group put on the pointed atom is one undo step. */
    @Test
    public void undoTakesBackAnRgroupPutOnAnAtom() throws Exception {
        createSketcher();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MolEditor ed = panel.getEditor();
                ed.setPointedObject(new AtomPO(ed.getMol().getAtom(2)));
                MolAtom r = new MolAtom(115);
                r.setRgroup(1);
                ed.setSketchMode(new AtomSM(ed, r), false);
            }
        });
        perform("undo");
        assertEquals(8, panel.getEditor().getMol().getAtom(2).getAtno());
    }

    /** A letter typed on the canvas after Page Up still picks its atom. */
    @Test
    public void aLetterTypedAfterPageUpIsNotLost() throws Exception {
        createSketcher();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Component c = panel.getCanvas();
                int[][] keys = {{KeyEvent.KEY_PRESSED, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED},
                        {KeyEvent.KEY_PRESSED, KeyEvent.VK_O, 'o'}, {KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'o'}};
                for (int[] k : keys) {
                    c.dispatchEvent(new KeyEvent(c, k[0], 0, 0, k[1], (char)k[2]));
                }
            }
        });
        assertEquals(8, panel.getEditor().getSketchMode().getMol().getAtom(0).getAtno());
    }

    /** The atom popup's submenus list their items for the atom and set the chosen value. */
    @Test
    public void atomSubmenusSetTheirValues() throws Exception {
        createSketcher();
        final MolAtom atom = panel.getEditor().getMol().getAtom(0);
        final SimpleContext context = new SimpleContext();
        context.bind(MolAtom.class, atom);
        MSelectionDocument selection = new MSelectionDocument(new SelectionMolecule());
        selection.getMainMoleculeGraph().add(atom);
        context.bind(MSelectionDocument.class, selection);
        final String[] ids = {"atomCharge", "atomIsotope", "atomValence", "atomMap", "atomRGroup",
                              "atomLinkNode", "atomEnhancedStereoList"};
        final Action[][] items = new Action[ids.length][];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < ids.length; i++) {
                    Action local = ((PopupActionProvider)action(ids[i])).createLocalInstance(context);
                    items[i] = ((DynamicMenuProvider)local).getMenuItems();
                }
            }
        });
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i], items[i].length > 1);
        }
        // Charge: -2, -1, 0, +1, +2, Custom...
        assertEquals("+1", items[0][3].getValue(Action.NAME));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                items[0][3].actionPerformed(new ActionEvent(panel, 0, null));
            }
        });
        assertEquals(1, atom.getCharge());
    }

    /** Edit Data opens the data of the S-group in its dialog, and OK changes the data. */
    @Test
    public void editDataChangesTheData() throws Exception {
        createSketcher();
        final DataSgroup[] sg = new DataSgroup[1];
        final Action[] edit = new Action[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Molecule mol = panel.getEditor().getMol();
                sg[0] = new DataSgroup(mol);
                sg[0].setFieldName("MP");
                sg[0].setData("42");
                mol.setSgroupParent(mol.getAtom(2), sg[0], true);
                SimpleContext context = new SimpleContext();
                context.bind(DataSgroup.class, sg[0]);
                edit[0] = ((PopupActionProvider)action("editData")).createLocalInstance(context);
            }
        });
        assertTrue(edit[0].isEnabled());
        final CountDownLatch shown = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                edit[0].actionPerformed(new ActionEvent(panel, 0, null));
                shown.countDown();
            }
        });
        assertTrue(shown.await(20, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()
                            && "Edit Data".equals(((JDialog)w).getTitle())) {
                        List<JTextField> fields = new ArrayList<JTextField>();
                        List<JButton> buttons = new ArrayList<JButton>();
                        collect(w, fields, buttons);
                        assertEquals("MP", fields.get(0).getText());
                        assertEquals("42", fields.get(1).getText());
                        fields.get(1).setText("55");
                        buttons.get(0).doClick();
                    }
                }
            }
        });
        assertEquals("55", sg[0].getData());
    }

    private static void collect(Container c, List<JTextField> fields, List<JButton> buttons) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                fields.add((JTextField)child);
            } else if (child instanceof JButton) {
                buttons.add((JButton)child);
            } else if (child instanceof Container) {
                collect((Container)child, fields, buttons);
            }
        }
    }

    /** The Tools menu offers the plugins, with the conformer plugin the conformer window names. */
    @Test
    public void toolsMenuOffersTheConformerPlugin() throws Exception {
        createSketcher();
        final JMenu[] tools = new JMenu[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tools[0] = (JMenu)((ComponentProvider.MenuItemProvider)action("tools")).getMenuItem();
            }
        });
        JMenu group = null;
        for (int i = 0; i < tools[0].getItemCount(); i++) {
            if ("Conformation".equals(tools[0].getItem(i).getText())) {
                group = (JMenu)tools[0].getItem(i);
            }
        }
        assertNotNull("Tools->Conformation", group);
        Set<String> items = new HashSet<String>();
        for (int i = 0; i < group.getItemCount(); i++) {
            JMenuItem item = group.getItem(i);
            items.add(item.getText());
        }
        assertTrue(items.toString(), items.contains("Conformers"));

        // each plugin shows its options before it runs
        PluginFactory factory = new PluginFactory();
        factory.load();
        assertTrue(factory.getCount() >= 15);
        for (int i = 0; i < factory.getCount(); i++) {
            assertNotNull(factory.getMenu(i), factory.getParameterPanel(i));
        }
    }

    /** The dialog of the title once it shows (within 20 s), or null. */
    private static JDialog dialog(String title) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog)w).getTitle())) {
                    return (JDialog)w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Answers the (modal) dialog of the title with OK from another thread. */
    private static void answer(final String title) {
        new Thread() {
            public void run() {
                try {
                    final JDialog d = dialog(title);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            find(d, JButton.class).doClick(); // OK
                        }
                    });
                } catch (Exception ex) {
                    // the caller's assertions fail
                }
            }
        }.start();
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            T t = type.isInstance(k) ? type.cast(k)
                : k instanceof Container ? find((Container)k, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Structure > Regenerate Bonds builds the bonds of the structure from its coordinates. */
    @Test
    public void regenerateBondsBuildsTheBondsFromTheCoordinates() throws Exception {
        createSketcher();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.getEditor().getMol().removeAllEdges();
            }
        });
        answer("Regenerate Bonds");
        perform("regenerateBonds");
        // C-C and C-O, not the 2.66 long C...O
        assertEquals(2, panel.getEditor().getMol().getBondCount());
    }

    /** File > Document Settings... puts the page settings in the document; the pages are shown. */
    @Test
    public void documentSettingsMakeAMultipageDocument() throws Exception {
        createSketcher();
        assertFalse(action("fitPage").isEnabled());
        perform("documentSettings");
        final JDialog d = dialog("Document Settings");
        assertNotNull(d);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                List<JTextField> fields = new ArrayList<JTextField>();
                List<JButton> buttons = new ArrayList<JButton>();
                collect(d, fields, buttons);
                find(d, JCheckBox.class).doClick();
                fields.get(0).setText("2"); // page columns
                buttons.get(0).doClick();
            }
        });
        // the settings are put in the document once the modal dialog has returned
        for (long end = System.currentTimeMillis() + 20000;
                !panel.getEditor().isMultipageEnabled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(panel.getEditor().isMultipageEnabled());
        assertEquals(2, panel.getEditor().getDocument().getPageSettings().getColumnCount());
        assertTrue(action("fitPage").isEnabled());
    }

    /** Edit > Preferences... shows the preferences of the sketch. */
    @Test
    public void editPreferencesShowsThePreferences() throws Exception {
        createSketcher();
        perform("preferences");
        JDialog d = dialog("Preferences");
        assertNotNull(d);
        d.dispose();
    }
}

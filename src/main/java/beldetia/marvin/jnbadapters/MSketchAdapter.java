package beldetia.marvin.jnbadapters;

import beldetia.marvin.beans.MSketchPane;

import com.jnbridge.jnbtools.JNBTools;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *
 * <p>MSketchAdapter provides<ul>
 *    <li>an empty JFrame which can be used to embed an MSketchPane from .NET</li>
 *    <li>HWND access from .NET</li>
 * </ul>for JNBridge.</p>
 *
 * <p>Both MSketchAdapter and MViewAdapter extend JFrame, so they have add{PropertyChange,Action}Listener methods.
 * The former methods deliver event notifications from MSketchPane's PropertyChange events.
 * The latter methods deliver event notifications from MSketchPane's Action commands.
 * </p>
 *
 * <p>Both adapters expose methods to retrieve the HWND of the frame.</p>
 *
 * <p>Both adapters can hide JMenuItem components from the MenuBar.</p>
 *
 */
public class MSketchAdapter extends JFrame {
    static {
        // Set in the static initializer so the screen menu bar key is in place before any frame of
        // this class is built. Java 1.3 runtimes use the com.apple.macos key, later ones
        // apple.laf.
        String jver = System.getProperty("java.version");
        System.setProperty(
                jver.startsWith("1.3")
                        ? "com.apple.macos.useScreenMenuBar"
                        : "apple.laf.useScreenMenuBar",
                "true"
        );
    }

    private MSketchPane sketchPane;

    public MSketchAdapter() {
        // An empty array keeps every menu item, while null removes the menu bar entirely.
        this(new String[]{});
    }

    public MSketchAdapter(String[] menusToDrop) {
        // No frame decorations, and closing does nothing, so the host controls the window's
        // lifetime.
        setUndecorated(true);
        setTitle("MarvinSketch");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        sketchPane = new MSketchPane(null);

        sketchPane.setParams("skin=..");
        sketchPane.setSaveIniEnabled(true);
        // Key events that reach the frame are passed to the sketch pane.
        addKeyListener(sketchPane);
        setContentPane(sketchPane);
        // Menus are set up before pack so the frame size includes the menu bar.
        prepareMenus(menusToDrop);
        pack();
    }

    protected void prepareMenus(String[] menusToDrop) {
        // A null list also skips setting the frame icon below.
        if (menusToDrop == null) {
            sketchPane.setJMenuBar(null);
            return;
        }

        JMenuBar menubar = sketchPane.getJMenuBar();

        JMenu ddMenu = null;    //drop down menu
        JMenuItem mi = null;

        List dropList = Arrays.asList(menusToDrop);
        for (int ix = 0; ix < menubar.getMenuCount(); ix++) {
            ddMenu = menubar.getMenu(ix);
            for (int i = 0; i < ddMenu.getItemCount(); i++) {//explore the dropdown list
                mi = ddMenu.getItem(i);
                // Separators come back as null and are skipped.
                if (mi != null) {
                    String cmd = mi.getActionCommand();
                    // Items are matched by action command. Only direct items of each top-level
                    // menu are checked, not items inside submenus.
                    if (dropList.contains(cmd)) {
                        ddMenu.remove(i);//remove the MenuItem
                        // Step back so the item that shifted into index i is checked too.
                        i--;
                    }
                }
            }
        }

        sketchPane.setJMenuBar(null);//remove from MSketchPane
        // The bar moves from the pane to the frame.
        setJMenuBar(menubar);//add to MSketchAdapter

        try {
            URL u = getClass().getResource("/beldetia/icons/marvin/msketch16.png");
            Toolkit tk = Toolkit.getDefaultToolkit();
            Image img = tk.createImage((ImageProducer) u.getContent());
            setIconImage(img);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public long fetchHwnd() {
        return JNBTools.fetchHwnd(this);
    }

    /**
     * Listeners are registered on the pane, so they get the pane's events rather than the frame's.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        sketchPane.addPropertyChangeListener(listener);
    }

    public void addActionListener(ActionListener listener) {
        sketchPane.addActionListener(listener);
    }

}

package beldetia.marvin.jnbadapters;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.swing.BasicActions;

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
 * <p>MViewAdapter provides<ul>
 *    <li>an empty JFrame which can be used to embed an MViewPane from .NET</li>
 *    <li>HWND access from .NET</li>
 * </ul>for JNBridge.</p>
 *
 * <p>Both MSketchAdapter and MViewAdapter extend JFrame, so they have add{PropertyChange,Action}Listener methods.
 * The former methods deliver event notifications from MViewPane's PropertyChange events.
 * The latter methods deliver event notifications from MViewPane's Action commands.
 * </p>
 *
 * <p>Both adapters expose methods to retrieve the HWND of the frame.</p>
 *
 * <p>Both adapters can hide JMenuItem components from the MenuBar.</p>
 *
 */
public class MViewAdapter extends JFrame {
    static {
        /*
            useScreenMenuBar
                true:
                    Moves the menu bar associated with the currently active frame to the top of the screen on Macintosh.
        */
        String jver = System.getProperty("java.version");
        // Java 1.3 runtimes use the com.apple.macos key, later ones apple.laf. It is set before
        // any frame of this class is built.
        System.setProperty(
                jver.startsWith("1.3")
                        ? "com.apple.macos.useScreenMenuBar"
                        : "apple.laf.useScreenMenuBar",
                "true"
        );
    }

    private MViewPane mviewPane;

    public MViewAdapter() {
        // An empty array keeps every menu item, while null removes the menu bar entirely.
        this(new String[]{});
    }

    public MViewAdapter(String[] menusToDrop) {
        // No frame decorations, and closing does nothing, so the host controls the window's
        // lifetime.
        setUndecorated(true);
        setTitle("MarvinView");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        mviewPane = new MViewPane(null);

        mviewPane.setParams("skin=..");
        mviewPane.setSaveIniEnabled(true);
        // Key events that reach the frame are passed to the view pane.
        addKeyListener(mviewPane);
        setContentPane(mviewPane);
        // The view pane builds no menu bar of its own: the menus that it offers are put on it
        // here, as the viewer window does, for prepareMenus to move to the frame.
        mviewPane.setJMenuBar(makeMenuBar());
        // Menus are set up before pack so the frame size includes the menu bar.
        prepareMenus(menusToDrop);
        pack();
    }

    protected void prepareMenus(String[] menusToDrop) {
        // A null list also skips setting the frame icon below.
        if (menusToDrop == null) {
            mviewPane.setJMenuBar(null);
            return;
        }

        if (mviewPane == null) {
            throw new NullPointerException("mviewPane is null");
        }

        JMenuBar menubar = mviewPane.getJMenuBar();
        // Fails with a named message when the pane has no menu bar, rather than inside the loop.
        if (menubar == null) {
            throw new NullPointerException("menubar is null");
        }
        JMenu ddMenu = null;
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

        mviewPane.setJMenuBar(null);//remove from MViewPane
        // The bar moves from the pane to the frame.
        setJMenuBar(menubar);//add to MViewAdapter

        try {
            URL u = getClass().getResource("/beldetia/marvin/beans/mview16.gif");
            Toolkit tk = Toolkit.getDefaultToolkit();
            Image img = tk.createImage((ImageProducer) u.getContent());
            setIconImage(img);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private JMenuBar makeMenuBar() {
        JMenuBar menubar = new JMenuBar();
        JMenu menu;
        menubar.add(menu = BasicActions.createFileMenu());
        mviewPane.makeRecentFileListMenu(menu);
        mviewPane.makeSaveAsMenu(menu);
        mviewPane.getCommonActions().getSaveImageAction().addTo(menu);
        menubar.add(menu = BasicActions.createEditMenu(true));
        mviewPane.makeEditMenu(menu);
        menubar.add(menu = BasicActions.createViewMenu());
        mviewPane.makeViewMenu(menu);
        mviewPane.addToolsMenu(menubar);
        mviewPane.addHelpMenu(menubar);
        return menubar;
    }

    public long fetchHwnd() {
        return JNBTools.fetchHwnd(this);
    }

    /**
     * Listeners are registered on the pane, so they get the pane's events rather than the frame's.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mviewPane.addPropertyChangeListener(listener);
    }

    public void addActionListener(ActionListener listener) {
        mviewPane.addActionListener(listener);
    }

    /**
     * Gives callers direct access to the embedded pane.
     */
    public MViewPane getMViewPane() {
        return mviewPane;
    }
}

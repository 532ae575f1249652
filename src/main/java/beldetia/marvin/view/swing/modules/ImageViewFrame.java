/*
 * A separate window that shows one image on a canvas filling the frame. It has a File menu with a
 * close action, plus the view panel's help menu. It is set up through callback("init", {image,
 * panel, title}). Closing the window or pressing Escape asks the panel to hide it; the frame
 * itself is not disposed here.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Frame for displaying an image in Marvin View.
 */
public final class ImageViewFrame extends JFrame 
  implements CallbackIface, WindowListener, KeyListener {

    private BasicActions basicActions;

    private ImageViewCanvas imageCanvas;
    private ViewPanel viewPanel;

    public ImageViewFrame() {
        addWindowListener(this);
        // The frame acts as its own window and key listener, so windowClosing and keyPressed below
        // receive its events.
        ViewPanel.allowKeyListener(this, this);
        basicActions = new BasicActions();
        basicActions.addWindowCloseAction(this, this);
    }

    /**
     * Other method names are ignored, and so is an argument array whose first element is not an
     * Image. The panel must be the second element and the title the third; a null title leaves the
     * current title unchanged.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            Object[] args = (Object[])arg;
            if (args[0] instanceof Image) {
                Image image = (Image)args[0];
                viewPanel = (ViewPanel)args[1];
                String title = (String)args[2];
                if (title != null) {
                    setTitle(title);
                }
                init(image);
            }
        }
        return null;
    }

    /**
     * viewPanel must be set first, because the help menu comes from it. Calling this again
     * rebuilds the menu bar, replaces the content with a new canvas and packs the frame to fit it.
     */
    public void init(Image image) {
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu = BasicActions.createFileMenu();
        menu.setMnemonic('F');
        basicActions.getWindowCloseAction().addTo(menu, 0);
        menubar.add(menu);
        menu = viewPanel.addHelpMenu(menubar, false, null);
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1,1));
        getContentPane().add(imageCanvas = new ImageViewCanvas(image));
        pack();
    }

    public void windowOpened(WindowEvent ev) {}
    public void windowClosing(WindowEvent ev) {
        viewPanel.hideWindow(this);
    }
    public void windowClosed(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}

    public void paint() {}

    public void keyReleased(KeyEvent ev) {}

    /**
     * Escape takes the same path as closing the window.
     */
    public void keyPressed(KeyEvent ev) {
        int key = ev.getKeyCode();
        if (key == KeyEvent.VK_ESCAPE) {
            viewPanel.hideWindow(this);
        }
    }

    public void keyTyped(KeyEvent ev) {}
}

/*
 * Base dialog for the application. Every constructor installs an Escape binding that hides the
 * dialog. setTitle puts "Library MCS: " in front of every title. When the dialog was built from a
 * JPanel, the first time it is shown it is centred on that panel. The JPanel constructors use the
 * panel's enclosing Frame as the Swing owner.
 */
package beldetia.clustering.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class JKlustorDialog extends JDialog {

    protected boolean init = false;
    /**
     * Set after the first centring, so later shows keep whatever position the user moved the
     * dialog to.
     */
    protected boolean positioned = false;
    /**
     * Set only by the JPanel constructors; with other owners the dialog is never centred by
     * setVisible.
     */
    protected JPanel owner = null;


    public JKlustorDialog() throws HeadlessException {
        // The flag starts false, so every constructor calls init and installs the Escape binding.
        if (!init) init();
    }

    public JKlustorDialog(JPanel owner) throws HeadlessException {
        // If the panel is not inside a Frame, the lookup gives null, and Swing then uses its
        // shared hidden owner frame.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner));
        this.owner = owner;
        if (!init) init();
    }

    public JKlustorDialog(Dialog owner) throws HeadlessException {
        super(owner);
        if (!init) init();
    }

    public JKlustorDialog(Dialog owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        if (!init) init();
    }

    public JKlustorDialog(Frame owner) throws HeadlessException {
        super(owner);
        if (!init) init();
    }

    public JKlustorDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        if (!init) init();
    }

    public JKlustorDialog(Dialog owner, String title) throws HeadlessException {
        super(owner, title);
        if (!init) init();
    }

    public JKlustorDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        if (!init) init();
    }

    public JKlustorDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        if (!init) init();
    }

    public JKlustorDialog(JPanel owner, String title, boolean modal) throws HeadlessException {
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner), title, modal);
        this.owner = owner;
        if (!init) init();
    }

    public JKlustorDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        if (!init) init();
    }

    public JKlustorDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        if (!init) init();
    }

    public JKlustorDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        if (!init) init();
    }


    public void setVisible(boolean b) {
        // Centres only when showing, only once, and only for a panel owner. Hiding never changes
        // the position.
        if (!positioned && b && owner != null) {
            setLocationRelativeTo(owner);
            positioned = true;
        }
        super.setVisible(b);
    }

    protected void init() {
        handleEsc();
        init = false;
    }

    protected void handleEsc() {
        JRootPane rootPane = getRootPane();
        // keys
        InputMap iMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        ActionMap aMap = rootPane.getActionMap();
        aMap.put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same dialog can be shown again with its state
                // intact.
                JKlustorDialog.this.setVisible(false);
            }
        });
    }

    public static String getTitle(String t) {
        return "Library MCS: " + t;
    }

    public void setTitle(String title) {
        // A call with "Options", for example, produces the title "Library MCS: Options".
        super.setTitle(getTitle(title));
    }

}

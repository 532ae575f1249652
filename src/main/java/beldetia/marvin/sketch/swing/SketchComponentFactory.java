/*
 * Builds the sketch panel's Swing buttons, toolbars and menu items by delegating to the default
 * button and menu factories, then registers itself on each created component so that using it
 * hands keyboard focus back to the sketch canvas. Buttons, toggle buttons and toolbars get it as a
 * mouse listener, while check-box, radio and plain menu items get it as an action listener. Menus,
 * menu bars and popup menus are returned without any listener.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Acts as factory and listener at once, so every component it creates shares this one listener
 * instance.
 */
class SketchComponentFactory
    extends MouseAdapter
    implements ButtonFactory, MenuFactory, ActionListener {

    /**
     * Target of every focus request, fixed at construction; the factory never changes it.
     */
    private SketchCanvas canvas;

    public SketchComponentFactory(SketchCanvas canvas) {
        this.canvas = canvas;
    }

    public JButton createButton() {
        JButton result = DefaultButtonFactory.getInstance().createButton();
        result.addMouseListener(this);
        return result;
    }

    public JToggleButton createSplitToggleButton(JPopupMenu popupMenu) {
        JToggleButton result =
            DefaultButtonFactory.getInstance().createSplitToggleButton(popupMenu);
        result.addMouseListener(this);
        return result;
    }

    public JToggleButton createToggleButton() {
        JToggleButton result = DefaultButtonFactory.getInstance().createToggleButton();
        result.addMouseListener(this);
        return result;
    }

    public JToolBar createToolBar() {
        JToolBar result = DefaultButtonFactory.getInstance().createToolBar();
        result.addMouseListener(this);
        return result;
    }

    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        JCheckBoxMenuItem result = DefaultMenuFactory.getInstance().createCheckBoxMenuItem();
        result.addActionListener(this);
        return result;
    }

    public JMenu createMenu() {
        // Returned unchanged: a menu only opens its items, and the items themselves carry the
        // focus listener.
        return DefaultMenuFactory.getInstance().createMenu();
    }

    public JMenuBar createMenuBar() {
        return DefaultMenuFactory.getInstance().createMenuBar();
    }

    public JMenuItem createMenuItem() {
        JMenuItem result = DefaultMenuFactory.getInstance().createMenuItem();
        result.addActionListener(this);
        return result;
    }

    public JPopupMenu createPopupMenu() {
        return DefaultMenuFactory.getInstance().createPopupMenu();
    }

    public JRadioButtonMenuItem createRadioButtonMenuItem() {
        JRadioButtonMenuItem result = DefaultMenuFactory.getInstance().createRadioButtonMenuItem();
        result.addActionListener(this);
        return result;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A click on a button or toolbar moves focus back to the canvas, so canvas keyboard
        // handling keeps working after a button is pressed.
        canvas.requestFocusInWindow();
    }

    public void actionPerformed(ActionEvent e) {
        // Same as the mouse handler, but triggered when a menu item is chosen.
        canvas.requestFocusInWindow();
    }
}

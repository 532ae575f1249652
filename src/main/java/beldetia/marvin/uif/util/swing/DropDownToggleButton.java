package beldetia.marvin.uif.util.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A toggle button with a drop-down arrow at its right side. Pressing the arrow shows the popup
 * menu (given here or put later as the "dropDownMenu" client property) below the button;
 * the rest of the button toggles as usual.
 */
public class DropDownToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    private static final int ARROW_WIDTH = 9;

    private static final Icon ARROW = new ArrowIcon(0);

    private JPopupMenu popupMenu;

    public DropDownToggleButton(Icon icon, JPopupMenu popupMenu) {
        super(icon);
        this.popupMenu = popupMenu;
    }

    /**
     * @return the menu given at construction, else the "dropDownMenu" client property
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu != null) {
            return popupMenu;
        }
        Object menu = getClientProperty("dropDownMenu");
        return (menu instanceof JPopupMenu) ? (JPopupMenu) menu : null;
    }

    /**
     * The right inset leaves room for the arrow.
     */
    public Insets getInsets() {
        Insets insets = super.getInsets();
        return new Insets(insets.top, insets.left, insets.bottom, insets.right + ARROW_WIDTH);
    }

    private boolean isOnArrow(MouseEvent e) {
        return e.getX() >= getWidth() - ARROW_WIDTH - 2;
    }

    protected void processMouseEvent(MouseEvent e) {
        if (isEnabled() && getPopupMenu() != null && isOnArrow(e)) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                JPopupMenu menu = getPopupMenu();
                if (menu.isVisible()) {
                    menu.setVisible(false);
                } else {
                    menu.show(this, 0, getHeight());
                }
            }
            // The arrow part never toggles the button.
            if (e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
                e.consume();
                return;
            }
        }
        super.processMouseEvent(e);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ARROW.paintIcon(this, g, getWidth() - ARROW_WIDTH, (getHeight() - ARROW.getIconHeight()) / 2);
    }
}

package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Simple button with popup, with triangle icon. Clicking on it brings up a popup menu.
 *
 */
public class PopupButton extends JButton
{
    private static final long serialVersionUID = 1L;
    private JPopupMenu popup;

    /**
     * Create the button with a text and an icon.
     */
    public PopupButton(String text, Icon icon) {
        super(text, icon);
        // Calls super because this class's setIcon ignores all calls; the icon passed to the
        // constructor is replaced by the arrow.
        super.setIcon(new ArrowIcon());
        // Text sits left of the arrow.
        setHorizontalTextPosition(LEFT);
        popup = new JPopupMenu();
        addActionListener(new TriggerHandler());
    }

    public PopupButton(Icon icon) {
        this(null, icon);
    }

    public PopupButton(String text) {
        this(text, null);
    }

    public PopupButton() {
        this(null, null);
    }

    public void setIcon(Icon defaultIcon) {
        // Ignored so we don't override the default icon.
    }

    public void addPopupItem(JMenuItem item) {
        getPopupMenu().add(item);
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    private class TriggerHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Menu opens right under the button's bottom-left corner.
            popup.show(PopupButton.this, 0, getHeight());
        }
    }
}

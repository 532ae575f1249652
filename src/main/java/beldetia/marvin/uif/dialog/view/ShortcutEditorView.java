package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ShortcutModel;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A field taking the pressed key stroke as the new shortcut, with the command it is already
 * bound to.
 */
public class ShortcutEditorView {

    private final ShortcutModel model;

    private final ResourceBundle bundle;

    public ShortcutEditorView(ShortcutModel model) {
        this.model = model;
        this.bundle = BundleUtil.getBundle(ShortcutEditorView.class.getPackage().getName() + ".View",
                ShortcutEditorView.class);
    }

    public JComponent getComponent() {
        final JTextField field = new JTextField(20);
        field.setEditable(false);
        // Tab would move the focus, so it is offered by its own button.
        field.setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        field.setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        field.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                        || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH) {
                    return;
                }
                model.setShortcut(new KeyboardShortcut(KeyStroke.getKeyStroke(code, e.getModifiersEx())));
                e.consume();
            }
        });
        final JLabel assigned = new JLabel(" ");
        PropertyChangeListener updater = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                field.setText(model.getShortcut() != null ? model.getShortcut().toString() : "");
                String command = model.getAssignedCommand();
                assigned.setText(command != null
                        ? MessageFormat.format(bundle.getString("assigned.text"), new Object[] { command })
                        : " ");
            }
        };
        model.addPropertyChangeListener(updater);
        updater.propertyChange(null);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(new JButton(model.getTabAction()));
        buttons.add(new JButton(model.getClearAction()));
        JPanel result = new JPanel(new BorderLayout(0, 6));
        result.add(new JLabel(bundle.getString("shortcut.label")), BorderLayout.NORTH);
        result.add(field, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(assigned, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        result.add(south, BorderLayout.SOUTH);
        return result;
    }
}

package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog to choose some items of a list.
 */
public class ListSelectionDialog extends JDialog {

    private final JList list;
    private boolean[] selection = null;

    public ListSelectionDialog(Dialog owner, String title, boolean modal, List items) {
        super(owner, title, modal);
        list = new JList(items.toArray());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int n = list.getModel().getSize();
                selection = new boolean[n];
                for (int i = 0; i < n; i++) {
                    selection[i] = list.isSelectedIndex(i);
                }
                dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selection = null;
                dispose();
            }
        });
        pack();
    }

    /**
     * @return for each item whether it was chosen, or null if the dialog was cancelled
     */
    public boolean[] getSelection() {
        return selection;
    }
}

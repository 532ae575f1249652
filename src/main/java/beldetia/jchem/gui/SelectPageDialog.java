package beldetia.jchem.gui;

import beldetia.util.IntVector;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog that asks for a result page, between 1 and the number of pages of the hits.
 */
public class SelectPageDialog extends JDialog {

    private int selectedPage = 0;
    private JSpinner pageSpinner = null;

    /**
     * @param hits the hits
     * @param cellCount number of hits on a page
     * @param page the current page
     */
    public SelectPageDialog(IntVector hits, int cellCount, int page) {
        int pages = Math.max(1, (hits.size() + cellCount - 1) / cellCount);
        setTitle("Go to page");
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(new JLabel("Page (1-" + pages + "):"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        pageSpinner = new JSpinner(new SpinnerNumberModel(Math.min(Math.max(page, 1), pages),
                1, pages, 1));
        cp.add(pageSpinner, gc);
        gc.gridy = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.SOUTHEAST;
        JButton button = new JButton("OK");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedPage = ((Integer) pageSpinner.getModel().getValue()).intValue();
                hide();
            }
        });
        cp.add(button, gc);
        pack();
        setResizable(false);
    }

    /**
     * @return the chosen page, or 0 if none was chosen
     */
    public int getSelectedPage() {
        return selectedPage;
    }
}

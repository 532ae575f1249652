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
import javax.swing.JTextField;

/**
 * Dialog that asks for a result page, between 1 and the number of pages of the hits
 * (a text field for runtimes without JSpinner).
 */
public class SelectPageDialog13 extends JDialog {

    private int selectedPage = 0;
    private int pages;
    private JTextField pageField = null;

    /**
     * @param hits the hits
     * @param cellCount number of hits on a page
     * @param page the current page
     */
    public SelectPageDialog13(IntVector hits, int cellCount, int page) {
        pages = Math.max(1, (hits.size() + cellCount - 1) / cellCount);
        setTitle("Go to page");
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(new JLabel("Page (1-" + pages + "):"), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        pageField = new JTextField(String.valueOf(page), 5);
        cp.add(pageField, gc);
        gc.gridy = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.SOUTHEAST;
        JButton button = new JButton("OK");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    int p = Integer.parseInt(pageField.getText().trim());
                    if (p >= 1 && p <= pages) {
                        selectedPage = p;
                        hide();
                    }
                } catch (NumberFormatException ex) {
                    // stays open until a valid page is given
                }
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

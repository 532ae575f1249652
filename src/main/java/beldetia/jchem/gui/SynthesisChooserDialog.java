/*
 * Lets the user pick one synthesis from the names read through SynthesisHandler when the dialog is
 * built. The constructor loads the names and then lays out a label, a combo box and OK and Cancel
 * buttons. Callers make the dialog modal, show it, and read getSynthesisName after it returns. OK
 * stores the combo selection and Cancel stores null; both hide the dialog rather than dispose it.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SynthesisChooserDialog extends JDialog
{

// PRIVATE:
    private ConnectionHandler ch = null;
    private JComboBox comboBox = null;
    private String[] synthesisNames = null;
    private String selectedName = null;

// CONSTRUCTOR:
    public SynthesisChooserDialog(ConnectionHandler ch)
    {
        this.ch = ch;
        try
        {
            SynthesisHandler sh = new SynthesisHandler(ch);
            // Names are loaded once; if loading throws, the error is only printed and init is
            // skipped.
            synthesisNames = sh.getSynthesisNames();
            init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

// METHODS of the enclosing class:
    /**
     * Returns the selected synthesis name.
     */
    public String getSynthesisName()
    {
        // Null until OK is pressed, and reset to null by Cancel, so null means no choice was made.
        return selectedName;
    }

    /**
     * Returns the combo box containing the synthesis names.
     */
    private JComboBox getComboBox()
    {
        // Built once from the names loaded in the constructor.
        if (comboBox == null)
            comboBox = new JComboBox(synthesisNames);
        return comboBox;
    }

    /**
     * Returns the OK button.
     */
    private JButton getOKButton()
    {
        JButton button = new JButton("OK");
        button.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // The combo holds the name strings; with no names getSelectedItem returns
                    // null, so OK then behaves like Cancel.
                    selectedName = (String)comboBox.getSelectedItem();
                    hide();
                }
            }
            );
        return button;
    }

    /**
     * Returns Cancel button.
     */
    private JButton getCancelButton()
    {
        JButton button = new JButton("Cancel");
        button.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    selectedName = null;
                    hide();
                }
            }
            );
        return button;
    }

    /**
     * Initializes the dialog.
     */
    private void init() throws Exception
    {
        setTitle("Open synthesis");
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // Label at column 0, combo spanning columns 1 to 3, an empty box in row 1, and in row 2 OK
        // at column 1 and Cancel at column 3, both anchored to the lower right.
        gc.insets = new Insets(5,5,5,5);

        gc.gridx = 0;
        gc.gridy = 0;
        cp.add(new JLabel("SynthesisName:"), gc);

        gc.gridx = 1;gc.gridwidth = 3;
        gc.weightx = 1.0;gc.weighty = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        cp.add(getComboBox(), gc);

        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        cp.add(Box.createVerticalBox(), gc);

        gc.gridx = 1;
        gc.gridy = 2;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.SOUTHEAST;
        cp.add(getOKButton(), gc);

        gc.gridx = 3;
        cp.add(getCancelButton(), gc);

        pack();
    }

}

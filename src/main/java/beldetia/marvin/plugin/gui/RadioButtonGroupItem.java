package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A GUI representation of a radio button group.
 */
public class RadioButtonGroupItem extends ParameterItem {

    // delimiter of values in a list
    public final static char DELIMITER = ',';

    /**
     * Array of radio buttons.
     *
     * @see JRadioButton
     */
    JRadioButton[] radioButtons = null;

    /**
     * Button group
     */
    ButtonGroup buttonGroup = new ButtonGroup();

    /**
     *
     * A panel that uses a GridLayout layout manager. It is a grid with many
     * rows and one column. It is used for holding the radio buttons in
     * one JPanel instance.
     *
     */
    JPanel radioPanel = new JPanel(new GridLayout(0,1));
    Choice[] choices = null;
    int index = 0;
    int defval = 0;

    /**
     * Constructor
     * Initializes the components with an empty label
     *
     * @param key of a parameter item
     * @param title title
     */
    RadioButtonGroupItem(String key, String title) {
        super(key);
        // Slot 0 holds the label. Slot 1 stays null until setChoices supplies the button panel.
        components = new Component[] { new JLabel(""), null };
    }

    /**
     * Creates the radio buttons and adds button listeners to them.
     *
     * {@link #buttonGroup} is a group that ensures only one radio button is selected
     * at a time.
     *
     * @see ButtonGroup
     * @param choices the available choices
     */
    void setChoices(final Choice[] choices) {
        this.choices = choices;
        radioButtons = new JRadioButton[choices.length];
        // When several choices are selected, the last one is kept in index. The ButtonGroup
        // likewise leaves only the last selected button on.
        for (int i=0; i<choices.length; i++) {
            radioButtons[i] = new JRadioButton(choices[i].text);
            radioButtons[i].addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        notifyListeners();
                    }
                }
            );
            if (choices[i].selected) {
                radioButtons[i].setSelected(true);
                index = i;
            }
            // If no choice is marked as default, defval stays 0, so restoring defaults selects the
            // first button.
            if (choices[i].defval) {
                defval = i;
            }
            buttonGroup.add(radioButtons[i]);
            radioPanel.add(radioButtons[i]);
        }
        components[1] = radioPanel;
    }

    /**
     * Enables/disables radio buttons
     *
     * @param enabled whether the radio buttons are enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // setEnabled needs setChoices to have run first, since radioButtons is null until then.
        for (int i=0; i<radioButtons.length; i++) {
            radioButtons[i].setEnabled(enabled);
        }
    }

    /**
     * Returns the selected radio button index
     *
     * @return the selected radio button index, or -1 if none is selected
     */
    public int getSelectedIndex() {
        for (int i=0; i<radioButtons.length; i++) {
            if (radioButtons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets value. Returns the selected choice value
     *
     * @return the selected choice value
     */
    @Override
    public String getValue() {
        // Relies on some button being selected. An index of -1 would fail when used on the choices
        // array.
        int i = getSelectedIndex();
        return choices[i].value;
    }

    @Override
    public void save() {
        // Stores the index, not the value, so reload assumes the choice list has not changed since
        // the save.
        index = getSelectedIndex();
    }

    @Override
    public void reload() {
        radioButtons[index].setSelected(true);
    }

    @Override
    public void restoreDefault() {
        radioButtons[defval].setSelected(true);
    }

    /**
     * Returns true if a range contains current value.
     *
     * @param range comma separated list of values
     * @return does a range contains current value
     */
    @Override
    public boolean isValueInRange(String range) {
        char delim = DELIMITER;
        range = range + delim + range + delim;
        // The value matches only as a whole delimited entry. An entry such as "10" does not match
        // a current value of "1".
        int pos = range.indexOf(delim + getValue() + delim);
        return (pos != -1);
    }
}

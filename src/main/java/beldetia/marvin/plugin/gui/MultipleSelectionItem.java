package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A check box list; the value is the comma separated list of the selected choice values.
 */
public class MultipleSelectionItem extends ParameterItem {

    JCheckBox[] boxes = null;
    Choice[] choices = null;
    boolean[] saved = null;
    boolean verifySelection = true;
    String label = null;

    MultipleSelectionItem(String key, String label) {
        super(key);
        this.label = label;
        components = new Component[] { new JLabel(label), null };
    }

    void setVerifySelection(boolean verify) {
        verifySelection = verify;
    }

    void setChoices(Choice[] choices) {
        this.choices = choices;
        boxes = new JCheckBox[choices.length];
        saved = new boolean[choices.length];
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (int i = 0; i < choices.length; i++) {
            boxes[i] = new JCheckBox(choices[i].text, choices[i].selected);
            saved[i] = choices[i].selected;
            boxes[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyListeners();
                }
            });
            panel.add(boxes[i]);
        }
        components[1] = panel;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setEnabled(enabled);
        }
    }

    public String getValue() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                if (sb.length() > 0) {
                    sb.append(RadioButtonGroupItem.DELIMITER);
                }
                sb.append(choices[i].value);
            }
        }
        return sb.toString();
    }

    String verify() {
        if (verifySelection && getValue().length() == 0) {
            return label + ": select at least one item.";
        }
        return null;
    }

    public void save() {
        for (int i = 0; i < boxes.length; i++) {
            saved[i] = boxes[i].isSelected();
        }
    }

    public void reload() {
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setSelected(saved[i]);
        }
        notifyListeners();
    }

    public void restoreDefault() {
        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setSelected(choices[i].defval);
        }
        notifyListeners();
    }

    /**
     * True if any selected value is one of the comma separated values of the range.
     */
    public boolean isValueInRange(String range) {
        char delim = RadioButtonGroupItem.DELIMITER;
        range = delim + range + delim;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected() && range.indexOf(delim + choices[i].value + delim) != -1) {
                return true;
            }
        }
        return false;
    }
}

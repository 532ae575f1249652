package beldetia.jchem.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes only digits.
 */
public class WholeNumberField extends JTextField {

    public WholeNumberField() {
        super(new DigitDocument(), null, 0);
    }

    public WholeNumberField(int value, int columns) {
        super(new DigitDocument(), null, columns);
        setValue(value);
    }

    /**
     * @return the number in the field, 0 if it is empty or too large
     */
    public int getValue() {
        try {
            return Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    private static class DigitDocument extends PlainDocument {
        @Override
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            if (str == null) {
                return;
            }
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return;
                }
            }
            super.insertString(offs, str, a);
        }
    }
}

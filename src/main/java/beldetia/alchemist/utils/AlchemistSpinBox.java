package beldetia.alchemist.utils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Plus-minus button component with a text field to enter or give feedback
 * on the current selected value visually.
 * 
 *
 */
public class AlchemistSpinBox extends JPanel {

    /** Serial Version UID. */
    private static final long serialVersionUID = 6551641768720523287L;

    /** PropertyChanged key for the current value. */
    public static final String PROPERTY_KEY_VALUE = "AlchemistSpinBox_Value";

    /** The current value. */
    private int value = 0;

    /** The minimum value. */
    private int minimum = 0;

    /** The maximum value. */
    private int maximum = 0;

    /** Tells if the user hold down the left mouse button on an up or a down arrow. */
    private int direction = 0;

    /** Time in millisecond which expires until the value changes while holding down the mouse button. */
    private int repeatDelay = 500;

    /** The text field showing the current value. */
    private JTextField textField = null;

    /** The plus indicating button. */
    private JPanel incButton = null;

    /** The minus indicating button. */
    private JPanel decButton = null;

    /** Repeats the value change while the mouse button is held down on the indicating buttons. */
    private Timer repeatTimer = new Timer(repeatDelay, new ActionListener() {

        // Fires every repeatDelay ms while a button is held, stepping one unit per tick and
        // stopping itself once the bound is reached. The actions are read at fire time, so
        // declaring them after this field is fine.
        @Override
        public void actionPerformed(ActionEvent e) {

            if (direction < 0) {
                DEC_ACTION.actionPerformed(null);
                if (value <= minimum) {
                    repeatTimer.stop();
                }
            } else {
                INC_ACTION.actionPerformed(null);
                if (value >= maximum) {
                    repeatTimer.stop();
                }
            }
        }
    });

    /** The plus button action. */
    private AbstractAction INC_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6773561200313180736L;

        @Override
        public void actionPerformed(ActionEvent e) {

            // The bound check makes a call at the maximum a no-op. Clicks reach this method
            // directly even when the action is disabled, so this check is what holds the limit.
            int oldValue = value;
            if (value < maximum) {
                value++;
            }
            if (oldValue != value) {
                // value is already updated here, so the document listener sees no change and no
                // second property event is fired.
                getTextField().setText(String.valueOf(value));
                AlchemistSpinBox.this.firePropertyChange(PROPERTY_KEY_VALUE, oldValue, value);
            }

            // The enabled flags are what the arrow painters read; a disabled action hides its
            // arrow.
            INC_ACTION.setEnabled(value < maximum);
            DEC_ACTION.setEnabled(value > minimum);

            incButton.repaint();
            decButton.repaint();
        }
    };

    /** The minus button action. */
    private AbstractAction DEC_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 637921909495969893L;

        @Override
        public void actionPerformed(ActionEvent e) {

            // Mirror of INC_ACTION: a no-op at the minimum, and the value is updated before the
            // text so only one event is fired.
            int oldValue = value;
            if (value > minimum) {
                value--;
            }
            if (oldValue != value) {
                getTextField().setText(String.valueOf(value));
                AlchemistSpinBox.this.firePropertyChange(PROPERTY_KEY_VALUE, oldValue, value);
            }

            INC_ACTION.setEnabled(value < maximum);
            DEC_ACTION.setEnabled(value > minimum);

            incButton.repaint();
            decButton.repaint();
        }
    };

    /**
     * Creates the spin box with initial value and a defined range.
     * 
     * @param initValue The initial value.
     * @param minimum The minimum value.
     * @param maximum The maximum value.
     */
    public AlchemistSpinBox(int initValue, int minimum, int maximum) {

        // Requires minimum <= initValue <= maximum; nothing is assigned if the check fails.
        if ((initValue < minimum ||
             initValue > maximum ||
             (minimum > maximum))) {
            throw new IllegalArgumentException();
        }
        this.value = initValue;
        this.minimum = minimum;
        this.maximum = maximum;

        // Must run after the fields are set, because the text field width and the enabled flags
        // depend on the range.
        initialize();
    }

    /** @return The current value. */
    public int getValue() {
        return value;
    }

    /** Sets the current value.
     * 
     * @param value The new value.
     * 
     * @throws IllegalArgumentException If the given value is lower than the
     * current minimum or greater than the current maximum.
     */
    public void setValue(int value) {

        // The value is stored before the text is set, so the document listener finds no change. As
        // a result, setValue fires no property change event.
        if ((value < minimum || value > maximum)) {
            throw new IllegalArgumentException();
        }
        this.value = value;
        getTextField().setText(String.valueOf(this.value));

        INC_ACTION.setEnabled(value < maximum);
        DEC_ACTION.setEnabled(value > minimum);

        incButton.repaint();
        decButton.repaint();
    }

    /** @return The minimum value. */
    public int getMinimum() {
        return minimum;
    }

    /** Sets the minimum value.
     * 
     * @param minimum The new minimum.
     * 
     * @throws IllegalArgumentException If the given value is greater then
     * the maximum.
     */
    public void setMinimum(int minimum) {

        // Only the new minimum against the maximum is checked. A current value below it is pulled
        // up through setValue.
        if (minimum > maximum) {
            throw new IllegalArgumentException();
        }
        this.minimum = minimum;
        if (value < minimum) {
            setValue(minimum);
        }
    }

    /** @return The maximum value. */
    public int getMaximum() {
        return maximum;
    }

    /** Sets the maximum value.
     * 
     * @param maximum The new maximum.
     * 
     * @throws IllegalArgumentException If the given value is lower then
     * the minimum.
     */
    public void setMaximum(int maximum) {

        // A current value above the new maximum is pulled down through setValue.
        if (minimum > maximum) {
            throw new IllegalArgumentException();
        }
        this.maximum = maximum;
        if (value > maximum) {
            setValue(maximum);
        }
    }

    /** Initializes the component. */
    private void initialize() {

        setLayout(new GridBagLayout());

        // The text field spans both rows, with the increment button stacked above the decrement
        // button in the second column.
        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.gridheight = 2;
        c1.weightx = 1.0;
        c1.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 1;
        c2.gridy = 0;

        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 1;
        c3.gridy = 1;

        add(getTextField(), c1);
        add(getIncButton(), c2);
        add(getDecButton(), c3);

        INC_ACTION.setEnabled(value < maximum);
        DEC_ACTION.setEnabled(value > minimum);
    }

    /** Gets the width of the largest string can fit to the text field. */
    private int getMaxWidth(FontMetrics metrics) {

        // getWidths is indexed by character code. The widest of the glyphs at 48 to 57 times the
        // digit count gives a width that fits any value in range.
        int[] widths = metrics.getWidths();
        int maxNumsWidth = 0;
        for (int i = 48; i <= 57; i++) {
            if (maxNumsWidth < widths[i]) {
                maxNumsWidth = widths[i];
            }
        }

        int width;
        // With a negative minimum, its magnitude's digits are counted and one glyph width at code
        // 45 is added for the sign. For example, minimum -5 and maximum 100 give 3 digit widths
        // plus that one.
        if (minimum < 0) {
            width = maxNumsWidth *
                Math.max(String.valueOf(maximum).length(),
                         String.valueOf(minimum * -1).length()) +
                widths[45];
        } else {
            width = maxNumsWidth *
                Math.max(String.valueOf(maximum).length(),
                         String.valueOf(minimum).length());
        }

        return width;
    }

    /**
     * This method initializes textField	
     *
     * @return javax.swing.JTextField	
     */
    private JTextField getTextField() {

        if (textField == null) {
            textField = new JTextField();
            textField.setText(String.valueOf(value));
            textField.setHorizontalAlignment(JTextField.RIGHT);
            // The insets are added so the widest value is not clipped by the border.
            int width = getMaxWidth(
                    textField.getFontMetrics(textField.getFont())) +
                    textField.getInsets().left +
                    textField.getInsets().right;
            textField.setPreferredSize(new Dimension(width,
                    textField.getPreferredSize().height));
            textField.getDocument().addDocumentListener(
                    new DocumentListener() {

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            // Every keystroke lands here. Text that does not parse or is out of
                            // range leaves value unchanged and stays in the field until focus is
                            // lost. For example, with a range of 10 to 20, typing "1" is ignored
                            // and "15" is accepted.
                            try {
                                int newValue =
                                    Integer.parseInt(textField.getText());
                                if (newValue < minimum ||
                                    newValue > maximum) {
                                    // Rejected text produces no event and no enable update.
                                    return;
                                }
                                int oldValue = value;
                                value = newValue;
                                if (oldValue != value) {
                                    AlchemistSpinBox.this.firePropertyChange(PROPERTY_KEY_VALUE, oldValue, value);
                                }

                                INC_ACTION.setEnabled(value < maximum);
                                DEC_ACTION.setEnabled(value > minimum);

                                incButton.repaint();
                                decButton.repaint();
                            }
                            catch (NumberFormatException nfExc) {}
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            // setText first removes and then inserts, so the empty intermediate
                            // text fails to parse and is ignored.
                            changedUpdate(e);
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }
                    });

            textField.addFocusListener(new FocusListener() {

                @Override
                public void focusLost(FocusEvent e) {
                    // Restores the text to the last accepted value, discarding rejected input.
                    textField.setText(String.valueOf(value));
                }

                @Override
                public void focusGained(FocusEvent e) {}
            });
        }
        return textField;
    }

    /**
     * This method initializes incButton	
     *
     * @return javax.swing.JPanel	
     */
    private JPanel getIncButton() {

        if (incButton == null) {
            incButton = new JPanel() {

                private static final long serialVersionUID = -9137456612493816450L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    if (INC_ACTION.isEnabled()) { 
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(incButton.getForeground());
                        g2.setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);

                        // Upward triangle inside the 10x10 preferred size.
                        int[] x = { 5, 2, 8 };
                        int[] y = { 2, 8, 8 };

                        g2.fillPolygon(x, y, 3);
                        g2.dispose();
                    }

                }
            };
            incButton.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent e) {
                    repeatTimer.stop();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // The timer's first tick comes only after the initial delay, so a short click
                    // steps once, through mouseClicked alone.
                    direction = 1;
                    repeatTimer.start();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    INC_ACTION.actionPerformed(null);
                }
            });
            incButton.setPreferredSize(new Dimension(10, 10));
        }
        return incButton;
    }

    /**
     * This method initializes decButton	
     *
     * @return javax.swing.JPanel	
     */
    private JPanel getDecButton() {

        if (decButton == null) {
            decButton = new JPanel() {

                private static final long serialVersionUID = -9044238840378378672L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    if (DEC_ACTION.isEnabled()) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(decButton.getForeground());
                        g2.setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);

                        int[] x = { 5, 2, 8 };
                        // Downward triangle, the vertical mirror of the increment arrow.
                        int[] y = { 8, 2, 2 };

                        g2.fillPolygon(x, y, 3);
                        g2.dispose();
                    }
                }
            };
            decButton.addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent e) {
                    repeatTimer.stop();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    direction = -1;
                    repeatTimer.start();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    DEC_ACTION.actionPerformed(null);
                }

            });
            decButton.setPreferredSize(new Dimension(10, 10));
        }
        return decButton;
    }

    /** @return The time in millisecond which expires until the value changes 
     * while holding down the mouse button. */
    public int getRepeatDelay() {
        return repeatDelay;
    }

    /** Sets the time in millisecond which expires until the value changes 
     * while holding down the mouse button.
     * 
     * @param repeatDelay The time in millisecond which expires until the 
     * value changes while holding down the mouse button.
     */
    public void setRepeatDelay(int repeatDelay) {
        this.repeatDelay = repeatDelay;
        // Both delays are set, so the wait before the first repeat equals the repeat interval.
        repeatTimer.setInitialDelay(repeatDelay);
        repeatTimer.setDelay(repeatDelay);
    }

    @Override
    public void setToolTipText(String text) {
        getTextField().setToolTipText(text);
    }

    /** Sets the tool tip text for the increment button. */
    public void setIncToolTipText(String text) {
        getIncButton().setToolTipText(text);
    }

    /** Sets the tool tip text for the decrement button. */
    public void setDecToolTipText(String text) {
        getDecButton().setToolTipText(text);
    }
}

package beldetia.marvin.sketch.modules;

/**
 * A numeric property of graphical objects (e.g. line thickness) edited in the
 * object properties dialog: its current value, whether the user set it, and
 * the editor command applying it.
 */
public class MObjectDoubleProp {

    /** {@code allowed} value: any number. */
    private static final int ANY = 0;
    /** {@code allowed} value: zero or more. */
    private static final int NON_NEGATIVE = 1;
    /** {@code allowed} value: more than zero. */
    private static final int POSITIVE = 2;

    private final String actionCommand;
    private final int molEditorCommand;
    private final double defaultValue;
    private final double defaultValueToSet;
    private final int allowed;
    private Double value;
    private boolean set;

    /**
     * Creates a property.
     * @param cmd the action command of its text field
     * @param medcmd the editor command applying it
     * @param v the common value of the objects, or {@code null} if they differ
     * @param def the default value shown
     * @param def2set the value applied when reset to the default
     * @param allowed 0 any number, 1 zero or more, 2 more than zero
     */
    public MObjectDoubleProp(String cmd, int medcmd, Double v, double def, double def2set,
                             int allowed) {
        actionCommand = cmd;
        molEditorCommand = medcmd;
        value = v;
        defaultValue = def;
        defaultValueToSet = def2set;
        this.allowed = allowed;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public int getMolEditorCommand() {
        return molEditorCommand;
    }

    /**
     * The value, {@code null} for the default.
     * @return the value or {@code null}
     */
    public Double getValue() {
        return value;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double getDefaultValueToSet() {
        return defaultValueToSet;
    }

    /**
     * Tells whether the user set the value (so it is to be applied).
     * @return {@code true} if set
     */
    public boolean isSet() {
        return set;
    }

    /**
     * Sets the value from text.
     * @param s the text
     * @throws IllegalArgumentException if it is not a number, or not allowed
     */
    public void setValue(String s) {
        double d;
        try {
            d = Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("\"" + s + "\" is not a number");
        }
        if (allowed == POSITIVE && !(d > 0)) {
            throw new IllegalArgumentException("The value must be greater than 0");
        }
        if (allowed == NON_NEGATIVE && !(d >= 0)) {
            throw new IllegalArgumentException("The value must not be negative");
        }
        value = Double.valueOf(d);
        set = true;
    }

    /**
     * Resets the value to the default, to be applied.
     */
    public void setDefault() {
        value = null;
        set = true;
    }
}

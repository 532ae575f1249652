package beldetia.util;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Command line query: finds the options of a tool in its arguments. A lookup takes the first
 * not yet used occurrence of the option together with its values, so a repeated option is read by
 * repeated lookups; {@link #notUsed()} hands out the arguments that no lookup took. An occurrence
 * taken as a flag (count 1) can still be taken with its values by a later lookup.
 * <p>
 * The count of a lookup includes the option itself: 1 is a flag, 2 an option with one value.
 * Values are the arguments after the option up to the count, up to the next option. An option
 * looked up with a property name and the property flag set falls back to that property of the
 * given settings when missing from the arguments, and stores its value there when given.
 */
public class CLQ {

    private String[] args;
    private boolean[] used;
    private boolean[] flagOnly;
    private Properties props;

    /**
     * @param args  command line arguments
     * @param props settings the options may fall back to, or null
     */
    public CLQ(String[] args, Properties props) {
        this.args = (args == null) ? new String[0] : args;
        this.used = new boolean[this.args.length];
        this.flagOnly = new boolean[this.args.length];
        this.props = props;
    }

    /**
     * Looks up an option that has a single name.
     */
    public Parameter lookup(String name, String propName, int count, boolean required, boolean useProp)
            throws ArgumentException {
        return lookup(name, "", propName, count, required, useProp, null);
    }

    /**
     * Looks up an option with any number of values.
     */
    public Parameter lookup(String shortName, String longName, String propName, boolean required, boolean useProp)
            throws ArgumentException {
        return lookup(shortName, longName, propName, Integer.MAX_VALUE, required, useProp, null);
    }

    public Parameter lookup(String shortName, String longName, String propName, int count, boolean required,
            boolean useProp) throws ArgumentException {
        return lookup(shortName, longName, propName, count, required, useProp, null);
    }

    /**
     * @param shortName short form of the option, e.g. "-o", or ""
     * @param longName  long form of the option, e.g. "--output", or ""
     * @param propName  settings property of the option
     * @param count     number of arguments of the option, the option itself included
     * @param required  if true, a missing option is an error
     * @param useProp   if true, the option falls back to its settings property
     * @param range     allowed values separated by "|" (e.g. "true|false"), or null for any value;
     *                  an argument out of the range is not taken as a value
     * @return the values of the option, or null if it is missing
     * @throws ArgumentException if a required option is missing
     */
    public Parameter lookup(String shortName, String longName, String propName, int count, boolean required,
            boolean useProp, String range) throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            if ((!used[i] || (flagOnly[i] && count > 1)) && (isName(args[i], shortName) || isName(args[i], longName))) {
                used[i] = true;
                flagOnly[i] = count == 1;
                ArrayList<String> values = new ArrayList<String>();
                for (int j = i + 1; j < args.length && values.size() < count - 1; j++) {
                    if (used[j] || isOption(args[j]) || !inRange(args[j], range)) {
                        break;
                    }
                    used[j] = true;
                    values.add(args[j]);
                }
                if (useProp && props != null && values.size() > 0) {
                    props.setProperty(propName, values.get(0));
                }
                return new Parameter(values);
            }
        }
        if (useProp && props != null && props.getProperty(propName) != null) {
            ArrayList<String> values = new ArrayList<String>();
            values.add(props.getProperty(propName));
            return new Parameter(values);
        }
        if (required) {
            throw new ArgumentException("Missing option: " + (longName.length() > 0 ? longName : shortName));
        }
        return null;
    }

    /**
     * Takes the next argument that no lookup used.
     *
     * @return the argument, or null if all are used
     */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private static boolean isName(String arg, String name) {
        return name != null && name.length() > 0 && arg.equals(name);
    }

    /**
     * An option starts with '-' and is not a number, so "-2.5" can be a value.
     */
    private static boolean isOption(String arg) {
        if (arg.length() < 2 || arg.charAt(0) != '-') {
            return false;
        }
        try {
            Double.parseDouble(arg);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static boolean inRange(String arg, String range) {
        if (range == null) {
            return true;
        }
        String[] allowed = range.split("\\|");
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i].equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values of an option found by a lookup.
     */
    public static class Parameter {

        private ArrayList<String> values;

        Parameter(ArrayList<String> values) {
            this.values = values;
        }

        /**
         * @return the number of values
         */
        public int size() {
            return values.size();
        }

        /**
         * @return the first value, or null if the option has none
         */
        public String getString() {
            return getString(0);
        }

        /**
         * @return the value of the given index, or null if there are fewer values
         */
        public String getString(int i) {
            return (i < values.size()) ? values.get(i) : null;
        }

        public int getInt() {
            return Integer.parseInt(getString());
        }

        public double getDouble() {
            return getDouble(0);
        }

        public double getDouble(int i) {
            return Double.parseDouble(getString(i));
        }
    }
}

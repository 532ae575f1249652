package beldetia.util;

import java.util.ArrayList;

/**
 * Command line arguments with short ("-c") and long ("--name") options.
 * <p>An argument is an option if it starts with '-' followed by a character
 * that is not a digit or '.', so negative numbers are parameters. The
 * parameters of an option are the arguments after it up to the next option.
 * <p>Each find returns the next occurrence of an option that has not been
 * found yet, so repeated options are read with repeated finds. Found options,
 * their parameters and the arguments read by the getters are marked used;
 * getUnused returns the rest.
 * <p>lockDynamicBlock restricts the search to the block of the next occurrence
 * of an option, which lasts until its following occurrence; blocks can be
 * nested and unlockDynamicBlock restores the enclosing range.
 */
public class CmdLine {

    private final String[] args;
    private final boolean[] used;
    private final int[] paramCount;
    private int from;
    private int to;
    private final ArrayList blockStack = new ArrayList();
    private final boolean[] blockUsed;

    public CmdLine(String[] args) {
        this.args = args;
        this.used = new boolean[args.length];
        this.blockUsed = new boolean[args.length];
        this.paramCount = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            paramCount[i] = -1;
        }
        this.from = 0;
        this.to = args.length;
    }

    public boolean isEmpty() {
        return args.length == 0;
    }

    private static boolean isOption(String s) {
        return s.length() > 1 && s.charAt(0) == '-'
            && !Character.isDigit(s.charAt(1)) && s.charAt(1) != '.';
    }

    private static boolean matches(String s, char c, String name) {
        return s.equals("-" + c) || (name != null && s.equals("--" + name));
    }

    private int countParams(int i) {
        int n = 0;
        while (i + 1 + n < args.length && !isOption(args[i + 1 + n])) {
            n++;
        }
        return n;
    }

    private int nextOccurrence(char c, String name, int start, boolean[] skip) {
        for (int i = start; i < to; i++) {
            if (!skip[i] && isOption(args[i]) && matches(args[i], c, name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the next not yet found occurrence of the option.
     * @return its index, or -1
     */
    public int find(char c, String name) {
        return find(c, name, 0, -1);
    }

    /**
     * Finds the next not yet found occurrence of the option, which must have
     * exactly n parameters.
     * @return its index, or -1 if it is missing or has fewer parameters
     */
    public int find(char c, String name, int n) {
        return find(c, name, n, n);
    }

    /**
     * Finds the next not yet found occurrence of the option, which must have
     * at least min parameters; it takes at most max of the following
     * arguments (-1: all of them).
     * @return its index, or -1 if it is missing or has fewer parameters
     */
    public int find(char c, String name, int min, int max) {
        int i = nextOccurrence(c, name, from, used);
        if (i < 0) {
            return -1;
        }
        used[i] = true;
        int n = countParams(i);
        if (max >= 0 && n > max) {
            n = max;
        }
        paramCount[i] = n;
        if (n < min) {
            return -1;
        }
        for (int k = 1; k <= n; k++) {
            used[i + k] = true;
        }
        return i;
    }

    /**
     * Whether the option occurs (finds it).
     */
    public boolean exists(char c, String name) {
        return find(c, name) != -1;
    }

    /**
     * Counts the occurrences of the option in the current range.
     */
    public int countFlag(char c, String name) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (isOption(args[i]) && matches(args[i], c, name)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of parameters of the option found at the index.
     */
    public int getParamCount(int index) {
        return paramCount[index] >= 0 ? paramCount[index] : countParams(index);
    }

    /**
     * Finds the option and returns its first parameter, or null.
     */
    public String getParamString(char c, String name) {
        int i = find(c, name, 1, -1);
        return i < 0 ? null : getString(i + 1);
    }

    /**
     * Returns the argument at the index, or null.
     */
    public String getString(int index) {
        if (index < 0 || index >= args.length) {
            return null;
        }
        used[index] = true;
        return args[index];
    }

    public int getInt(int index) throws ArgumentException {
        String s = getString(index);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ArgumentException("Integer expected instead of " + s);
        }
    }

    public float getFloat(int index) throws ArgumentException {
        String s = getString(index);
        try {
            return Float.parseFloat(s);
        } catch (NullPointerException e) {
            throw new ArgumentException("Number expected");
        } catch (NumberFormatException e) {
            throw new ArgumentException("Number expected instead of " + s);
        }
    }

    /**
     * Returns the n-th of the arguments before the first option, or null.
     */
    public String getFileName(int n) {
        for (int i = 0; i < args.length && !isOption(args[i]); i++) {
            if (i == n) {
                return getString(i);
            }
        }
        return null;
    }

    /**
     * Returns the next argument that is not used yet, and marks it used;
     * null if there is none.
     */
    public String getUnused() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                return getString(i);
            }
        }
        return null;
    }

    /**
     * Restricts the search to the block of the next not yet locked
     * occurrence of the option in the current range: from that occurrence
     * up to the next occurrence of the same option. Without such an
     * occurrence the range becomes empty.
     */
    public void lockDynamicBlock(char c, String name) {
        blockStack.add(new int[] {from, to});
        int start = nextOccurrence(c, name, from, blockUsed);
        if (start < 0) {
            from = to;
            return;
        }
        blockUsed[start] = true;
        int end = to;
        for (int i = start + 1; i < to; i++) {
            if (isOption(args[i]) && matches(args[i], c, name)) {
                end = i;
                break;
            }
        }
        from = start;
        to = end;
    }

    /**
     * Restores the range that was in effect before the last lockDynamicBlock.
     */
    public void unlockDynamicBlock() {
        if (!blockStack.isEmpty()) {
            int[] r = (int[]) blockStack.remove(blockStack.size() - 1);
            from = r[0];
            to = r[1];
        }
    }
}

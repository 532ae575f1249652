/*
 * Reports progress of a task, optionally with nested sub-levels, in a dialog that appears only
 * when the task looks long. Level 0 is this monitor; levels 1 to numLevels-1 are a chain of inner
 * Child objects writing into the same per-level arrays, so one dialog shows a note label and a
 * progress bar per level. initProgressMonitor must run before setProgressValue, because it
 * allocates those arrays and starts the timer; setProgressValue then throttles updates, decides
 * when to call show, and reports cancellation. show and close build and tear down the dialog on
 * the event dispatch thread via invokeLater.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MDialogProgressMonitor implements MProgressMonitor {
    private Component parentComponent = null;
    /**
     * Sticky cancellation flag, set once a progress call sees the cancel choice and reset only by
     * a new level-0 init; it keeps isCanceled true after close discards the option pane.
     */
    private boolean progressCanceled = false;
    private int numLevels = 1;
    /**
     * Head of the Child chain for levels 1 and up; null for a single level.
     */
    private Child childProgressMonitor = null;

    private JDialog dialog;
    private JOptionPane optionPane;
    /**
     * Set as soon as show is called, before its runnable creates bars and labels, which is why
     * those entries are null-checked.
     */
    private boolean visible;

    private JProgressBar[] progressBars;
    private int[] progressValues;
    private JLabel[] noteLabels;
    private String[] notes;

    private Object theMessage;
    private Object[] cancelOption = null;
    private long startTime;
    /**
     * No popup decision before 500 ms after the level-0 init, and a popup only if the predicted
     * total time is at least 2000 ms.
     */
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;

    private int[] minimumValues;
    private int[] maximumValues;
    /**
     * Per level, the value last pushed to the display and the minimum change needed before pushing
     * again.
     */
    private int[] lastDisplayedValues;
    private int[] reportDeltas;

    private boolean modal = false;

    /**
     * Monitor for one nested level; it holds only its level number and forwards each call to the
     * enclosing monitor's arrays at that index, sharing its cancel state and dialog.
     */
    public class Child implements MProgressMonitor {
        private int myLevel;
        private Child child;

        /**
         * Builds the rest of the chain recursively: with numLevels 3, Child(1) creates Child(2),
         * which stops because 2 is the last index.
         */
        private Child(int level) {
            myLevel = level;
            if (numLevels-1 > level) {
                child = new Child(level+1);
            }
        }

        public MProgressMonitor getChild() {
            return child;
        }

        public int getLevel() {
            return myLevel;
        }

        /**
         * Creates another Child at the same level with its own sub-chain, bound to the same slots,
         * so it writes the same progress entries as this one.
         */
        public MProgressMonitor newInstance() {
            return new Child(myLevel);
        }

        public void initProgressMonitor(String note, int min, int max) {
            initProgressMonitorAt(note, min, max, myLevel);
        }

        public boolean setProgressValue(int x) {
            return setProgressValueAt(x, myLevel);
        }

        public int getMaximum() {
            return MDialogProgressMonitor.this.maximumValues[myLevel];
        }

        public void setMaximum(int v) {
            setMaximumValueAt(v, myLevel);
        }

        public boolean isCanceled() {
            return MDialogProgressMonitor.this.isCanceled();
        }

        public boolean isDialogVisible() {
            return MDialogProgressMonitor.this.isDialogVisible();
        }
    }

    public MDialogProgressMonitor(Component parent, Object msg) {
        this(parent, msg, 1);
    }

    /**
     * levels must be at least 1, since it sizes the per-level arrays; the only dialog option is
     * the "Cancel" string, which isCanceled compares against.
     */
    public MDialogProgressMonitor(Component parent, Object msg, int levels) {
        parentComponent = parent;
        theMessage = msg;
        cancelOption = new Object[1];
        cancelOption[0] = "Cancel";
        numLevels = levels;
        childProgressMonitor = levels > 1 ? new Child(1) : null;
    }

    public void setModal(boolean v) {
        modal = v;
    }

    /**
     * Copies parent, message, level count and both timing settings; the modal flag is not copied.
     */
    public MProgressMonitor newInstance() {
        MDialogProgressMonitor pmon = new MDialogProgressMonitor(parentComponent, theMessage, numLevels);
        pmon.setMillisToDecideToPopup(millisToDecideToPopup);
        pmon.setMillisToPopup(millisToPopup);
        return pmon;
    }

    public MProgressMonitor getChild() {
        return childProgressMonitor;
    }

    public int getLevel() {
        return 0;
    }

    private class ProgressOptionPane extends JOptionPane {
        ProgressOptionPane(Object msglist) {
            super(msglist, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, cancelOption, null);
        }

        /**
         * JOptionPane wraps long string messages at this many characters per line.
         */
        public int getMaxCharactersPerLineCount() {
            return 60;
        }

        public JDialog createDialog(Component parentComponent, String title) {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            JDialog dialog = new JDialog(frame, title, false);
            // Modality follows the outer monitor's flag as it stands when the dialog is built.
            dialog.setModal(modal);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(
                new WindowAdapter() {
                    boolean gotFocus = false;
                    // Closing the window counts as choosing Cancel, so isCanceled turns true.
                    public void windowClosing(WindowEvent we) {
                        setValue(cancelOption[0]);
                    }
						
                    public void windowActivated(WindowEvent we) {
                        if (!gotFocus) {
                            selectInitialValue();
                            gotFocus = true;
                        }
                    }
                });
            addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent ev) {
                        Object src = ev.getSource();
                        String name = ev.getPropertyName();
                        // Any chosen value, such as the Cancel button, hides and disposes the
                        // dialog; the value stays on the pane, so isCanceled still sees it until
                        // close clears the pane.
                        if (dialog.isVisible() &&
                            src == ProgressOptionPane.this &&
                            (name.equals(VALUE_PROPERTY) || name.equals(INPUT_VALUE_PROPERTY))) {
                            dialog.setVisible(false);
                            dialog.dispose();
                        }
                    }});
            return dialog;
        }
    }

    /**
     * Runs later on the event thread, so the dialog may still be up right after this returns;
     * clearing visible makes later updates go back to the timing branch.
     */
    public void close() {
		
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
    		        if (dialog != null) {
                        dialog.setVisible(false);
                        dialog.dispose();
                        dialog = null;
                        optionPane = null;
                        progressBars = null;
                        visible = false;
                    }
                }
            });
    }

    /**
     * Compares the pane's chosen value with the cancel option; once close has dropped the pane
     * this is false unless the sticky flag was set.
     */
    public boolean isCanceled() {
	    if (progressCanceled) return true;
        if (optionPane == null) return false;
        Object v = optionPane.getValue();
        return v != null && cancelOption.length == 1 && v.equals(cancelOption[0]);
    }

    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }
    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }
    public int getMillisToPopup() {
        return millisToPopup;
    }

    public void initProgressMonitor(String note, int min, int max) {
        initProgressMonitorAt(note, min, max, 0);
    }

    /**
     * The first init at any level allocates arrays for all levels, so a child may be initialised
     * first; later calls only reset slot l.
     */
    private void initProgressMonitorAt(String note, int min, int max, int l) {
        if (progressValues == null) {
            progressValues = new int[numLevels];
            minimumValues = new int[numLevels];
            maximumValues = new int[numLevels];
            lastDisplayedValues = new int[numLevels];
            reportDeltas = new int[numLevels];
            noteLabels = new JLabel[numLevels];
            notes = new String[numLevels];
        }

        progressValues[l] = 0;
        minimumValues[l] = min;
        maximumValues[l] = max;
        // The reporting step is one percent of the range, at least 1: range 0 to 1000 gives 10,
        // range 0 to 50 gives 1.
        reportDeltas[l] = (max-min)/100;
        if (reportDeltas[l] < 1) reportDeltas[l] = 1;
        notes[l] = note;

        // Only the top level restarts the timer and clears the sticky cancel flag.
        if (l == 0) { // toplevel
            startTime = System.currentTimeMillis();
            progressCanceled = false;
        }
    }

    public boolean setProgressValue(int x) {
        return setProgressValueAt(x, 0);
    }

    /**
     * Reaching the maximum on level 0 closes the dialog instead of updating it; the cancel check
     * still runs afterwards.
     */
    private boolean setProgressValueAt(int x, int l) {
        progressValues[l] = x;
        if (l == 0 && x >= maximumValues[0]) {
            close();
        }
        else if (x >= lastDisplayedValues[l] + reportDeltas[l] || x < lastDisplayedValues[l]) {
            lastDisplayedValues[l] = x;
            if (visible) {
                setNote(l);
                // The entry can still be null while show's runnable has not run yet.
                JProgressBar pbar = progressBars[l];
                if (pbar != null) pbar.setValue(x);
            } else { // time measurement, compute predicted time when task is ready
                // Predicts total time from the rate so far: at 600 ms with min 0, max 1000 and x
                // 100, 600*1000/100 = 6000 ms, at least 2000, so the dialog is shown; with x at or
                // below the minimum it is shown as soon as the decision delay has passed.
                long t = System.currentTimeMillis();
                long dt = (int)(t-startTime);
                if (dt >= millisToDecideToPopup) {
                    int dv = maximumValues[l]-minimumValues[l];
                    if (x > minimumValues[l]) {
                        if ((int)(dt*dv/(x-minimumValues[l])) >= millisToPopup) show();
                    }
                    else show();
                }
            }
        }

        // Returns false on cancellation and makes it sticky, so callers can stop their loop.
        boolean canceled = isCanceled();
        if (canceled) {
            progressCanceled = true;
            return false;
        }
        return true;
    }

    public int getMaximum() {
        return maximumValues[0];
    }

    public void setMaximum(int v) {
        setMaximumValueAt(v, 0);
    }

    /**
     * Acts only on a real change; the note is redrawn because it can show %M, and level 0 closes
     * when a shown bar's value already reaches the new maximum.
     */
    private void setMaximumValueAt(int v, int l) {
        if (maximumValues[l] != v) {
            maximumValues[l] = v;
            setNote(l);

            final JProgressBar[] pbars = progressBars;
            if (pbars != null && pbars[l] != null) {
                pbars[l].setMaximum(v);
                if (l == 0 && progressValues[0] >= v) {
                    close();
                }
            }
        }
    }

    /**
     * Needs initProgressMonitor first, since the runnable reads the per-level minimums, maximums
     * and values.
     */
    public void show() {
        // Slot 0 holds the message, then a label and a bar per level, with one more slot than is
        // filled.
        Object[] comps = new Object[(1+2*numLevels)+1];
        comps[0] = theMessage;
        progressBars = new JProgressBar[numLevels];
        visible = true;

        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    for (int l = 0; l < numLevels; ++l) {
                        progressBars[l] = new JProgressBar();
                        progressBars[l].setMinimum(minimumValues[l]);
                        progressBars[l].setMaximum(maximumValues[l]);
                        progressBars[l].setValue(progressValues[l]);
                        noteLabels[l] = new JLabel();
                        setNote(l);
                        // Places deeper levels first: with two levels, level 1 takes slots 1 and 2
                        // and level 0 slots 3 and 4, so the top-level bar is at the bottom.
                        comps[1+2*(numLevels-1-l)] = noteLabels[l];
                        comps[2+2*(numLevels-1-l)] = progressBars[l];
                    }
                    optionPane = new ProgressOptionPane(comps);
                    dialog = optionPane.createDialog(parentComponent, "Progress...");
                    dialog.show();
                }
            });
    }

    /**
     * Expands the note: %k becomes the current value and %M the maximum, other pairs such as %d
     * stay literal, and a trailing % is copied as is; "Reading %k of %M" at 30 of 200 gives
     * "Reading 30 of 200".
     */
    private void setNote(int l) {
        final JLabel[] labels = noteLabels;
        if (labels != null && labels[l] != null) {
            String fmt = notes[l];
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fmt.length(); ++i) {
                char c = fmt.charAt(i);
                if (c == '%' && i < fmt.length()-1) {
                    c = fmt.charAt(i+1);
                    if (c == 'k') {
                        sb.append(progressValues[l]);
                        ++i;
                    }
                    else if (c == 'M') {
                        sb.append(maximumValues[l]);
                        ++i;
                    } else {
                        sb.append('%');
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            labels[l].setText(sb.toString());
        }
    }

    /**
     * True only while a built dialog is visible; show's work is queued, so this can still be false
     * right after show returns.
     */
    public boolean isDialogVisible() {
        return dialog != null && dialog.isVisible();
    }
}

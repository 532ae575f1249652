package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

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

/**
 * Reports progress with a dialog and a progress bar 
 */
public class ProgressReporter extends ProgressWriter{
    protected Component parent;
    protected JDialog dialog;
    protected JOptionPane pane;
    protected JProgressBar bar;
    protected JLabel tExpLabel = null;
    protected JLabel noteLabel = null;
    protected JLabel msgLabel = null;
    protected String msg;
    
    /**
     * Together with diff, throttles bar repaints.
     */
    protected long lastDisp; /* last displayed position */
    protected long diff; /* minimum difference between two subsequent refreshes */
    
    protected boolean tExpNeeded;
    
    //OptionPane to fullfill the special needs:
    private static class MyOptionPane extends JOptionPane {
        /**
         * The only button is "Cancel". Any value it sets counts as a cancel in isCanceled.
         */
        MyOptionPane(Object messageList) {
            super(messageList, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
    new Object[] { "Cancel" }, null);
        }

        /**
         * createDialog implementation which creates a non-modal dialog
         * owned by the frame of the parent component.
         */
        public JDialog createDialog(Component parentComponent, String title) {
            // Non-modal, so show() returns and the caller keeps working while the dialog is
            // visible.
            Frame frame = getFrameForComponent(parentComponent);
            final JDialog dialog = new JDialog(frame, title, false);

            Container contentPane = dialog.getContentPane();

            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);

            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;

                public void windowClosing(WindowEvent we) {
                    // Closing the window sets the value to null, which isCanceled treats as a
                    // cancel.
                    setValue(null);
                }

                public void windowActivated(WindowEvent we) {
                    // Once window gets focus, set initial focus
                    if (!gotFocus) {
                        // Initial focus is set only on the first activation.
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });

            this.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    // Pressing Cancel changes VALUE_PROPERTY and closes the dialog. The pane keeps
                    // the value, so isCanceled still sees it.
                    if (dialog.isVisible() &&
                        event.getSource() == MyOptionPane.this &&
                        (event.getPropertyName().equals(VALUE_PROPERTY) || event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                        //close the dialog
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }

        public int getMaxCharactersPerLineCount() {
            // Message text wraps at 60 characters.
            return 60;
        }
    }

    /**
     * Initializes a new Progress Reporter, which displays a progress bar
     *
     * @param parent The parent component.
     * @param msg The msg.
     * @param note Text under the progressbar.
     * @param tExpNeeded Set <i>true</i> if calculating of the
     * remaining time should be enabled.
     * @param min Minimal value.
     * @param max Maximal value.
     */
    public ProgressReporter(Component parent, String msg, String note, boolean tExpNeeded, long min, long max) {
        super(note, min, max);
        this.parent = parent;
        this.tExpNeeded = tExpNeeded;
        // Repaint at most about 1000 times over the range. For example, min 0 and max 50000 give
        // diff 50. Any range under 1000, such as 1 to 1, gives 0, which is raised to 1.
        diff = (max - min) / 1000;
        if (diff < 1) {
            diff = 1;
        }
        this.msg=msg;
        createDialog();
    }
    
    private void createDialog() {
        bar = new JProgressBar();
        // The bar's range is int; long values are narrowed by the cast.
        bar.setMinimum((int)min);
        bar.setMaximum((int)max);
        bar.setValue(0);
        
        msgLabel = new JLabel(msg + " ");
        if(tExpNeeded) {
            tExpLabel = new JLabel(note);
            // Placeholder text set before pack() so the dialog is sized for the widest
            // remaining-time string. It is cleared after the dialog is built.
            tExpLabel.setText("Remaining time: XXXXXX minute   XXXXXX seconds");
        }
        if(note != null) {
            noteLabel = new JLabel(note);
            // A blank rather than empty text keeps the label one line high.
            noteLabel.setText(" ");
        }
        
        pane = new MyOptionPane(new Object[]{msgLabel, noteLabel, bar, tExpLabel});
        dialog = pane.createDialog(parent, "Progress...");
        if(tExpNeeded) {
            tExpLabel.setText(" ");
        }
        // Returns immediately because the dialog is non-modal.
        dialog.show();
    }

    /**
     * Sets value of progress.
     * @param nv The new value.
     */
    public void setProgress(long nv) {
        super.setProgress(nv);
        // Values at or beyond max never move the bar. Below that, the bar moves only in steps of
        // at least diff. With diff 50 and lastDisp 0, the first repaint comes at 50.
        if (nv < max) {
            if (nv >= lastDisp + diff) { /* if it's time to repaint */
                lastDisp = nv;
                if (bar != null) {
                    bar.setValue((int)nv);
                }
            }
        }
        if(tExpNeeded) {
            // Updated on every call, not throttled like the bar.
            tExpLabel.setText(getExpTimeString());
        }
    }
    
    /**
     * Closes the dialog and release resources.
     */
    public void close() {
        // Calling close again is harmless. Afterwards isCanceled returns false because pane is
        // null.
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            pane=null;
            bar=null;
        }
        super.close();
    }
    
    /**
     * Returns true if operation is canceled.
     *
     * @return <i>true</i> if operation is canceled, <i>false</i> otherwise.
     */
    public boolean isCanceled() {
        if (pane == null)
            return false;
        Object v = pane.getValue();
        // The value stays UNINITIALIZED_VALUE until the user acts. A null value means the window
        // was closed.
        return v == null || v != JOptionPane.UNINITIALIZED_VALUE;
    }
    
    /**
     * Sets the note to the progressbar.
     * @param note The new note.
     */
    public void setNote(String note) {
        super.setNote(note);
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }
    
    /**
     * Sets the text to the dialog.
     * @param text The new text.
     */
    public void setText(String text) {
        super.setText(text);
        if (msgLabel != null) {
            msgLabel.setText(text);
        }
    }
    
    /**
     * Sets the maximum value.
     * @param m The new maximum value.
     */
    public void setMaximum(long m) {
        super.setMaximum(m);
        if (bar != null) {
            // diff is not recomputed here; reset() does that from the new range.
            bar.setMaximum((int)m);
        }
    }
    
    /**
     * Resets the counters and registers the beginning of the operation.
     */
    public void reset() {
        super.reset();
        if(bar != null) {
            bar.setValue(0);
        }
        // Recomputed as in the constructor, so a changed max takes effect.
        lastDisp = 0;
        diff = (max - min) / 1000;
        if (diff < 1) {
            diff = 1;
        }
    }
}

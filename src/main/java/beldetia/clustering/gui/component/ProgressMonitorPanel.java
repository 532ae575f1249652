package beldetia.clustering.gui.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A panel that contains the components of a progress monitor:
 * a message, a note, a progress bar, a cancel button and an optional
 * information table.
 */
public class ProgressMonitorPanel extends JPanel {

    /**
     * The bar's own minimum and maximum are set only by reset; min and max here are the values
     * passed to the constructor or the setters and are not pushed to the bar.
     */
    private JProgressBar progressBar;
    private JLabel messageLabel;
    private JLabel noteLabel;
    private String message;
    private String note;
    private int min;
    private int max;
    /**
     * Set to true from the cancel button's listener on the event thread and cleared only by reset;
     * the task polls it through isCanceled.
     */
    private boolean canceled = false;

    /**
     * Label for on-screen information (like ETA, etc.)
     */
    private JLabel[] infoLabels = null;

    /**
     * Panel for placing information labels.
     */
    private JPanel infoPanel;

    /**
     * Creates a progress panel with the given properties
     *
     * @param message this will be in the dialog
     * @param note The note to be initially displayed
     * @param min The min value of the progress monitor
     * @param max The max value of the progress monitor
     */
    public ProgressMonitorPanel(String message, String note, int min, int max) {
        this.min = min;
        this.max = max;
        this.message = message;
        this.note = note;
        initLayout();
    }

    /**
     * Resets the progress bar's minimum and maximum values to the specified ranges.
     * Sets the current progress value to the given minimum value.
     *
     * @param min New minimum value.
     * @param max New maximum value.
     */
    public void reset(int min, int max) {
        // A single space rather than an empty note keeps the note label's height, so the layout
        // does not shift when the note is cleared.
        setNote(" ");
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
        progressBar.setValue(min);
	// Clearing the flag lets the same panel be reused for a new task after an earlier cancel.
	canceled = false;
    }

    /**
     * Sets the progress bar's current value.
     * This method is thread safe.
     *
     * @param v The new progress value.
     */
    public void setProgressValue(final int v) {
        // Queued on the event dispatch thread, so a worker thread may call this; updates appear in
        // call order but after a delay.
        SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    progressBar.setValue(v);
                }
            });
    }

    /**
     * Returns the minimum value of the progress monitor.
     *
     * @return The minimum value.
     */
    public int getMinimum() {
        return min;
    }

    /**
     * Sets the minimum value of the progress monitor.
     *
     * @param m The minimum value.
     */
    public void setMinimum(int m) {
        min = m;
    }

    /**
     * Returns the maximum value of the progress monitor.
     *
     * @return The maximum value.
     */
    public int getMaximum() {
        return max;
    }

    /**
     * Sets the maximum value of the progress monitor.
     *
     * @param m The maximum value.
     */
    public void setMaximum(int m) {
        max = m;
    }

    /**
     * Sets the note to be displayed beneath the message in the dialog.
     *
     * @param note The note to display.
     */
    public void setNote(String note) {
        this.note = note;
        // The label is null only while initLayout has not yet run.
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }

    /**
     * Returns the message to be displayed in the dialog.
     *
     * @return A String containing the message to display.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message to be displayed in the dialog.
     *
     * @param msg A String containing the message to display.
     */
    public void setMessage(String msg) {
        message = msg;
        if (messageLabel != null) {
            messageLabel.setText(message);
        }
    }

    /**
     * Returns the note to be shown in the dialog.
     *
     * @return A String representation of the note to display.
     */
    public String getNote() {
        return note;
    }

    /**
     * Returns the value of the 'canceled' flag.
     *
     * @return If true the user has canceled the task.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Builds the components top to bottom: info row, message, note, progress bar, then the
     * centered cancel button.
     */
    private void initLayout() {

    	setBorder(BorderFactory.createCompoundBorder(
		      BorderFactory.createLoweredBevelBorder(),
		      BorderFactory.createEmptyBorder(12, 12, 11, 11)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        infoPanel = new JPanel();

        progressBar = new JProgressBar();
        // Painting the string shows the percent of the bar's range, for example 25 of 0..100 as
        // 25%.
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(250, 25));
        // The button text comes from the look and feel, so it follows the platform locale.
        JButton cancelButton = new JButton(UIManager.
                getString("OptionPane.cancelButtonText"));

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = true;
            }
        });

        messageLabel = new JLabel(message);
        noteLabel = new JLabel(note);

        JPanel xPanel1 = new JPanel();
        BoxLayout xl1 = new BoxLayout(xPanel1, BoxLayout.X_AXIS);
        xPanel1.setLayout(xl1);
        xPanel1.add(messageLabel);
        xPanel1.add(Box.createHorizontalGlue());

        JPanel xPanel2 = new JPanel();
        BoxLayout xl2 = new BoxLayout(xPanel2, BoxLayout.X_AXIS);
        xPanel2.setLayout(xl2);
        xPanel2.add(noteLabel);
        xPanel2.add(Box.createHorizontalGlue());

        JPanel xPanel3 = new JPanel();
        BoxLayout xl3 = new BoxLayout(xPanel3, BoxLayout.X_AXIS);
        xPanel3.setLayout(xl3);
        xPanel3.add(Box.createHorizontalGlue());
        xPanel3.add(cancelButton);
        xPanel3.add(Box.createHorizontalGlue());

        JPanel xPanel4 = new JPanel();
	// The info panel takes the first of three equal cells, so the information table spans a third
	// of the width.
	xPanel4.setLayout(new GridLayout(1,3));
	xPanel4.add(infoPanel);
	xPanel4.add(new JLabel(" "));
	xPanel4.add(new JLabel(" "));
	
	add(xPanel4);
	
        // Vertical glue above the message pushes the rows down when the panel is taller than
        // needed.
        add(Box.createVerticalGlue());
        add(xPanel1);
        add(Box.createVerticalStrut(11));
        add(xPanel2);
        add(Box.createVerticalStrut(11));
        add(progressBar);
        add(Box.createVerticalStrut(17));
        add(xPanel3);
    }

    /**
     * Adds an information panel to this panel.
     * The panel is a table with rows corresponding the <code>info</code> elements.
     *
     * @param info The information elements to display in a table.
     */
    public void addInformationPanel(String[] info) {

	// Each call lays out another set of rows into the same info panel; earlier rows are not
	// removed.
	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

	infoLabels = new JLabel[info.length];

	for (int i = 0; i < info.length; i++) {
	    JPanel xPanel = new JPanel();
	    xPanel.setLayout(new BoxLayout(xPanel, BoxLayout.X_AXIS));
	    JLabel label = new JLabel(info[i]);
	    label.setHorizontalAlignment(SwingConstants.LEFT);
	    
	    // Each value starts as its own row index until setInformationString replaces it.
	    infoLabels[i] = new JLabel("" + i);
	    infoLabels[i].setHorizontalAlignment(SwingConstants.RIGHT);
	    
	    xPanel.add(label);
	    xPanel.add(Box.createHorizontalGlue());
	    xPanel.add(infoLabels[i]);
	    
	    xPanel.setBorder(BorderFactory.createMatteBorder(0,0,1,0,Color.black));
	    
	    infoPanel.add(xPanel);
	    infoPanel.add(Box.createVerticalStrut(5));
	}

	// Components are added after the panel may already be showing, so the layout must be redone.
	validate();
    }

    /**
     * Sets the i'th information elements's displayed text.
     *
     * @param i the index of the element
     * @param s the new value as a string
     */ 
    public void setInformationString(int i,String s) {
	
	// Throws if addInformationPanel has not been called yet or i is outside the info array.
	infoLabels[i].setText(s);
        validate();
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(
            new ProgressMonitorPanel("Progress Message", "Progress Note", 0, 100),
            BorderLayout.CENTER);
        frame.pack();
	frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

}

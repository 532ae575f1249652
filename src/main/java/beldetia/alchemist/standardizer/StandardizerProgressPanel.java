/*
 * Shows the progress page of the standardization task, with a sample area that displays one
 * molecule before and after standardizing. The components are built in initialize, and enterPage,
 * refreshInformations, leavePage and setPanelState all use them. enterPage reads the input files,
 * output path and format from the application state, restores the sample checkbox from a persisted
 * flag (shown by default) and attaches the molecule view. refreshInformations posts a caption
 * update to the event thread and, at most once per refresh interval, copies the task's two sample
 * molecules into the view. leavePage detaches and clears the view and stores the checkbox state.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StandardizerProgressPanel extends ProgressPanel {

    private static final long serialVersionUID = 2021632105551112742L;

    /**
     * Key for the checkbox state: enterPage reads it and leavePage writes it as a persistent
     * property.
     */
    private static final String PROPERTY_KEY_SHOW_SAMPLES = "StandardizerProgressPanel_ShowSamples";

    /**
     * Minimum time in milliseconds between two sample updates in refreshInformations.
     */
    private static final int SAMPLE_REFRESH_RATE = 3000;

    private SimpleAlchemistMoleculeView view;
    private JCheckBox sampleCheckBox;
    /**
     * Time of the last sample update; starting at 0 makes the first selected refresh update at
     * once, since 0 + 3000 is less than any current clock value.
     */
    private long lastChecked = 0L;

    /**
     * Holds the sample view; the grey background shows through the 1-pixel empty border as a thin
     * frame.
     */
    private JPanel panel;

    public StandardizerProgressPanel(Action startAction, AlchemistTask task) {
        super(startAction, task);
    }

    protected void initialize() {
        super.initialize();


        sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
        sampleCheckBox.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Only hides or shows the sample area; refreshInformations checks isSelected on its own
        // before reading samples.
        sampleCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                panel.setVisible(sampleCheckBox.isSelected());
            }
        });


        sampleCheckBox.setOpaque(false);

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.setBackground(new Color(100, 100, 100));

        // Transparent 20x20 spacer placed around the checkbox in the progress area.
        JPanel panel2 = new JPanel();
        panel2.setPreferredSize(new Dimension(20, 20));
        panel2.setOpaque(false);

        addProgressCustomComponent(panel2);
        addProgressCustomComponent(sampleCheckBox);
        addProgressCustomComponent(panel2);
        addProgressCustomComponent(panel);


        // One row and two columns: column 0 shows the input molecule and column 1 the standardized
        // one.
        this.view = new SimpleAlchemistMoleculeView(1, 2, true, true);
    }

    public void refreshInformations() {
        super.refreshInformations();
        // All Swing work is queued on the event dispatch thread, because the caption and view are
        // updated inside the Runnable.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The cast requires the running task to be a StandardizerAlchemistTask.
                long l = ((StandardizerAlchemistTask)currentTask).getStandardizedMolecules();
                setCaption(l + " molecules standardized", 1);

                if (sampleCheckBox.isSelected()) {
                    // Any exception while reading samples is discarded; lastChecked is then left
                    // unchanged, so the next refresh tries again.
                    try {
                        // Throttle check: with lastChecked 10000, a refresh at 12500 is skipped
                        // (13000 is not below 12500), while one at 13001 updates the view.
                        if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {

                            Molecule[] molecules = ((StandardizerAlchemistTask)currentTask).getMolecules();
                            // Holds the array's monitor while both slots are read, so a writer
                            // that locks the same array cannot change the pair between the two
                            // reads.
                            synchronized(molecules) {
                                view.setMolecule(0, 0, molecules[0]);
                                view.setMolecule(0, 1, molecules[1]);
                                view.setMoleculeLabel(0, 0, "Before (no. " + ((StandardizerAlchemistTask)currentTask).getCurrentMoleculeNumber() + ")");
                                view.setMoleculeLabel(0, 1, "After (no. " + ((StandardizerAlchemistTask)currentTask).getCurrentMoleculeNumber() + ")");
                            }

                            // The stamp is taken after the update, so the interval runs from when
                            // the view was last filled.
                            lastChecked = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public void enterPage(AlchemistState applicationState) {
        super.enterPage(applicationState);

        // Values stored in the state by earlier pages; files must be a non-null array whose
        // entries are File objects.
        Object[] files = (Object[])applicationState.getProperty("FileListHandlerPanel_InputFileList");
        String file = (String)applicationState.getProperty("StandardizerOutputConfigPanel_SingleFilePath");
        String format = (String)applicationState.getProperty("StandardizerOutputConfigPanel_FileFormat");
        Boolean boo = (Boolean)applicationState.getProperty(StandardizerProgressPanel.PROPERTY_KEY_SHOW_SAMPLES);
        // A null value means the flag was never stored, so samples are shown by default.
        sampleCheckBox.setSelected(boo == null ? true : boo.booleanValue());
        panel.setVisible(sampleCheckBox.isSelected());

        String message = "Input files:";
        for (int i = 0; i < files.length; i++) {
            // Each input path gets a leading tab and a trailing newline, one line per file.
            message += "\t" + ((File)files[i]).getAbsolutePath() + "\n";
        }
        message += "\nOutput file:\t" + file + "\n";
        message += "\nOutput format:\t" + format + "\n";
        setMessage(message, 0);

        setOutputFilePath(file);

        view.setMoleculeLabel(0, 0, "Before");
        view.setMoleculeLabel(0, 1, "After");
        // The view is attached on every entry and removed in leavePage, so it sits in the panel
        // once per visit.
        panel.add(view);

        // The result panel is rebuilt on every entry, with the result button on the right edge.
        JPanel resultPanel = new JPanel();
        resultPanel.setOpaque(false);
        resultPanel.setLayout(new BorderLayout());
        resultPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        resultPanel.add(getResultButton(), BorderLayout.EAST);

        setResultCustomPanel(resultPanel);
    }

    public void leavePage(AlchemistState applicationState) {
        super.leavePage(applicationState);
        // Mirrors enterPage: detaches the view and clears both the sample and result views before
        // the page is left.
        panel.remove(view);
        view.clear();
        getResultView().clear();

        // Saved as persistent so the next enterPage restores the same choice.
        applicationState.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
    }

    public void setPanelState(int state) {
        super.setPanelState(state);

        // The result button is enabled only if at least one molecule was standardized; a count of
        // 0 disables it.
        if (state == STATE_RESULT) {
            getResultButton().setEnabled(((StandardizerAlchemistTask)currentTask).getStandardizedMolecules() > 0L);
        }
    }

}

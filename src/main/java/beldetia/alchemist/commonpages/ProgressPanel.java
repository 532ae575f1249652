package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProgressPanel extends AlchemistPage {

	/** Identifies the serialized object uniquely. */
	private static final long serialVersionUID = -5032783126037811156L;

	/** Holds the summary panel visible state. */
	public static final int STATE_SUMMARY = 0;

	/** Holds the progress panel visible state. */
	public static final int STATE_PROGRESS = 1;

	/** Holds the task status panel visible state. */
	public static final int STATE_RESULT = 2;

	/** Holds the current active panel. */
	private int currentState = STATE_SUMMARY;

	/** Holds the default progress message. */
	public static final String DEFAULT_PROGRESS_CAPTION = "Operation in progress..."; //$NON-NLS-1$

	/** Holds the executed task done action. */
	private final Action doneAction;
	
	/** Holds the executed task. */
	protected final AlchemistTask task;

	/** Holds the executed cloned task. */
	protected AlchemistTask currentTask = null;

	/** Holds the progress timer. */
	private final Timer timer;

	/** Holds the timer delay. */
	public static final int DELAY = 500;

	/** Holds the "Show results" string. */
	public static final String SHOW_RESULTS = "Show results"; //$NON-NLS-1$

	/** Holds the "Close results" string. */
	public static final String CLOSE_RESULTS = "Close results"; //$NON-NLS-1$

	/** Holds the progress panel. */
	private JPanel processingPanel = null;

	/** Holds the progress bar. */
	private JProgressBar progressBar = null;

	/** Holds the status label. */
	private JLabel statusLabel = null;

	/** Holds the cancel button. */
	private JButton cancelButton = null;

	/** Holds the summary panel. */
	private JPanel summaryPanel = null;

	/** Holds the summary panel caption. */
	private JLabel summaryCaption = null;

	/** Holds the summary panel scroll pane. */
	private JScrollPane summaryScrollPane = null;

	/** Holds the summary text area. */
	private JTextArea summaryDetails = null;

	/** Holds the task result panel. */
	private JPanel resultPanel = null;

	/** Holds the task result panel caption. */
	private JLabel resultCaption = null;

	/** Holds the task result panel scroll pane. */
	private JScrollPane resultScrollPanel = null;

	/** Holds the task result text area. */
	private JTextArea resultDetails = null;

	/** Holds the dummy panel. */
	private JPanel dummyPanel;

	/** Holds the alchemist molecule viewer. */
	private AlchemistMoleculeView resultView = null;

	/** Holds the result button. */
	private JButton resultButton = null;

	/** Holds the output file path. */
	private String outputFilePath = ""; //$NON-NLS-1$

	/** Holds the content panel. */
	private JPanel contentPanel = null;

	/**
	 * Constructs a new progress panel.
	 *
	 * @param doneAction
	 * @param task
	 */
	public ProgressPanel(final Action doneAction, AlchemistTask task) {
		super();
		this.doneAction = doneAction;
		this.task = task;
		
		this.timer = new Timer(DELAY, new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				/*Refresh information*/
				refreshInformations();

				/*Check state*/
				if (currentTask.isDone() || currentTask.isCanceled()) {
					timer.stop();
					// The done action is notified before the result page is shown, and the page
					// switch is queued so it runs after any queued progress refresh.
					doneAction.actionPerformed(new ActionEvent(this, 1, "DONE")); //$NON-NLS-1$
					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							setMessage(currentTask.getMessage(), STATE_RESULT);
							setPanelState(STATE_RESULT);
						}
					});
				}
			}
		});
		this.initialize();
	}

	/**
	 * Initializes this view.
	 *
	 */
	protected void initialize() {
		// The summary panel is the first page shown; getContentPanel adds dummyPanel, so
		// dummyPanel must be set before the content panel is built.
		this.dummyPanel = this.getSummaryPanel();
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(328, 276));
		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(SystemColor.controlDkShadow, 1)));
		this.add(this.getContentPanel(), BorderLayout.CENTER);
		// These getters build the processing and result panels and their labels now, so setCaption
		// and setMessage can run before those pages are shown.
		this.getProcessingPanel();
		this.getResultPanel();
	}

	/**
	 * Runs a cloned task.
	 *
	 */
	public void runTask() {
		// Each run works on a fresh clone, so the template task stays unchanged and the page can
		// run it again.
		this.currentTask = (AlchemistTask)task.clone();
		this.currentTask.go();
		this.startRefresh();
	}

	/**
	 * Runs a cloned task.
	 *
	 * @param maxThreadNumber
	 */
	public void runTask(int maxThreadNumber) {
		this.currentTask = (AlchemistTask)task.clone();
		this.currentTask.go(maxThreadNumber);
		this.startRefresh();
	}

	/**
	 * Starts the refresh timer.
	 *
	 */
	protected void startRefresh() {
		this.setProgressValue(0);
		// A task of length zero has no known total, so the bar goes indeterminate and hides its
		// percentage text; refreshInformations then skips the division.
		if (currentTask.getLengthOfTask() == 0) {
			this.progressBar.setIndeterminate(true);
			this.progressBar.setStringPainted(false);
		} else {
			this.progressBar.setIndeterminate(false);
			this.progressBar.setStringPainted(true);
		}
		this.timer.start();
	}

	/**
	 * @see beldetia.alchemist.AlchemistPage#isCorrect()
	 */
	@Override
	public boolean isCorrect() {
		// The page counts as complete only while the summary is shown, so leaving is blocked while
		// a task runs or its results are on screen.
		return (this.currentState == STATE_SUMMARY);
	}

	/**
	 * @see beldetia.alchemist.AlchemistPage#enterPage(beldetia.alchemist.utils.AlchemistState)
	 */
	@Override
	public void enterPage(AlchemistState state) {
		this.setCaption(DEFAULT_PROGRESS_CAPTION, STATE_PROGRESS);
		this.setPanelState(STATE_SUMMARY);
		// The result panel uses a BorderLayout, so adding the text scroll pane to CENTER replaces
		// whatever sat there, such as a molecule view from an earlier visit.
		this.getResultPanel().add(this.getResultScrollPanel(), BorderLayout.CENTER);
	}

	/**
	 * @see beldetia.alchemist.AlchemistPage#leavePage(beldetia.alchemist.utils.AlchemistState)
	 */
	@Override
	public void leavePage(AlchemistState state) {
		this.getResultButton().setText(SHOW_RESULTS);
		// The molecule view is detached and emptied on leave, and the button goes back to "Show
		// results", so the next visit starts in text mode.
		this.getResultPanel().remove(this.getResultView());
		this.getResultView().clear();
	}

	/**
	 * Returns a process panel instance.
	 *
	 * @return a process panel instance.
	 */
	protected JPanel getProcessingPanel() {
		if (this.processingPanel == null) {
			this.statusLabel = new JLabel();
			this.statusLabel.setText(DEFAULT_PROGRESS_CAPTION);
			this.statusLabel.setAlignmentX(0.5F);
			this.statusLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); //$NON-NLS-1$
			this.statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			this.statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			this.processingPanel = new JPanel();
			// BoxLayout must be given the panel it lays out; by this point processingPanel is
			// already assigned, so the getter call returns it instead of recursing into a second
			// build.
			this.processingPanel.setLayout(new BoxLayout(this.getProcessingPanel(), BoxLayout.Y_AXIS));
			this.processingPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
			this.processingPanel.add(this.getProgressBar(), null);
			this.processingPanel.add(this.statusLabel, null);
			this.processingPanel.add(this.getCancelButton(), null);
			this.processingPanel.setBackground(Color.WHITE);
		}
		return this.processingPanel;
	}

	/**
	 * Returns a progressBar instance.
	 *
	 * @return a progressBar instance
	 */
	protected JProgressBar getProgressBar() {
		if (this.progressBar == null) {
			this.progressBar = new JProgressBar();
			this.progressBar.setStringPainted(true);
			this.progressBar.setAlignmentX(0.5F);
		}
		return this.progressBar;
	}

	/**
	 * Returns a cancel button instance.
	 *
	 * @return a cancel button instance
	 */
	private JButton getCancelButton() {
		if (this.cancelButton == null) {
			this.cancelButton = new JButton();
			this.cancelButton.setText("Cancel"); //$NON-NLS-1$
			this.cancelButton.setAlignmentX(0.5F);
			this.cancelButton.addActionListener(new ActionListener() { 
				@Override
                public void actionPerformed(ActionEvent e) {
					// Cancel only asks the task to stop; the timer sees isCanceled and moves to
					// the result page. The button stays disabled until the result state re-enables
					// it.
					currentTask.stop();
					cancelButton.setEnabled(false);
				}
			});
		}
		return this.cancelButton;
	}

	/**
	 * Updates the panels state.
	 *
	 * @param state new state
	 */
	public void setPanelState(int state) {
		this.currentState = state;
		// Exactly one page sits in the content panel's center; the old one is removed before the
		// new one is added.
		this.getContentPanel().remove(this.dummyPanel);
		switch (state) {
			case STATE_SUMMARY: {
				this.dummyPanel = this.getSummaryPanel();
				break;
			}
			case STATE_PROGRESS: {
				this.dummyPanel = this.getProcessingPanel();
				break;
			}
			case STATE_RESULT: {
				// Re-enables Cancel after a cancel, so the next run's progress page starts with a
				// usable button. The last case has no break, and an unknown state puts the
				// previous page back.
				this.cancelButton.setEnabled(true);
				this.dummyPanel = this.getResultPanel();
			}
		}
		this.getContentPanel().add(this.dummyPanel, BorderLayout.CENTER);
		this.validate();
		this.updateUI();
	}

	/**
	 * Updates a caption.
	 *
	 * @param text new caption
	 * @param state associated state
	 */
	public void setCaption(String text, int state) {
		// Requires the panels to have been built by initialize, otherwise the label fields are
		// still null. Unknown states are ignored.
		switch (state) {
			case STATE_SUMMARY: {
				this.summaryCaption.setText(text);
				break;
			}
			case STATE_PROGRESS: {
				this.statusLabel.setText(text);
				break;
			}
			case STATE_RESULT: {
				this.resultCaption.setText(text);
			}
		}
	}

	/**
	 * Updates a message.
	 *
	 * @param text new message
	 * @param state associated state
	 */
	public void setMessage(String text, int state) {
		// The progress page has no message area, so STATE_PROGRESS and unknown states do nothing.
		switch (state) {
			case STATE_SUMMARY: {
				this.summaryDetails.setText(text);
				break;
			}
			case STATE_RESULT: {
				this.resultDetails.setText(text);
			}
		}
	}

	/**
	 * Updates a progress value.
	 *
	 * @param value new value
	 */
	protected void setProgressValue(int value) {
		this.progressBar.setValue(value);
	}

	/**
	 * Returns a summary panel instance.
	 *
	 * @return a summary panel instance
	 */
	private JPanel getSummaryPanel() {
		if (this.summaryPanel == null) {
			this.summaryCaption = new JLabel();
			this.summaryCaption.setText("Summary"); //$NON-NLS-1$
			this.summaryCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			this.summaryCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			this.summaryPanel = new JPanel();
			this.summaryPanel.setLayout(new BorderLayout());
			this.summaryPanel.setBackground(Color.white);
			this.summaryPanel.setBorder(null);
			this.summaryPanel.add(this.summaryCaption, BorderLayout.NORTH);
			this.summaryPanel.add(this.getSummaryScrollPane(), BorderLayout.CENTER);
		}
		return this.summaryPanel;
	}

	/**
	 * Returns a summary scroll pane instance.
	 *
	 * @return a summary scroll pane instance
	 */
	private JScrollPane getSummaryScrollPane() {
		if (this.summaryScrollPane == null) {
			this.summaryScrollPane = new JScrollPane();
			this.summaryScrollPane.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			this.summaryScrollPane.setBackground(Color.white);
			this.summaryScrollPane.setViewportView(this.getSummaryDetails());
		}
		return this.summaryScrollPane;
	}

	/**
	 * Returns a task summary text area instance.
	 *
	 * @return a task summary text area instance
	 */
	private JTextArea getSummaryDetails() {
		if (this.summaryDetails == null) {
			this.summaryDetails = new JTextArea();
			this.summaryDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.summaryDetails.setWrapStyleWord(true);
			this.summaryDetails.setEditable(false);
			this.summaryDetails.setLineWrap(true);
		}
		return this.summaryDetails;
	}

	/**
	 * Returns a result panel instance.
	 *
	 * @return a result panel instance
	 */
	public JPanel getResultPanel() {
		if (this.resultPanel == null) {
			this.resultCaption = new JLabel();
			this.resultCaption.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			this.resultCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			this.resultCaption.setText("Results"); //$NON-NLS-1$
			this.resultPanel = new JPanel();
			this.resultPanel.setLayout(new BorderLayout());
			this.resultPanel.setBackground(Color.white);
			this.resultPanel.setBorder(null);
			this.resultPanel.add(this.resultCaption, BorderLayout.NORTH);
			this.resultPanel.add(this.getResultScrollPanel(), BorderLayout.CENTER);
		}
		return this.resultPanel;
	}

	/**
	 * Returns a result scroll pane instance.
	 *
	 * @return a result scroll pane instance
	 */
	public JScrollPane getResultScrollPanel() {
		if (this.resultScrollPanel == null) {
			this.resultScrollPanel = new JScrollPane();
			this.resultScrollPanel.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			this.resultScrollPanel.setBackground(Color.white);
			this.resultScrollPanel.setViewportView(this.getResultDetails());
		}
		return this.resultScrollPanel;
	}

	/**
	 * Returns a task result text area instance.
	 *
	 * @return a task result text area instance
	 */
	private JTextArea getResultDetails() {
		if (this.resultDetails == null) {
			this.resultDetails = new JTextArea();
			this.resultDetails.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.resultDetails.setEditable(false);
			this.resultDetails.setWrapStyleWord(true);
			this.resultDetails.setLineWrap(true);
		}
		return this.resultDetails;
	}

	/**
	 * Appends a new panel to the result panel.
	 *
	 * @param panel panel to add
	 */
	public void setResultCustomPanel(JPanel panel) {
		// Adds to the SOUTH slot of the result panel; a later call replaces the earlier panel in
		// that slot.
		this.resultPanel.add(panel, BorderLayout.SOUTH);
		this.resultPanel.validate();
		this.resultPanel.updateUI();
	}

	/**
	 * Appends a custom component to the task progress panel.
	 *
	 * @param component component to add
	 */
	public void addProgressCustomComponent(JComponent component) {
		// The component is added below the Cancel button in the vertical box.
		this.processingPanel.add(component);
		this.processingPanel.validate();
		this.processingPanel.updateUI();
	}

	/**
	 * Updates the status information.
	 *
	 */
	public void refreshInformations() {
		// Called from the timer, the update is queued on the event thread so it runs after pending
		// UI work.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				if (!progressBar.isIndeterminate()) {
					// Percentage of work done, computed in float so integer division does not
					// truncate to zero, e.g. 37 of 80 gives 46. Clamped to 100 because the current
					// count can exceed the length. Only reached when the bar is determinate, which
					// startRefresh sets only for a nonzero length.
					int value = (int)(((float)currentTask.getCurrent() / (float)currentTask.getLengthOfTask()) * 100);
					setProgressValue((value > 100) ? 100 : value);
				}
			}
		});
	}

	/**
	 * Returns a result button instance.
	 *
	 * @return a result button instance
	 */
	protected JButton getResultButton() {
		if (this.resultButton == null) {
			this.resultButton = new JButton(SHOW_RESULTS);
			this.resultButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					// The button text doubles as the toggle state: the command equals the current
					// label, so it flips between the molecule view and the text results.
					if (e.getActionCommand().equalsIgnoreCase(SHOW_RESULTS)) {
						resultButton.setText(CLOSE_RESULTS);
						// The panel is hidden while its center is swapped and shown again
						// afterwards, which forces the new child to be laid out.
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultScrollPanel());
						getResultPanel().add(getInitializedResultView(), BorderLayout.CENTER);
						getResultPanel().setVisible(true);
					} else {
						resultButton.setText(SHOW_RESULTS);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultView());
						getResultView().clear();
						// With no constraint BorderLayout places the component in CENTER, where
						// the molecule view was.
						getResultPanel().add(getResultScrollPanel());
						getResultPanel().setVisible(true);
					}
				}
			});
		}
		return this.resultButton;
	}

	/**
	 * Returns a result molecule view instance.
	 *
	 * @return a result molecule view instance
	 */
	protected AlchemistMoleculeView getResultView() {
		if (this.resultView == null) {
			// Created once and reused; it is cleared rather than replaced between views.
			this.resultView = new AlchemistMoleculeView(4, 4, 10, 10, true);
		}
		return this.resultView;
	}

	/**
	 * Returns an initialized result view instance.
	 *
	 * @return an initialized result view instance
	 */
	private AlchemistMoleculeView getInitializedResultView() {
		// Molecules are imported only when a non-empty path has been set, so with no output file
		// the view shows whatever it already holds, usually nothing after a clear.
		if ((this.outputFilePath != null) && (!this.outputFilePath.equalsIgnoreCase(""))) { //$NON-NLS-1$
			this.getResultView().importMolecules(this.outputFilePath);
		}
		return this.getResultView();
	}

	/**
	 * Sets the output file path.
	 *
	 * @param outputFilePath new output file path
	 */
	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	/**
	 * Returns a content panel instance.
	 *
	 * @return a content panel instance
	 */
	private JPanel getContentPanel() {
		if (this.contentPanel == null) {
			this.contentPanel = new JPanel();
			this.contentPanel.setLayout(new BorderLayout());
			this.contentPanel.add(this.dummyPanel, BorderLayout.CENTER);
		}
		return this.contentPanel;
	}
}

/*
 * Shows a reaction run's settings and live progress, and can preview the reaction being processed.
 * enterPage builds a tab-aligned summary from the wizard state, attaches the sample view and sizes
 * the result grid to the output type. refreshInformations queues caption and sample updates on the
 * Swing event thread. leavePage detaches and clears the sample view and saves the checkbox choice.
 * The current task must be a ReactorAlchemistTask. initialize must run before enterPage, which
 * adds the sample view that leavePage removes.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This AlchemistPage implementation displays the progress of the requested operation.
 */
public class ReactorProgressPanel extends ProgressPanel {
	private static final String PROGRESS_CAPTION = "<html>Operation in progress...<br><br><br></html>";
	
	/**
	 * Read in enterPage and saved as a persistent property in leavePage, so the show-samples
	 * choice carries over to later runs.
	 */
	public static final String PROPERTY_KEY_SHOW_SAMPLES = "ReactorProgressPanel_ShowSamples";
	
	/**
	 * Milliseconds between sample previews, so at most one preview is drawn every three seconds.
	 */
	private static final int SAMPLE_REFRESH_RATE=3000;
	
	private static final long serialVersionUID = 6589131714283199389L;
	
	private SimpleAlchemistMoleculeView sampleView;
	private JCheckBox sampleCheckBox;
	private JPanel panel;
	
	/**
	 * Time of the last preview actually drawn; starting at 0 makes the first refresh with samples
	 * enabled draw one at once.
	 */
	private long lastChecked = 0;
	
	@Override
	public void refreshInformations() {
		super.refreshInformations();
		
		// Swing components are changed only on the event dispatch thread, so both updates are
		// queued there.
		SwingUtilities.invokeLater(new Runnable() {
		
			@Override
			public void run() {
				// For example: "12 of 40 reactions done, 7 products exported", or "reactions
				// exported" when the task does not need products.
				setCaption("<html><center>"+
									currentTask.getCurrent()+" of "+ currentTask.getLengthOfTask() +" reactions done, "+ 
									((ReactorAlchemistTask)currentTask).getExportedReactions() + 
									(((ReactorAlchemistTask)currentTask).isProductsNeeded() ? 
											" products exported<br>" : 
											" reactions exported<br>") + 
									"elapsed time: "+ currentTask.getElapsedTime() + "<br>"+
									"estimated time left: "+ currentTask.getEstimatedTime() + 
								"</center></html>", 
							1);
				if (sampleCheckBox.isSelected()) {
					try {
						// With lastChecked at 10000, a refresh at 12500 skips the preview because
						// 13000 is not below 12500, while a refresh at 13500 draws it.
						if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
							RxnMolecule sample = ((ReactorAlchemistTask)currentTask).getCurrentReaction();
							if (sample != null) {
								sampleView.setMolecule(0, 0, sample);
								// The timestamp moves only when a sample was drawn, so a null
								// reaction lets the next refresh try again.
								lastChecked=System.currentTimeMillis();
							}
						}
					} catch (Exception e) {
						// failures while displaying a sample are ignored
					}
				}
			}
		});
	}

	public ReactorProgressPanel(Action backAction, AlchemistTask task) {
		super(backAction, task);
	}
	

	/**
	 * Initializes the user interface elements.
	 */
	@Override
	protected void initialize() {
		super.initialize();
		
		sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
		sampleCheckBox.setOpaque(false);
		sampleCheckBox.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		sampleCheckBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hiding the panel hides the preview, but samples are still fetched while the box
				// is ticked.
				panel.setVisible(sampleCheckBox.isSelected());
			}
		});
		
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		panel.setBackground(new Color(100,100,100));
		
		JPanel biggerFilling = new JPanel();
		biggerFilling.setPreferredSize(new Dimension(20,20));
		biggerFilling.setOpaque(false);
		
		addProgressCustomComponent(biggerFilling);
		this.addProgressCustomComponent(sampleCheckBox);
		this.addProgressCustomComponent(biggerFilling);
		this.addProgressCustomComponent(panel);
		
		// The view is created here but placed into the panel only in enterPage.
		this.sampleView = new SimpleAlchemistMoleculeView(1, 1, false);
	}
	
	@Override
	public void enterPage(AlchemistState state) {
		super.enterPage(state);
		
		setCaption(PROGRESS_CAPTION, 1);
		
		/* initializing message text */
		
		// picking properties from the given state
		
		String reactionName = (String)state.getProperty(ReactorInputPanel.PROPERTY_KEY_SELECTED_REACTION_NAME);
		
		String[] reactantFiles = (String[])state.getProperty(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY);
		String[] visibleNames = (String[])state.getProperty(ReactorReactantSelector.PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY);
		
		// Both option flags must be present in the state; a missing Boolean makes this unboxing
		// throw.
		String reversedReaction = ((Boolean)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_REVERSED)).booleanValue() ? "yes" : "no";
		String unambiguous = ((Boolean)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_UNAMBIGOUS)).booleanValue() ? "yes" : "no";
		String style = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_MAPPING_STYLE_NAME);
		String ignoreRules = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_IGNORE_NAME);
		
		String outputRepresentation = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_TYPE);
		String combination = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_MULTIPLE_PROC_MODE);
		String outputFileName = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_PATH);
		String outputFormat = (String)state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_OUTPUT_FORMAT);
		
		// Pipe-separated rules each go on their own indented line, so "a|b" becomes "a", newline,
		// three tabs, "b"; an empty value is shown as "none".
		ignoreRules = ignoreRules.replaceAll("\\|", "\n\t\t\t");
		if (ignoreRules.isEmpty()) {
			ignoreRules="none";
		}
		String message = "Reaction:"+"\t\t"+reactionName+"\n";
		
		message += "\nReactant files:"+"\t";
		// The loop is bounded by the file array but prints the visible names, so both arrays must
		// have the same length.
		for (int i=0; i<reactantFiles.length; i++) {
			message += "\t"+visibleNames[i]+"\n"+
						"\t\t";
		}
		message += "\nReactant combination:"+"\t"+ combination +"\n";
		
		message += "\nMapping style:"+"\t\t"+ style;
		message += "\nReverse direction:"+"\t"+ reversedReaction;
		message += "\nUnambigous only:"+"\t"+ unambiguous +"\n";
		
		message += "\nIgnore rules:"+"\t\t"+ ignoreRules +"\n";
		
		message += "\nOutput"+"\t"+"type:"+"\t\t"+ outputRepresentation;
		message += "\n"+"\t"+"path:"+"\t\t"+ outputFileName;
		message += "\n"+"\t"+"format:"+"\t\t"+ outputFormat + "\n";
		
		// setting the message
		setMessage(message, 0);
		this.panel.add(this.sampleView);
		
		Boolean showSamples = (Boolean) state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
		// If no preference has been stored yet, samples are shown.
		sampleCheckBox.setSelected(showSamples == null ? true : showSamples.booleanValue());
		panel.setVisible(sampleCheckBox.isSelected());

		// initializing result view properties in accordance with output representation

		setOutputFilePath(outputFileName);
		
		JPanel pnlWest = new JPanel();
		pnlWest.setOpaque(false);
		pnlWest.setLayout(new BorderLayout());
		pnlWest.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		pnlWest.add(this.getResultButton(), BorderLayout.EAST);
		
		setResultCustomPanel(pnlWest);
		
		// Reaction output uses a single cell. Otherwise there is one column per included product
		// and four rows: an inclusion array of {true, false, true} gives two columns.
		if (outputRepresentation.equalsIgnoreCase("Reaction")) {
			getResultView().setColCount(1);
			getResultView().setRowCount(1);
		} else {
			boolean[] maps = (boolean[])state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_INCLUDED_PRODUCTS);
			int count = 0;
			for (int i=0; i<maps.length; i++) {
				if (maps[i]) {
					count++;
				}
			}
			getResultView().setColCount(count);
			getResultView().setRowCount(4);
		}
	}
	
	@Override
	public void leavePage(AlchemistState state) {
		super.leavePage(state);
		// Undoes the add made in enterPage, so the next entry can attach the view again.
		panel.remove(sampleView);
		sampleView.clear();
		
		getResultView().clear();
		
		state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
	}
	
	@Override
	public void setPanelState(int state) {
		super.setPanelState(state);
		
		if (state == STATE_RESULT) {
			// The result button works only when the task exported at least one item.
			getResultButton().setEnabled(((ReactorAlchemistTask)this.currentTask).getExportedReactions() > 0);
		}
	}
}

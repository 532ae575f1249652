/*
 * Builds a read-only report window with three titled groups stacked vertically (a lone termination
 * field, a two-row structure grid and a four-row clustering grid) above an Ok button that only
 * hides the window. The constructor builds the whole layout once through initGUI, so every field
 * exists before any setter runs. Callers then fill each field through its matching public setter,
 * either before or after the dialog is shown.
 */
package beldetia.clustering.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReportDialog extends JKlustorDialog
{
	/**
	 * Titles of the three titled borders, in the order the groups appear from top to bottom.
	 */
	private String terminationGroup = "Termination information";
	private String structureGroup = "Structure information";
	private String clusteringGroup = "Clustering information";

	/**
	 * Texts for the left column of the two grids; each is paired with the text field placed right
	 * after it in the same row.
	 */
	private String importedS = "Input structure file:";
	private String importedCountS = "Number of input structures:";
	private String runningS = "Clustering time:";
	private String levelCountS = "Level count:";
	private String clusterCountS = "Top level cluster count:";
	private String totalClusterCountS = "Total custer count:";

	/**
	 * The termination field fills its group alone with no label; each of the other six fields sits
	 * to the right of a label.
	 */
	private JTextField termination;
    private JTextField imported;
    private JTextField importedCount;
    private JTextField running;
    private JTextField levelCount;
    private JTextField clusterCount;
    private JTextField totalClusterCount;

	/**
	 * Only the first label of each grid gets this size, but GridBagLayout makes a column as wide
	 * as its widest cell, so every label column is at least 200 pixels wide.
	 */
	Dimension labelSize = new Dimension(200, 25);
	Dimension tfSize = new Dimension(200, 25);

    public ReportDialog(JPanel owner)
    {
		super(owner);
		setTitle("Clustering Report");

		initGUI();
    }

    private void initGUI()
    {
		// Termination does not go through setTextField, so it keeps the default left alignment
		// while the other fields align right.
		termination = new JTextField(" ");
		termination.setEditable(false);
		termination.setPreferredSize(new Dimension(200, 25));

	imported = new JTextField(" ");
		setTextField(imported);

	importedCount = new JTextField(" ");
		setTextField(importedCount);

	running = new JTextField(" ");
		setTextField(running);

	levelCount = new JTextField(" ");
		setTextField(levelCount);

	clusterCount = new JTextField(" ");
		setTextField(clusterCount);

	totalClusterCount = new JTextField(" ");
		setTextField(totalClusterCount);

	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
	JButton okButton = new JButton("Ok");
		// Ok only hides the window, so the dialog and its field texts stay in place for a later
		// show.
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
                		setVisible(false);
	            	}
		});
	// Glue placed before the button pushes it to the right end of its row.
	buttonPanel.add(Box.createHorizontalGlue());
	buttonPanel.add(okButton);

	JPanel mainPanel = new JPanel();
	mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 9, 9));

	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

	mainPanel.add(createTerminationPanel());
	// Struts of 11 pixels between groups and 17 pixels before the button row space the stack.
	mainPanel.add(Box.createVerticalStrut(11));
	mainPanel.add(createStructurePanel());
	mainPanel.add(Box.createVerticalStrut(11));
	mainPanel.add(createClusteringPanel());
	mainPanel.add(Box.createVerticalStrut(17));
	mainPanel.add(buttonPanel);

	getContentPane().add(mainPanel);

	// pack runs after mainPanel is added so the window takes the panels' preferred sizes;
	// centering afterwards uses that packed size.
	pack();
        // Making Ok the default button lets Enter close the report.
        getRootPane().setDefaultButton(okButton);
        okButton.setFocusPainted(true);
        okButton.requestFocus();
		setLocationRelativeTo(owner);
     }

    private void setTextField(JTextField t)
    {
	t.setEditable(false);
	t.setPreferredSize(tfSize);
	t.setHorizontalAlignment(JTextField.RIGHT);
    }

    private JPanel createLabelPanel(String s)
    {
		JPanel xpanel = new JPanel();
		xpanel.setLayout(new BoxLayout(xpanel,BoxLayout.X_AXIS));
		JLabel label = new JLabel(s);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setForeground(SystemColor.textHighlightText);
		xpanel.setBackground(SystemColor.textHighlight);
		xpanel.add(label);
		xpanel.add(Box.createHorizontalGlue());
   		return xpanel;
    }

    private JPanel createTerminationPanel()
    {
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(terminationGroup));

		panel.add(termination);

		return panel;
    }

    private JPanel createStructurePanel()
    {
		JPanel panel = new JPanel();

		panel.setBorder(BorderFactory.createTitledBorder(structureGroup));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gbl);

		// A 5-pixel bottom inset separates rows, and WEST keeps labels and fields at the left of
		// their cells.
		c.insets = new Insets(0, 0, 5, 0);
		c.anchor = GridBagConstraints.WEST;

		JLabel importedLabel = new JLabel(importedS);
		importedLabel.setPreferredSize(labelSize);
        	// setConstraints stores a copy of c, so later changes to c do not affect components
        	// already added.
        	gbl.setConstraints(importedLabel,c);
		panel.add(importedLabel);

                // REMAINDER makes the field the last cell of its row, so the next label starts a
                // new row.
                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(imported,c);
		panel.add(imported);

		JLabel importedCountLabel = new JLabel(importedCountS);
		// gridwidth must go back to 1 before each label; if it stayed REMAINDER, the label would
		// fill a whole row and the grid would turn into one column.
		c.gridwidth = 1;
        	gbl.setConstraints(importedCountLabel,c);
		panel.add(importedCountLabel);

                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(importedCount,c);
		panel.add(importedCount);

		return panel;
    }


    /**
     * Uses the same label-then-REMAINDER pattern as the structure grid, giving four rows: running
     * time, level count, top-level and total cluster counts.
     */
    private JPanel createClusteringPanel()
    {
		JPanel panel = new JPanel();

		panel.setBorder(BorderFactory.createTitledBorder(clusteringGroup));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gbl);

		c.insets = new Insets(0, 0, 5, 0);
		c.anchor = GridBagConstraints.WEST;

		JLabel runningLabel = new JLabel(runningS);
		runningLabel.setPreferredSize(labelSize);
        	gbl.setConstraints(runningLabel,c);
		panel.add(runningLabel);

                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(running,c);
		panel.add(running);

		JLabel levelCountLabel = new JLabel(levelCountS);
		c.gridwidth = 1;
        	gbl.setConstraints(levelCountLabel,c);
		panel.add(levelCountLabel);

                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(levelCount,c);
		panel.add(levelCount);

		JLabel clusterCountLabel = new JLabel(clusterCountS);
		c.gridwidth = 1;
        	gbl.setConstraints(clusterCountLabel,c);
		panel.add(clusterCountLabel);

                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(clusterCount,c);
		panel.add(clusterCount);

		JLabel totalClusterCountLabel = new JLabel(totalClusterCountS);
		c.gridwidth = 1;
        	gbl.setConstraints(totalClusterCountLabel,c);
		panel.add(totalClusterCountLabel);

                c.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(totalClusterCount,c);
		panel.add(totalClusterCount);

		return panel;
    }

    /**
     * Each setter only replaces one field's text; the dialog is not packed again, so each field
     * keeps the width set when it was built.
     */
    public void setTerminationCause(String s)
    {
		termination.setText(s);
    }

    public void setImportedStructures(String s)
    {
		imported.setText(s);
    }

    public void setImportedStructureCount(String s)
    {
		importedCount.setText(s);
    }

    public void setRunningTime(String s)
    {
		running.setText(s);
    }

    public void setLevelCount(String s)
    {
		levelCount.setText(s);
    }

    public void setTopLevelClusterCount(String s)
    {
		clusterCount.setText(s);
    }

    public void setTotalClusterCount(String s)
    {
		totalClusterCount.setText(s);
    }

}

/*
 * Extends the base export options dialog with a JPEG quality setting. addPanels inserts a Quality
 * panel below the size panel, and focusLost validates the quality field after the base checks.
 * showDialog restores the previous quality on cancel, and createExportModule passes the chosen
 * quality to a new JpegExport.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JpegExportOptsDialog extends ImageExportOptsDialog {
	
	private JTextField qualityTextField;
	/**
	 * Chosen quality from 0 to 100, starting at 90.
	 */
	private int qualityValue = 90;
	
	protected Object createExportModule() {
		JpegExport p = new JpegExport();
		p.qualityValue = qualityValue;
		return p;
	}
	
	protected void showDialog() {
		// Saved before the base dialog runs, because the base restore covers only its own fields.
		int prevQuality = qualityValue;
		super.showDialog();
		if (canceled) {
			qualityValue = prevQuality;
		}
	}
	
	protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbl.setConstraints(addQualityPanel(dialog), gbc);
	}
	
	// **************** Listener methods **************************************
	
	public void focusLost(FocusEvent ev) {
		// The base call must come first because it clears badvalue; called after the check below,
		// it would erase a rejection set here.
		super.focusLost(ev);
		Object src = ev.getSource();
		if (src instanceof JTextField) {
			JTextField t = (JTextField)src;
			if (t == qualityTextField) {
				double x = -1.0;
				try {
					x = Double.valueOf(t.getText()).doubleValue();
				} catch (NumberFormatException ex) {
				}
				// Rounds the parsed number, so "85.6" is stored as 86; text that does not parse
				// leaves -1 and is rejected.
				int q = (int)Math.round(x);
				if (q >= 0 && q <= 100) {
					qualityValue = q;
					qualityTextField.setText(String.valueOf(q));
				} else {
					// Restores the last accepted value and blocks the next OK once.
					qualityTextField.setText(String.valueOf(qualityValue));
					badvalue = true;
					JOptionPane.showMessageDialog(dialog,
						"Quality must be an integer in the range 0...100.",
						"Invalid value", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	// **************** Support methods ***************************************
	
	protected JPanel addQualityPanel(JDialog dialog) {
		// Adds a titled Quality panel holding the text field, initialised from qualityValue, with
		// three hint labels in the column to its right.
		JPanel panel;
		
		dialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Quality"),
			BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout qualityLayout;
		panel.setLayout(qualityLayout = new GridBagLayout());
		JLabel label;
		panel.add(label = new JLabel("Value:"));
		GridBagConstraints qualityConstraints = new GridBagConstraints();
		qualityConstraints.gridx = 0;
		qualityConstraints.gridy = 0;
		qualityConstraints.gridwidth = 1;
		qualityConstraints.weightx = 1.0;
		qualityConstraints.anchor = GridBagConstraints.NORTHWEST;
		qualityConstraints.insets.right = 10;
		qualityLayout.setConstraints(label, qualityConstraints);
		
		panel.add(qualityTextField = new JTextField(3));
		qualityTextField.setText(String.valueOf(qualityValue));
		qualityTextField.addFocusListener(this);
		qualityConstraints.gridx++;
		qualityLayout.setConstraints(qualityTextField, qualityConstraints);
		
		panel.add(label = new JLabel("Integer between 0 and 100."));
		qualityConstraints.gridx++;
		qualityConstraints.insets.right = 0;
		qualityLayout.setConstraints(label, qualityConstraints);
	
		panel.add(label = new JLabel("Higher quality means lower"));
		qualityConstraints.gridy++;
		qualityLayout.setConstraints(label, qualityConstraints);
		
		panel.add(label = new JLabel("compression rate."));
		qualityConstraints.gridy++;
		qualityLayout.setConstraints(label, qualityConstraints);
		return panel;
	}
}

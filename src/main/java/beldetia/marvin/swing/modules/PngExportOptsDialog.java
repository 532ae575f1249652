/*
 * Enables alpha for PNG export and lays out the compression level and alpha panels side by side
 * below the size panel. createExportModule writes the chosen level into a new PngExport, with a
 * pixel depth of 32 bits when alpha is used and 24 without.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

public class PngExportOptsDialog extends ImageExportOptsDialog {
	
	protected Object createExportModule() {
		PngExport p = new PngExport();
		p.bitsPerPixel = isAlphaEncoded() ? 32 : 24;
		p.compressionLevel = compressionLevel;
		return p;
	}
	
	protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		// Both panels use gridwidth 1 in the same row, filling the two columns that the size panel
		// spans.
		gbl.setConstraints(addCompressionLevelPanel(dialog), gbc);
		gbc.gridx++;
		gbl.setConstraints(addAlphaPanel(dialog), gbc);
	}
	
	// **************** Support methods ***************************************

	protected boolean isAlphaSupported() {
		return true;
	}
	
	private boolean isAlphaEncoded() {
		return isAlphaSupported() && encodeAlpha;
	}
}

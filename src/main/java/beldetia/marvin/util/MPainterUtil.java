/*
 * Draws a molecule or a whole document onto a Graphics. The options, prefixed with "image:", build
 * an export module; if that module implements ImageExportIface, it does the drawing.
 */
package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.image.ImageExportIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A class for drawing a static molecule image from a molecule
 * into a <code>Graphics</code> object of an offscreen image.
 */
public class MPainterUtil  {

	public static void draw(Molecule mol, Graphics g, String opts) {
		// The same prefixed string creates the module and is passed on to the draw call.
		String fmtopts = "image:"+opts;
		MolExportModule cv=null;
		try {
			cv = MFileFormatUtil.createExportModule(fmtopts);
			// A null module or null input returns without drawing.
			if ((cv == null) || (mol == null)) {
				return;
			}
			// Other module types draw nothing; g must be a Graphics2D, or the cast throws
			// ClassCastException.
			if (cv instanceof ImageExportIface) {
				((ImageExportIface) cv).drawMolecule((Graphics2D) g, mol, fmtopts);
			}
		} catch(MolExportException ex) {
			// Export failures are printed to standard error, not rethrown.
			System.err.println(ex.toString());
		}

	}
	/**
	 * Same flow as the molecule overload, but calls drawDocument.
	 */
	public static void draw(MDocument doc, Graphics g, String opts) {
		String fmtopts = "image:"+opts;
		MolExportModule cv=null;
		try {
			cv = MFileFormatUtil.createExportModule(fmtopts);
			if ((cv == null) || (doc == null)) {
				return;
			}
			if (cv instanceof ImageExportIface) {
				((ImageExportIface) cv).drawDocument((Graphics2D) g, doc, fmtopts);
			}
		} catch(MolExportException ex) {
			System.err.println(ex.toString());
		}

	}


}

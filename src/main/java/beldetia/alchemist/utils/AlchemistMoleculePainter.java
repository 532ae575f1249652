package beldetia.alchemist.utils;

import beldetia.marvin.util.MPainterUtil;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Draws a molecule or reaction into a rectangle of a <code>Graphics</code>,
 * fitted to the rectangle's size, for the Alchemist molecule views and cells.
 */
public class AlchemistMoleculePainter {

	/**
	 * Draws the molecule into the rectangle at (x, y) of the given size, with
	 * the display options of the image export.
	 */
	public static void drawMolecule(int x, int y, Molecule molecule, Graphics g, Dimension size, int dispOpts) {
		drawMolecule(x, y, molecule, (Graphics2D) g, size.width, size.height);
	}

	/**
	 * Draws the molecule into the rectangle at (x, y) of the given width and height.
	 */
	public static void drawMolecule(int x, int y, Molecule molecule, Graphics2D g, int width, int height) {
		if (molecule == null || width <= 0 || height <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			g2.clipRect(0, 0, width, height);
			MPainterUtil.draw(molecule, g2, "w" + width + ",h" + height);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Draws the molecule into the rectangle at the origin of the given width and height.
	 */
	public static void drawMolecule(Molecule molecule, Graphics2D g, int width, int height) {
		drawMolecule(0, 0, molecule, g, width, height);
	}

	/**
	 * Draws the molecule into the rectangle at the origin of the given size.
	 */
	public static void drawMolecule(Molecule molecule, Graphics g, Dimension size) {
		drawMolecule(0, 0, molecule, (Graphics2D) g, size.width, size.height);
	}
}

package beldetia.alchemist.utils;

import beldetia.marvin.paint.DispOptConsts;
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
		drawMolecule(x, y, molecule, (Graphics2D) g, size.width, size.height, "," + imageOptions(dispOpts));
	}

	/** The image export options that give the display options. */
	private static String imageOptions(int o) {
		return "H_" + DispOptConsts.IMPLICITH_LEVELS[o & DispOptConsts.IMPLICITH_MASK]
			+ "," + DispOptConsts.COLOR_SCHEMES[(o & DispOptConsts.COLORS_MASK) >> DispOptConsts.COLORS_OFFSET]
			+ "," + DispOptConsts.RENDERING_STYLES[(o & DispOptConsts.RENDERING_MASK) >> DispOptConsts.RENDERING_OFFSET]
			+ ",chiral_" + DispOptConsts.RS_OPTIONS[(o & DispOptConsts.RS_MASK) >> DispOptConsts.RS_OFFSET]
			+ ",anybond_" + DispOptConsts.ANYBOND_STYLES[(o & DispOptConsts.ANYBOND_MASK) >> DispOptConsts.ANYBOND_OFFSET]
			+ ",downwedge_" + DispOptConsts.DOWNWEDGE_MODES[(o & DispOptConsts.DAYLIGHT_DOWNWEDGE_FLAG) >> DispOptConsts.DOWNWEDGE_OFFSET]
			+ ((o & DispOptConsts.SET_SCHEME_FLAG) != 0 ? ",setcolors" : "")
			+ ((o & DispOptConsts.ATSYM_FLAG) == 0 ? ",noatsym" : "")
			+ ((o & DispOptConsts.ATNUM_FLAG) != 0 ? ",anum" : "")
			+ ((o & DispOptConsts.ATMAP_FLAG) != 0 ? ",amap" : "")
			+ ((o & DispOptConsts.EZ_FLAG) != 0 ? ",ez" : "")
			+ ((o & DispOptConsts.LP_FLAG) != 0 ? ",lp" : "")
			+ ((o & DispOptConsts.QUALITY_MASK) == 0 ? ",noantialias" : "");
	}

	/**
	 * Draws the molecule into the rectangle at (x, y) of the given width and height.
	 */
	public static void drawMolecule(int x, int y, Molecule molecule, Graphics2D g, int width, int height) {
		drawMolecule(x, y, molecule, g, width, height, "");
	}

	/**
	 * Draws the molecule into the rectangle at (x, y) of the given width and height, with the
	 * image export options that follow the size.
	 */
	private static void drawMolecule(int x, int y, Molecule molecule, Graphics2D g, int width, int height, String opts) {
		if (molecule == null || width <= 0 || height <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			g2.clipRect(0, 0, width, height);
			MPainterUtil.draw(molecule, g2, "w" + width + ",h" + height + opts);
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

package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A dashed line border of the given color and thickness.
 */
public class AlchemistDashedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final Color color;
	private final int thickness;

	public AlchemistDashedBorder(Color color, int thickness) {
		this.color = color;
		this.thickness = thickness;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(color);
		float dash = 3f * thickness;
		g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
				new float[] {dash, dash}, 0f));
		float half = thickness / 2f;
		g2.draw(new java.awt.geom.Rectangle2D.Float(x + half, y + half, width - thickness, height - thickness));
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(thickness, thickness, thickness, thickness);
	}
}

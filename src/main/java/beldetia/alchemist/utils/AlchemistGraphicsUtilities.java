/*
 * Shared drawing helpers for Alchemist components: palette colours, reusable strokes, a faded
 * snapshot of a component, and a grey version of a colour.
 */
package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class AlchemistGraphicsUtilities
{
	public static Color ALCHEMIST_TOOLTIP_BGR = new Color(255, 250, 180);
	public static final Color ALCHEMIST_ORANGE = new Color(253,182,64);
	public static final Color ALCHEMIST_GRAY = new Color(192, 192, 192);
	public static final Color ALCHEMIST_SIDEBAR_BGR_GRADIENT1 = new Color(36,130,156);
	public static final Color ALCHEMIST_SIDEBAR_BGR_GRADIENT2 = new Color(60,146,169);
	
	private static final float dash1[] = { 5.0f };
	private static final float dot1[] = { 1.0f };
	/**
	 * The dash array {5} with phase 0 draws 5 units on and 5 off; the dotted stroke below uses {1}
	 * for 1 on and 1 off.
	 */
	public static final BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
	public static final BasicStroke dottedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dot1, 0.0f);
	public static final BasicStroke normalStroke = new BasicStroke();
	
	public static BufferedImage createDisabledImage(Component component)
	{
		// The snapshot takes the component's current size, so a component that has not been laid
		// out yet (width or height 0) makes the BufferedImage constructor throw.
		BufferedImage image = new BufferedImage(component.getWidth(),component.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		component.paint(image.getGraphics());
		Graphics g = image.getGraphics();
		// Filling with white at alpha 150 of 255 pulls each pixel of the snapshot about 59% toward
		// white, which gives the disabled look.
		g.setColor(new Color(255, 255, 255, 150));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}

	public static Color greyscale(Color color)
	{
		// This is a plain integer average, truncated: pure red (255, 0, 0) gives 255 / 3 = 85, so
		// it becomes (85, 85, 85).
		int tmp = (color.getRed() + color.getGreen() + color.getBlue()) / 3;
		return new Color(tmp, tmp, tmp);
	}
}

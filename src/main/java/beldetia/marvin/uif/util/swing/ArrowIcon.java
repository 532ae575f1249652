package beldetia.marvin.uif.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small filled triangle pointing down (direction 0) or right (direction 1).
 */
public class ArrowIcon implements Icon {

    private static final int SIZE = 7;

    private final int direction;

    public ArrowIcon() {
        this(0);
    }

    public ArrowIcon(int direction) {
        this.direction = direction;
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color color = (c != null && !c.isEnabled()) ? UIManager.getColor("Label.disabledForeground")
                : UIManager.getColor("Label.foreground");
        g.setColor(color != null ? color : Color.BLACK);
        int[] xs;
        int[] ys;
        if (direction == 1) {
            xs = new int[] { x + 2, x + 2, x + 5 };
            ys = new int[] { y, y + SIZE - 1, y + SIZE / 2 };
        } else {
            xs = new int[] { x, x + SIZE - 1, x + SIZE / 2 };
            ys = new int[] { y + 2, y + 2, y + 5 };
        }
        g.fillPolygon(xs, ys, 3);
    }
}

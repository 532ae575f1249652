package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.AtomSM;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 *  Internal atom button
 */
public class AtomButton extends SketchToggleButton {

    // resources for JToggleButton icon and selected icon
    private static String ICON_RESOURCE_BIG = "/beldetia/icons/marvin/empty24.png";
    private static String ICON_RESOURCE_SMALL = "/beldetia/icons/marvin/empty16.png";

    // icon sizes
    private static int ICON_SIZE_BIG = 24;
    private static int ICON_SIZE_SMALL = 16;

    // font for text in JToggleButton
    private static int FONT_SIZE_BIG = 13;
    private static int FONT_SIZE_SMALL = 9;

    // are big icons used?
    private static boolean bigIcon = true;

    // color of highligh background
    private static Color highlightColor = new Color(252,163,17,105);

    // atom number
    private int atNo = 0;
    // label under the icon
    private String label = "";
    // background color of the icon
    private Color backgroundColor;
    // color of the text of the icon
    private Color foregroundColor;

    /**
     * Shared by every AtomButton and replaced whenever the icon size changes, so all buttons draw
     * over the same base image.
     */
    static ImageIcon iconShape = null;

    static Font bigFont = new Font("Tahoma",Font.BOLD,FONT_SIZE_BIG);
    static Font smallFont = new Font("Tahoma",Font.BOLD,FONT_SIZE_SMALL);

    /**
     * Antialiasing is applied to the label text drawn in drawIcon.
     */
    static RenderingHints renderHints = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

    

    /**
     *  Constructor
     */
    public AtomButton(String label, boolean icon, int atNo, AtomSM so) {
        // Two buttons are painted, one plain and one for the selected state, so colors must be set
        // before the icon is drawn or redrawn.
        super(label, so.getMol());
        this.atNo = atNo;
        this.label = label;
        // With an icon the text is drawn inside the image and the button text is cleared, so the
        // label shows only once.
        if (icon) {
            setIconImage();
            setIcon();
            setText(null);
        } else {
            setText(label);
        }
    }

    /**
     *  Returns atom number
     */
    public int getAtNo() {
        return atNo;
    }

    /**
     *  Returns background color of the icon
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     *  Sets background color of the icon
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     *  Returns foreground color of the icon
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    /**
     *  Sets foreground color of the icon
     */
    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     *  Redraws icon
     */
    public void updateIcon() {
        setIcon();
    }

    /**
     *  Sets icon image. If any error occurs it prints error information
     */
    private static void setIconImage() {
        try {
            URL u = AtomButton.class.getResource(getIconResource());
            if(u != null) {
                iconShape = new ImageIcon(u);
            } else {
                System.err.println("null icon");
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     *  Draws icon of the button
     */
    private void setIcon() {
        // Icon size follows the shared bigIcon flag: 24 pixels square when big, 16 when small.
        BufferedImage image = new BufferedImage(getIconSize(),getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);
        drawIcon(image, label, false);

        BufferedImage image2 = new BufferedImage(getIconSize(),getIconSize(), BufferedImage.TYPE_4BYTE_ABGR);
        drawIcon(image2, label, true);

        // The unselected state shows the background color and the selected state shows the
        // translucent highlight, both under the same text.
        setIcon(new ImageIcon(image));
        setSelectedIcon(new ImageIcon(image2));
        // Removing the border keeps the button the size of the drawn icon.
        setBorder(null);
    }

    /**
     *  Draws icon
     * @param image BufferedImage of the button
     * @param text label of the icon
     * @param highlight should the background of the icon be highlighted?
     */
    private void drawIcon(Image image, String text, boolean highlight) {
        Graphics g = image.getGraphics();
        if (iconShape != null) {
            // The base image is drawn at its own size and not scaled to iconSize.
            g.drawImage(iconShape.getImage(), 0, 0,
                    iconShape.getIconWidth(), iconShape.getIconHeight(),
                    null);
        }
        final int iconSize = getIconSize();
        // The highlight color has alpha 105 of 255, so the base image still shows through the
        // selected state.
        if(highlight) {
            g.setColor(highlightColor);
            g.fillRect(0, 0, iconSize, iconSize);
        } else {
            // If backgroundColor is still null, Graphics keeps its current color for this fill.
            g.setColor(backgroundColor);
            g.fillRect(0, 0, iconSize, iconSize);
        }
        g.setColor(foregroundColor);
        ((Graphics2D)g).setRenderingHints(renderHints);
        g.setFont(getUsedFont());

        // The text is centered. For example, a 10 pixel wide string in a 24 pixel icon starts at x
        // = (24-10)/2 + 1 = 8; the ascent moves the baseline down from the top of the centered
        // box.
        Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
        g.drawString(text,
                (int)((iconSize - rect.getWidth())/2.0) +1,
                (int)((iconSize - rect.getHeight())/2.0) + g.getFontMetrics().getAscent());
    }

    private static int getIconSize() {
        return bigIcon? ICON_SIZE_BIG : ICON_SIZE_SMALL;
    }

    private static String getIconResource() {
        return bigIcon? ICON_RESOURCE_BIG : ICON_RESOURCE_SMALL;
    }

    private static Font getUsedFont() {
        return bigIcon? bigFont : smallFont;
    }

    /**
     *  Switches between large (24x24) and small (16x16) icons
     */
    public void setLargeIcon(boolean b) {
        // bigIcon is static, so this affects every AtomButton created or redrawn later, but only
        // this button's icon is redrawn here.
        bigIcon = b;
        // The base image is reloaded only if it was loaded before, that is, if some button was
        // built with an icon.
        if(null != iconShape) {
            setIconImage();
            setIcon();
        }
    }
}

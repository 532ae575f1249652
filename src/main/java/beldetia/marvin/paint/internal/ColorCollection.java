package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The colors that go with one background color: foreground, selection, highlight and the
 * element (CPK) colors.
 */
public class ColorCollection {
    public static final Color LIGHT_GRAY = new Color(0xd0, 0xd0, 0xd0);

    /** CPK colors by atomic number, for a dark background (0: unknown elements). */
    private static final int[] CPK = new int[119];

    static {
        java.util.Arrays.fill(CPK, 0xff1493); // other elements: deep pink
        CPK[0] = 0xff1493;
        CPK[1] = 0xffffff;  // H
        CPK[2] = 0xd9ffff;  // He
        CPK[3] = 0xcc80ff;  // Li
        CPK[5] = 0xffb5b5;  // B
        CPK[6] = 0xc8c8c8;  // C
        CPK[7] = 0x8f8fff;  // N
        CPK[8] = 0xf00000;  // O
        CPK[9] = 0x90e050;  // F
        CPK[10] = 0xb3e3f5; // Ne
        CPK[11] = 0x0000ff; // Na
        CPK[12] = 0x228b22; // Mg
        CPK[13] = 0x808090; // Al
        CPK[14] = 0xdaa520; // Si
        CPK[15] = 0xffa500; // P
        CPK[16] = 0xffc832; // S
        CPK[17] = 0x00ff00; // Cl
        CPK[19] = 0x8f40d4; // K
        CPK[20] = 0x808090; // Ca
        CPK[26] = 0xffa500; // Fe
        CPK[29] = 0xa52a2a; // Cu
        CPK[30] = 0xa52a2a; // Zn
        CPK[35] = 0xa52a2a; // Br
        CPK[53] = 0xa020f0; // I
    }

    private final Color background;
    private final Color foreground;
    private final Color selection;
    private final Color atomHighlight;
    private final Color highlight;
    private final Color textBox;
    private final Color extraLabel;
    private final boolean light;

    ColorCollection(Color bg) {
        background = bg;
        light = isLight(bg);
        foreground = light ? Color.black : Color.white;
        selection = light ? new Color(0x0000c0) : new Color(0x80c0ff);
        atomHighlight = light ? new Color(0xd0e0ff) : new Color(0x304060);
        highlight = light ? new Color(0x00a0ff) : new Color(0xffa000);
        textBox = light ? Color.black : Color.white;
        extraLabel = light ? new Color(0x008000) : new Color(0x80ff80);
    }

    /**
     * True if the color is light (black draws well on it).
     */
    public static boolean isLight(Color c) {
        return 299 * c.getRed() + 587 * c.getGreen() + 114 * c.getBlue() > 128000;
    }

    /**
     * Returns the CPK color of the element.
     * @param atno the atomic number
     * @param darkBackground true for the colors drawn on a dark background, false for a light
     *        background (where white, light gray and yellow are darkened)
     */
    public static Color getColor(int atno, boolean darkBackground) {
        int rgb = atno >= 0 && atno < CPK.length ? CPK[atno] : CPK[0];
        Color c = new Color(rgb);
        if (!darkBackground && isLight(c)) {
            c = atno == 6 || atno == 1 ? Color.black : new Color(c.getRed() * 2 / 3, c.getGreen() * 2 / 3,
                                                                    c.getBlue() * 2 / 3);
        }
        return c;
    }

    public boolean isLight() {
        return light;
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getSelectionColor() {
        return selection;
    }

    public Color getAtomHighlightColor() {
        return atomHighlight;
    }

    public Color getHighlightColor() {
        return highlight;
    }

    public Color getTextBoxColor() {
        return textBox;
    }

    public Color getExtraLabelColor() {
        return extraLabel;
    }
}

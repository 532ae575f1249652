package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * Wraps a MolPainter providing it the Icon interface.
 */
public class MolIcon implements Icon, Serializable {

	private static final long serialVersionUID = -4256190830063435603L;
	private MObject mObject = null;
    private MDocument document = null;
    private MolPainter molPainter = null;
    private int iconWidth = 0;
    private int iconHeight = 0;

    public MolIcon(int w, int h) {
        iconWidth = w;
        iconHeight = h;
    }

    public MolIcon(Molecule m, MolPainter p, int w, int h) {
        this(w, h);
        // A clone is painted, so later edits to the caller's molecule do not change the icon.
        document = new MDocument(m.cloneMolecule());
        molPainter = p;
    }

    public MolIcon(MObject mo, int w, int h) {
        this(w, h);
        mObject = mo;
    }

    /**
     *  Paints the document or the object.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Painting is done at the origin and the translation is undone afterwards, so the caller's
        // Graphics keeps its offset.
        g.translate(x,y);
        // A document takes priority over an object; if neither is set, nothing is painted.
        if (document != null) {
            molPainter.paintDocument((Graphics2D)g, document, null);
        } else if (mObject != null) {
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            // An identity transform paints the object in its own coordinates at scale 1, in black.
            mObject.paint((Graphics2D)g, t, 1, Color.black, null, null);
        }
        g.translate(-x,-y);
    }

    /**
     * Gets the icon's width.
     *
     * @return an int specifying the fixed width of the icon.
     */
    public int getIconWidth() {
        return iconWidth;
    }

    /**
     * Gets the icon's height.
     *
     * @return an int specifying the fixed height of the icon.
     */
    public int getIconHeight() {
        return iconHeight;
    }
}

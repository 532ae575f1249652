package beldetia.marvin;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints a molecule, or a document with its graphical objects, into a rectangle of a graphics
 * context, e.g. a table cell or a file preview. Set the molecule, then the scale (for example
 * {@link #maxScale(Dimension)} to fit), then call {@link #paint(Graphics, Rectangle)}.
 */
public class MolPrinter {

    private final MolPainter painter = new MolPainter(new MolPainterCommon());
    private Molecule mol;
    private MDocument doc;

    public MolPrinter() {
        painter.setCentralized(true);
    }

    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    public void setDispopts(int opts) {
        painter.getCommon().setDispopts(opts);
    }

    /**
     * @param s an implicit H level: "off", "hetero", "heteroterm" or "all"
     */
    public void setImplicitH(String s) {
        painter.getCommon().setImplicitH(s);
    }

    public void setSetColoringEnabled(boolean v) {
        painter.getCommon().setSetColoringEnabled(v);
    }

    public void setBackgroundColor(Color c) {
        painter.setBackground(c);
    }

    /**
     * Sets the molecule to paint; its document, if it has one, is painted as well.
     */
    public void setMol(Molecule m) {
        mol = m;
        doc = m != null ? m.getDocument() : null;
        painter.setBoundsFor(m, false, false);
    }

    /**
     * Sets the document to paint: its main molecule and graphical objects.
     */
    public void setDoc(MDocument d) {
        doc = d;
        mol = d != null ? (Molecule) d.getMainMoleculeGraph() : null;
        painter.setBoundsFor(d);
    }

    /**
     * Returns the scale at which the molecule fills the given size, or the current scale if
     * there is no molecule.
     */
    public double maxScale(Dimension d) {
        return mol != null ? painter.maxScale(d) : painter.getScale();
    }

    public void setScale(double scale) {
        painter.setScale(scale);
    }

    /**
     * Fills the rectangle with the background colour and paints the molecule centred in it.
     */
    public void paint(Graphics g, Rectangle r) {
        Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
        try {
            g2.setColor(painter.getBackground());
            g2.fillRect(0, 0, r.width, r.height);
            if (mol == null) {
                return;
            }
            painter.setScreen(r.getSize());
            painter.getCommon().fillUnsetSetPaletteInDoc(mol, painter.getBackground());
            if (doc != null) {
                painter.paintDocument(g2, doc, null);
            } else {
                painter.paintMolecule(g2, mol);
            }
        } finally {
            g2.dispose();
        }
    }
}

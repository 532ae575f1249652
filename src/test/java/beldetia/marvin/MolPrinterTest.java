package beldetia.marvin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MolPrinterTest {

    private static boolean paintsSomething(MolPrinter p) {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        p.setBackgroundColor(Color.WHITE);
        p.setScale(p.maxScale(new Dimension(120, 80)));
        p.paint(g, new Rectangle(0, 0, 120, 80));
        g.dispose();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void paintsTheMoleculeOnItsBackground() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom o = new MolAtom(8, 1.54, 0, 0);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o));
        MolPrinter p = new MolPrinter();
        p.setMol(null);
        assertFalse(paintsSomething(p));
        p.setMol(m);
        assertTrue(paintsSomething(p));
    }
}

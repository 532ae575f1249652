package beldetia.alchemist.utils;

import static org.junit.Assert.assertFalse;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class AlchemistMoleculePainterTest {

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** The display options reach the drawing: the atom maps that they show are drawn. */
    @Test
    public void displayOptionsAreUsed() throws Exception {
        Molecule mol = MolImporter.importMol("[CH3:1][OH:2]");
        BufferedImage plain = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        AlchemistMoleculePainter.drawMolecule(mol, plain.createGraphics(), 200, 200);
        BufferedImage mapped = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        AlchemistMoleculePainter.drawMolecule(0, 0, mol, mapped.createGraphics(), new Dimension(200, 200), 8393044);
        assertFalse(Arrays.equals(pixels(plain), pixels(mapped)));
    }
}

package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * An export module that can draw molecules: it tells the size of the image of a molecule and
 * draws a molecule or a document on a graphics context with the given image options.
 */
public interface ImageExportIface {

    /** The size of the image of the molecule with the given format and options. */
    MolImageSize getImageSize(Molecule mol, String fmtopts) throws MolExportException;

    /** Draws the molecule with the given format and options. */
    void drawMolecule(Graphics2D g, Molecule mol, String fmtopts) throws MolExportException;

    /** Draws the document with the given format and options. */
    void drawDocument(Graphics2D g, MDocument doc, String fmtopts) throws MolExportException;
}

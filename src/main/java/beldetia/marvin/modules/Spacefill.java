/*
 * Produces shaded sphere images for atoms drawn as space-filling spheres. getSomething picks a
 * colour index from the atom's set, residue or element, and builds a 256-entry palette that blends
 * the atom colour with the background. It then draws a disk whose pixel indices grow with distance
 * from an off-centre highlight point. modfunc replaces the settings and empties the cache, so
 * later calls rebuild every image.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Builds and caches one shaded sphere image per colour index; set colours under a non-residue
 * scheme are rebuilt per call, because their radius depends on the element. modfunc must run first, because it
 * sets the painter, the colours and the magnification used here.
 */
public class Spacefill extends MarvinModule implements DispOptConsts {

	private Color bgcolor = null, fgcolor = null;
	private MolPainter painter = null;
	private double mag = 1.0;
	/**
	 * Cache indexed by the colour index chosen in getSomething; null until the first call and
	 * again after each modfunc call.
	 */
	private transient Image[] images = null;
	private int colorScheme = 0;
	private boolean setColoringEnabled = true;
	
	 /**
	  * Expects an Object[] of {MolAtom, MoleculeGraph}; any other argument yields null. Example:
	  * an atom in set 1 with set colouring on gets index 120, past the initial 119 slots, so the
	  * cache doubles to 238.
	  */
	 public Object getSomething(Object arg) {
	        if(!(arg instanceof Object[]))
	            return null;
	        int index;
	        Image[] acopy;
	        Object args[] = (Object[])arg;
	        MolAtom atom = (MolAtom)args[0];
	        MoleculeGraph molg = (MoleculeGraph)args[1];
	        int setSeq = atom.getSetSeq();
	        // Index order: set colour when set colouring is on and the atom is in a set, else
	        // residue type for SHAPELY, else residue number masked to 0 to 127 for GROUP, else
	        // atomic number.
	        if(setSeq != 0 && setColoringEnabled)
	            index = 119 + setSeq;
	        else
	        if(colorScheme == SHAPELY_SCHEME)
	            index = atom.getResidueType();
	        else
	        if(colorScheme == GROUP_SCHEME)
	            index = atom.getResidueSeq() & 0x7f;
	        else
	            index = atom.getAtno();
	        if(images == null)
	            images = new Image[119];
	        if(index < 0)
	            index = 0;
	        if(index >= images.length)
	        {
	            
	            acopy = new Image[2 * images.length];
	            System.arraycopy(images, 0, acopy, 0, images.length);
	            images = acopy;
	        }
	        if(images[index] == null)
	        {
	            Color color = painter.getColor(atom, molg.getDocument());
	            int rbg = bgcolor.getRed();
	            int gbg = bgcolor.getGreen();
	            int bbg = bgcolor.getBlue();
	            int rfg = color.getRed();
	            int gfg = color.getGreen();
	            int bfg = color.getBlue();
	            // Compares brightness sums. When the atom colour is brighter than the background,
	            // the palette runs from the atom colour toward the background; otherwise it runs
	            // from white toward the atom colour.
	            boolean darkbg = rbg + gbg + bbg < rfg + gfg + bfg;
	            byte[] r = new byte[256];
	            byte[] g = new byte[256];
	            byte[] b = new byte[256];
	            for(int i = 0; i < 256; i++)
	            {
	                // Example with a light background and a red component of 100: entry 0 is 255,
	                // and entry 128 is 255 - 155 * 0.5 + 0.5 = 178.
	                double w = (double)i / 256D;
	                if(darkbg)
	                {
	                    r[i] = (byte)(rfg + (rbg - rfg) * w + 0.5D);
	                    g[i] = (byte)(gfg + (gbg - gfg) * w + 0.5D);
	                    b[i] = (byte)(bfg + (bbg - bfg) * w + 0.5D);
	                } else
	                {
	                    r[i] = (byte)(255D + (double)(rfg - 255) * w + 0.5D);
	                    g[i] = (byte)(255D + (double)(gfg - 255) * w + 0.5D);
	                    b[i] = (byte)(255D + (double)(bfg - 255) * w + 0.5D);
	                }
	            }

	            // Palette entry 0 is the transparent index, so pixels left at 0 outside the disk
	            // are see-through.
	            IndexColorModel icm = new IndexColorModel(8, 256, r, g, b, 0);
	            double covr;
	            // Schemes numbered above CPK use a fixed radius of 1.5 for every atom; at or below
	            // CPK the element's covalent radius is used.
	            if(colorScheme > CPK_SCHEME)
	                covr = 1.5D;
	            else
	                covr = MolAtom.covalentRadiusOf(atom.getAtno(), 1);
	            // Example: radius 1.5 at magnification 10 gives 15, so the image is 30 by 30
	            // pixels. A product below 0.5 gives radius 0, and the method returns null without
	            // caching anything.
	            int radius = (int)(covr * mag + 0.5D);
	            int n = 2 * radius;
	            if(n == 0)
	                return null;
	            byte[] pix = new byte[n * n];
	            // shading centre is shifted off the sphere centre to give a highlight
	            int hx = radius / 3;
	            for(int y = -radius + 1; y <= radius; y++)
	            {
	                // x0 is the rounded half-width of the disk on row y, and i starts at the first
	                // pixel of that span in row radius + y.
	                int x0 = (int)(Math.sqrt(radius * radius - y * y) + 0.5D);
	                int i = n * (radius + y) + radius - x0;
	                for(int x = -x0; x < x0; x++)
	                {
	                    int xx = x + hx;
	                    int yy = y + hx;
	                    int r2 = (int)(Math.sqrt(xx * xx + yy * yy) + 0.5D);
	                    // The index is 175 at a distance of one radius from the highlight point; a
	                    // distance of 0 maps to 1 rather than 0, so the highlight does not become
	                    // transparent.
	                    pix[i++] = r2 > 0 ? (byte)((175 * r2) / radius) : 1;
	                }

	            }

	            Image img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(n, n, icm, pix, 0, n));
	            if(index >= 119 && colorScheme <= CPK_SCHEME)
	                return img;
	            images[index] = img;
	        }
	        return images[index];
	    }

	    /**
	     * Expects {background Color, foreground Color, MolPainter, Double magnification}.
	     */
	    public Object modfunc(Object arg) {
	        Object args[] = (Object[])arg;
	        bgcolor = (Color)args[0];
	        fgcolor = (Color)args[1];
	        painter = (MolPainter)args[2];
	        mag = ((Double)args[3]).doubleValue();
	        images = null;
	        int dispopts = painter.getCommon().getDispopts();
	        // The colour scheme is the masked part of the display options, and set colouring is on
	        // only when SET_SCHEME_FLAG is present.
	        colorScheme = dispopts & COLORS_MASK;
	        setColoringEnabled = (dispopts & SET_SCHEME_FLAG) != 0;
	        return null;
	    }
	
}

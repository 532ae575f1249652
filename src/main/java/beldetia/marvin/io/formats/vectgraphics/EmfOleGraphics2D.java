package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.formats.OleGraphics2DIface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * <code>EmfOleGraphics2D</code> is a variant of the FreeHEP <code>EMFGraphics2D</code>
 * class used when exporting to EMF OLE format.
 */
public class EmfOleGraphics2D extends EMFGraphics2D implements OleGraphics2DIface {
    
    /**
     *  Creates a new <code>EmfOleGraphics2D</code> instance with the specified properties.
     * @param file destination file
     * @param size initial size
     * @exception FileNotFoundException
     */
    public EmfOleGraphics2D(File file, Dimension size) throws FileNotFoundException {
        super(file, size);
    }

    /**
     *  Creates a new <code>EmfOleGraphics2D</code> instance with the specified properties.
     * @param file destination file
     * @param component initial size
     * @exception FileNotFoundException
     */
    public EmfOleGraphics2D(File file, Component component) throws FileNotFoundException {
        super(file, component);
    }

    /**
     *  Creates a new <code>EmfOleGraphics2D</code> instance with the specified properties.
     * @param os destination
     * @param size initial size
     */
    public EmfOleGraphics2D(OutputStream os, Dimension size) {
        super(os, size);
    }

    /**
     *  Creates a new <code>EmfOleGraphics2D</code> instance with the specified properties.
     * @param os destination
     * @param component initial size
     */
    public EmfOleGraphics2D(OutputStream os, Component component) {
        super(os, component);
    }
    
    /**
     * Constructor for create method.
     */
    protected EmfOleGraphics2D(EmfOleGraphics2D graphics, boolean doRestoreOnDispose) {
        super(graphics, doRestoreOnDispose);
    }
    
	/**
	 * Saves the graphics state and returns a new graphics context derived from this one.
	 */
	public Graphics create() {
		// Writes a state save before the child is made, so a child built with
		// doRestoreOnDispose=true can restore this state. Overriding create keeps child contexts
		// of the OLE class.
		try {
	        writeGraphicsSave();
		} catch (IOException e) {
			// On a write error the child is still returned.
			handleException(e);
		}
		return new EmfOleGraphics2D(this, true);		
	}
	
	/**
	 * Saves the graphics state and returns a new graphics context translated
	 * to the given position and clipped to the given size.
	 */
	public Graphics create(double x, double y, double width, double height) {
		try {
	        writeGraphicsSave();
		} catch (IOException e) {
			handleException(e);
		}
		VectorGraphics _clipGraphics = new EmfOleGraphics2D(this, true);
		// The clip is set after the translation, so its origin is (0,0) in the translated space.
		_clipGraphics.translate(x , y);
	    _clipGraphics.clipRect(0, 0, width, height);
	    return _clipGraphics;
	}	

    /**
     * Creates a string representation of the object. 
     */
    public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append(getClass().getName());
	    sb.append("#"+hashCode());
		sb.append("["+getSize());
		sb.append(","+getBackground());
		sb.append("]");
	    return sb.toString();
	}
}

/*
 * Exports to EMF through FreeHEP, and produces the OLE graphics variant once the "ole" option has
 * been parsed.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

public class EmfExport extends VectGraphicsExport {
	/**
	 * Once parseOption sets it, nothing here clears it.
	 */
	private boolean isOleEmf = false;

	public EmfExport()
				throws ClassNotFoundException, UnsupportedClassVersionError {
		super("EMF","org.freehep.graphicsio.emf.EMFGraphics2D");
	}
	
	protected VectorGraphics newVectorGraphics(OutputStream out, Dimension d) {
		if (isOleEmf)
			return new EmfOleGraphics2D(out,d);
			
		return new EMFGraphics2D(out,d);
	}
	
	/**
	 * Lets the superclass try the option at i first. If that consumed nothing and "ole" starts
	 * there, OLE mode is set and i+3 is returned; otherwise i comes back unchanged to signal no
	 * match.
	 */
	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		int parsed = super.parseOption(opts,i);
		if (parsed != i)
			return parsed;
		boolean isOle = opts.substring(i).startsWith("ole");
		if (isOle) {
			isOleEmf = true;
			return i + "ole".length();
		}
		return i;		
	}

}

/*
 * Shared base for FreeHEP vector exports: subclasses supply newVectorGraphics, and this class sets
 * up the graphics, paints a molecule into them and turns the finished stream into bytes. The same
 * steps can also be reached through callback by method name. Export finishes with endExport on the
 * vector graphics, after which the bytes in the ExportGraphics output stream are returned.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Abstract callback base class for PDF and EMF export.
 */
public abstract class VectGraphicsExport extends ImageExport 
                                         implements CallbackIface {
	/**
	 * Static and shared by every subclass: gcl holds the loaded graphics class, and gfmt the
	 * upper-cased format name from the latest construction, which the error messages use.
	 */
	private static Class gcl = null;
	private static String gfmt = null;

	protected VectGraphicsExport(String gformat, String gclassname)
						throws ClassNotFoundException, UnsupportedClassVersionError {
		gfmt = gformat.toUpperCase();
		
		// The class lookup runs only while gcl is still null, so after one successful load no
		// later construction of any subclass repeats it.
		if (gcl == null) {
			try {
				// Loading by name checks that the FreeHEP class is present. A missing class is
				// logged and rethrown, and a version error is replaced by one naming the running
				// Java version.
				gcl = Class.forName(gclassname);
			} catch (ClassNotFoundException ex) {
				String errmsg = "Error in "+gfmt+" export: "+ex.getMessage()+
					" is not found.";
					System.err.println(errmsg);
					throw ex;
 			} catch (UnsupportedClassVersionError vererr) {
				String jver = System.getProperty("java.version");
               	String errmsg = gfmt+" export is not supported in this Java "+
					"version: "+jver;
				System.err.println(errmsg);
				throw new UnsupportedClassVersionError(errmsg);
			}
		}
	}

	/**
	 * Dispatches by method name. getGraphics takes a stream, a size and a background colour;
	 * doExportImage takes the export object plus an optional progress monitor at index 1; close
	 * ends the given vector graphics. close, unknown names and a failed doExportImage all return
	 * null.
	 */
	public Object callback(String method, Object arg) {
		if (method.equals("getGraphics")) {
			Object[] objs = (Object[]) arg;
			OutputStream out = (OutputStream) objs[0];
			Dimension size = (Dimension) objs[1];
			Color bgcolor = (Color) objs[2];
			return createGraphics(out, size, bgcolor);
		} else if (method.equals("doExportImage")) {
			Object[] objs = (Object[]) arg;
			Object o = objs[0];
			MProgressMonitor pmon = null;
			if (objs.length > 1 && objs[1] instanceof MProgressMonitor)
				pmon = (MProgressMonitor) objs[1];
			try {
				return doExportImage(o,pmon);
			} catch (MolExportException mee) {
				mee.printStackTrace();
				return null;
			}
		}
		else if (method.equals("close")) {
			try {
				((VectorGraphics) arg).endExport();
			} catch (Throwable thw) {
				System.err.println("Error in VectorGraphics.endExport():"+thw.getMessage());
			}
		}
		return null;
	}

    protected abstract VectorGraphics newVectorGraphics(OutputStream out, Dimension d);
    
	/**
	 * Starts export in device-independent mode, then sets the background colour. The area is
	 * filled only when that colour is opaque, so a translucent background leaves it unpainted. Any
	 * error is printed and null is returned.
	 */
	public Graphics createGraphics(OutputStream out, Dimension d, Color bgColor) {
		try {
			VectorGraphics g2d  = newVectorGraphics(out,d);

			g2d.setDeviceIndependent(true);
			g2d.startExport();

			g2d.setColor(bgColor);
			g2d.setBackground(bgColor);

			if (bgColor.getTransparency() == Color.OPAQUE)
				g2d.fillRect(0, 0, d.width, d.height);

			return g2d;
		} catch (Throwable thw) {
			thw.printStackTrace();
			System.err.println("Error in the initalization of "+gfmt+"Graphics2D:"+
			thw.getMessage());
			return null;
		}
	}

	public Object convert(Molecule mol) throws MolExportException {
		// The molecule returned by preconvert replaces the argument, and it is what gets sized and
		// painted.
		mol = preconvert(mol);

		MolPainter p = new MolPainter(new MolPainterCommon());
	
		Dimension d = initPainter(p, mol);
		Color bgColor = p.getBackground();
		ExportGraphics eg = new ExportGraphics(d,bgColor);

		// This exporter is passed to the ExportGraphics when its graphics are obtained; painting
		// then goes into those graphics before doExportImage finishes them.
		Graphics2D vg2 = eg.getGraphics2D(this);

		paint(mol, p, vg2, d);

		return doExportImage(eg,null);

	}

	/**
	 * Only an ExportGraphics yields bytes; any other object, or one without an output stream,
	 * gives null. Errors from endExport are only logged, and the bytes written so far are still
	 * returned.
	 */
	public byte[] doExportImage(Object o, MProgressMonitor pmon) 
				throws MolExportException {
		Graphics2D vg = null;
		ByteArrayOutputStream out = null;

		if (o instanceof ExportGraphics) {
			vg = ((ExportGraphics) o).getGraphics2D(null);
			out = ((ExportGraphics) o).getOutputStream();
			
			try {
				((VectorGraphics) vg).endExport();
			} catch (Throwable thw) {
				System.err.println("Error in VectorGraphics.endExport():"+thw.getMessage());
			}
		}
    	if (out != null)
			return out.toByteArray();        			

		return null;
		
	} 
}

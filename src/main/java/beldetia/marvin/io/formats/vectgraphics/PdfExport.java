/*
 * Exports to PDF through FreeHEP and adds callback methods for building a multi-page document.
 * createPdfDocument returns the graphics handle that openPage, closePage and endExport then take
 * as their argument, and names it does not know go to the superclass callback.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

public class PdfExport extends VectGraphicsExport {

	public PdfExport()
					throws ClassNotFoundException, UnsupportedClassVersionError {
		super("PDF","org.freehep.graphicsio.pdf.PDFGraphics2D");
	}

	protected VectorGraphics newVectorGraphics(OutputStream out, Dimension d) {
		return new PDFGraphics2D(out,d);
	}

	public Object callback(String method, Object arg) {
		PDFGraphics2D pg2d = null;

		// The argument array holds the output stream, the page size and the multi-page flag;
		// export is started before the handle is returned.
		if (method.equals("createPdfDocument")) {
			Object[] objs = (Object[]) arg;
			OutputStream out = (OutputStream) objs[0];
			Dimension d = (Dimension) objs[1];
			Boolean mpage = (Boolean) objs[2];
			VectorGraphics vg  = newVectorGraphics(out,d);
			if (vg instanceof PDFGraphics2D) {
				pg2d = (PDFGraphics2D) vg;
				pg2d.setMultiPage(mpage);
				pg2d.startExport();
				return pg2d;
			}
			else
				return null; // cast failed
		} else if (method.equals("openPage")) {
			Object[] objs = (Object[]) arg;
			// Expects the handle, the page size and a page label string; a non-PDF handle returns
			// null without opening a page.
			if (!(objs[0] instanceof PDFGraphics2D))
				return null; // cast failed
			pg2d = (PDFGraphics2D) objs[0];
			Dimension d = (Dimension) objs[1];
			String pageNum = (String) objs[2];
			try {
				pg2d.openPage(d, pageNum);
			}
			catch (IOException ioex) {
				// I/O failures are returned as the result instead of thrown, so callers must tell
				// an IOException result apart from null, which means success.
				return ioex;
			}
		}
		else if (method.equals("closePage")) {
			pg2d = (PDFGraphics2D) arg;
			try {
				pg2d.closePage();
			}
			catch (IOException ioex) {
				return ioex;
			}
		}
		else if (method.equals("endExport")) {
			pg2d = (PDFGraphics2D) arg;
			pg2d.endExport();
		}
		else
			return super.callback(method,arg);
		// Reached after openPage, closePage or endExport completes without error.
		return null; // success
	}
}

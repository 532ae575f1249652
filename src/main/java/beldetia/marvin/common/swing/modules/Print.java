package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints the document of a molecule panel on one page, scaled to fit, with
 * the display settings of the panel. Callbacks: {@code setAtomSize} (or
 * {@code setAtomsize}), {@code setBondSpacing}, {@code setDispopts},
 * {@code setDocument}, and {@code print} with the panel, which asks for the
 * page format and the printer.
 */
public class Print extends WindowAdapter implements CallbackIface, Printable, Runnable {

    /** The panel printed from. */
    protected MolPanel molPanel;

    private MDocument document;
    private double atomSize = -1;
    private double bondSpacing = -1;
    private int dispopts;

    public Object callback(String method, Object arg) {
        if (method.equals("setAtomSize") || method.equals("setAtomsize")) {
            atomSize = ((Double)arg).doubleValue();
        } else if (method.equals("setBondSpacing")) {
            bondSpacing = ((Double)arg).doubleValue();
        } else if (method.equals("setDispopts")) {
            dispopts = ((Integer)arg).intValue();
        } else if (method.equals("setDocument")) {
            document = (MDocument)arg;
        } else if (method.equals("print")) {
            molPanel = (MolPanel)arg;
            print();
        }
        return null;
    }

    private void print() {
        final PrinterJob job;
        try {
            job = PrinterJob.getPrinterJob();
        } catch (SecurityException ex) {
            showWarning();
            return;
        }
        PageFormat format0 = new PageFormat();
        PageFormat format = job.pageDialog(format0);
        if (format == format0) {
            return; // canceled
        }
        job.setPrintable(this, format);
        if (!job.printDialog()) {
            return;
        }
        new Thread("Print") {
            public void run() {
                try {
                    job.print();
                } catch (PrinterException ex) {
                    molPanel.getErrorDisplay().error("Cannot print", ex);
                }
            }
        }.start();
    }

    public int print(Graphics g, PageFormat format, int pageIndex) {
        if (pageIndex > 0 || document == null) {
            return Printable.NO_SUCH_PAGE;
        }
        MolPainterCommon common = new MolPainterCommon();
        common.setDispopts(dispopts);
        if (bondSpacing > 0) {
            common.setBondSpacing(bondSpacing);
        }
        MolPainter p = new MolPainter(common);
        if (atomSize > 0) {
            p.setAtomSize(atomSize);
        }
        p.setBoundsFor(document);
        Dimension d = new Dimension((int)format.getImageableWidth(),
                                    (int)format.getImageableHeight());
        p.setScale(p.maxScale(d));
        Graphics2D g2 = (Graphics2D)g;
        g2.translate(format.getImageableX(), format.getImageableY());
        g2.setClip(0, 0, d.width, d.height);
        p.paintDocument(g2, document, null);
        return Printable.PAGE_EXISTS;
    }

    /** Asks for the page format and the printer and prints, as the {@code print} callback. */
    public void run() {
        print();
    }

    /**
     * Prints the visible components of the panel except the scroll bars, at their places in the
     * panel, scaled down to fit the imageable area and shifted by the margin.
     */
    protected void printVisibleComponents(Graphics2D g, Dimension image, Dimension margin) {
        Dimension d = molPanel.getSize();
        double scale = Math.min(1, Math.min(image.getWidth() / d.width, image.getHeight() / d.height));
        g.translate(margin.width, margin.height);
        g.scale(scale, scale);
        g.fillRect(0, 0, d.width, d.height);
        Component[] comps = molPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component c = comps[i];
            if (c.isVisible() && !(c instanceof Adjustable)) {
                Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
                c.printAll(cg);
                cg.dispose();
            }
        }
    }

    /**
     * Tells the user that printing is not allowed (e.g. in a restricted
     * environment).
     */
    protected void showWarning() {
        JOptionPane.showMessageDialog(molPanel, "Printing is not allowed.", "Print",
                JOptionPane.WARNING_MESSAGE);
    }
}

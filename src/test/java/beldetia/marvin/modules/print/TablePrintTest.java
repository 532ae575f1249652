package beldetia.marvin.modules.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TablePrintTest {

    /** Printing the whole gridbag table: a page holds the view's rows, each with its columns of
     *  records, so every record of the page is printed. */
    @Test
    public void gridbagPageHasTheRowsOfTheView() throws Exception {
        // The view panes need a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        File f = File.createTempFile("records", ".smi");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (int i = 0; i < 20; i++) {
            w.write("CCO m" + i + "\n");
        }
        w.close();
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane[0] = new MViewPane();
                pane[0].getTableSupport().getTableOptions().setViewHandlerType(1);
            }
        });
        pane[0].getTableSupport().startNow(new MolImporter(f.getPath()), f.getName());
        ViewPanel vp = (ViewPanel)pane[0].getMolPanel();
        // File > Print saves the table to a file first, then prints from it.
        final TableSerializer ts = new TableSerializer(vp);
        final CountDownLatch saved = new CountDownLatch(1);
        ts.addListener(e -> saved.countDown());
        ts.saveViewPanelInBackground();
        saved.await(20, TimeUnit.SECONDS);
        assertEquals(20, ts.getMolCount());
        PrintProvider pp = new PrintFactory(vp, ts.getFile(), ts.getMolCount()).createPrintProvider(2);
        PageFormat pf = new PageFormat();
        BufferedImage page = new BufferedImage((int)pf.getImageableWidth(), (int)pf.getImageableHeight(),
                BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.PAGE_EXISTS, pp.print(page.createGraphics(), pf, 0));
        JTable table = null;
        for (Window win : Window.getWindows()) {
            JTable t = findTable(win);
            if (t != null && t.getModel() instanceof GridBagMPageTable.PageTableModel) {
                table = t;
            }
        }
        assertEquals(vp.getVisibleRows(), table.getRowCount());
    }

    private static JTable findTable(Container c) {
        for (Component x : c.getComponents()) {
            JTable t = x instanceof JTable ? (JTable)x : x instanceof Container ? findTable((Container)x) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}

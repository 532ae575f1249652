/*
 * Shows an on-screen preview of the printable content in a dialog. initSettings takes the default
 * page format, and doPrint builds a PrintProvider through PrintFactory, after a background table
 * save for type 2, then opens a PreviewPanel. The shared pageIndex field is advanced by the
 * toolbar's Next button; PaperPanel renders that page into a cached image and fires "firstPage"
 * and "lastPage" property changes, which make PreviewPanel recheck whether Next stays enabled. The
 * provider must be set before a PreviewPanel is built, because its initGUI queries it.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Creates print preview.
 */
public class PrintPreview implements PrintControl {

    private ViewPanel viewPanel;
    private int type = 0;
    /**
     * Default page of the default printer; used for the paper size, the imageable area and the
     * dialog size.
     */
    private PageFormat pageFormat = null;

    /**
     * Shared by PaperPanel, which draws with it, and PreviewPanel, which reads its page state to
     * enable buttons.
     */
    private PrintProvider printProvider = null;
    /**
     * Zero-based page shown by PaperPanel; changed only by next and previous.
     */
    private int pageIndex = 0;

    public PrintPreview() {
    }

    public PrintPreview(ViewPanel viewPanel) {
        setContent(viewPanel);
    }

    public void setContent(Object content) throws ClassCastException {
        this.viewPanel = (ViewPanel)content;
    }

    public void initSettings(int t) throws CancelPrintException {
        this.type = t;

        PrinterJob pjob = PrinterJob.getPrinterJob();
        // No page dialog is shown for the preview.
        this.pageFormat = pjob.defaultPage();
    }

    public void doPrint() {

        if (type == 2) {
            TableSerializer ts = new TableSerializer(viewPanel);
            SerializeEndListener selst = new SerializeEndListener();
            ts.addListener(selst);
            ts.saveViewPanelInBackground();
        }
        else {

            try {
                // creates a PrinProvider object
                printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
            }
            catch (InstantiationException instex) {
                // The error is shown and no preview dialog opens.
                viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                return;
            }

            // The provider is already set here, as initGUI in the PreviewPanel constructor
            // requires.
            PreviewPanel previewPanel = new PreviewPanel();
            previewPanel.showInDialog();
        }
    }

    private void next() {
        // No range check here; the range is kept only by the Next button being disabled on the
        // last page.
        ++pageIndex;
    }

    private void previous() {
        --pageIndex;
    }

    private class PaperPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        /**
         * With 0 the preferred size equals the paper size, for example 612 by 792.
         */
        private int emptyInset = 0;

        /**
         * Index of the cached page image; -1 means nothing is cached.
         */
        private int cachedPage = -1;
        private BufferedImage cachedImage = null;

        public PaperPanel() {
            super();
            setBackground(Color.white);

            // gray frame around the paper
            LineBorder border = new LineBorder(Color.gray, 20);
            // A 20-pixel gray line border; paint draws it itself after the white fill.
            setBorder(border);
        }

        public Dimension getPreferredSize() {
            return new Dimension((int)pageFormat.getWidth() + (emptyInset * 2),
                    (int)pageFormat.getHeight() + (emptyInset * 2));
        }

        /**
         * Caches a paper-size image of the current page.
         */
        private void createCachedImage() throws PrinterException {
            // Same rendering as in the device bridge: truncated imageable size, white background,
            // provider draws at the image origin.
            BufferedImage paperSizeImage = new BufferedImage((int)pageFormat.getImageableWidth(),
                    (int)pageFormat.getImageableHeight(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = paperSizeImage.getGraphics();

            // clears background
            g.setColor(Color.white);
            g.fillRect(0, 0, paperSizeImage.getWidth(), paperSizeImage.getHeight());

            printProvider.print(g, pageFormat, pageIndex);
            this.cachedPage = pageIndex;
            this.cachedImage = paperSizeImage;
        }

        /**
         * Returns false in case of image's size equal to the paper's size and only when page didn't change.
         * Otherwise it returns true.
         */
        private boolean isUpdateCachedImage(int w, int h) {
            // Compares against the shared pageIndex, so pressing Next makes the next paint
            // re-render.
            if (cachedImage != null && cachedPage == pageIndex) {
                int ciw = cachedImage.getWidth();
                int cih = cachedImage.getHeight();
                if (ciw == w && cih == h) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Overrides paint as a whole: paper fill, border, then the cached page image at the
         * imageable origin, followed by the first and last page events.
         */
        public void paint(Graphics g) {

            int pw = (int)pageFormat.getWidth();
            int ph = (int)pageFormat.getHeight();

            // imageable size
            int piw = (int)pageFormat.getImageableWidth();
            int pih = (int)pageFormat.getImageableHeight();

            // draws the paper background
            g.setColor(Color.white);
            // Only the paper rectangle is filled; a larger viewport keeps its panel background
            // outside it.
            g.fillRect(0, 0, pw, ph);

            // draws the border
            int w = getWidth();
            int h = getHeight();
            // The border spans the panel's full bounds and is drawn over the paper fill.
            getBorder().paintBorder(this, g, 0, 0, w, h);

            // stores coordinates
            int ix = (int)pageFormat.getImageableX();
            int iy = (int)pageFormat.getImageableY();

            int x = ix;
            int y = iy;
			g.translate(x, y);

			try {
				if (isUpdateCachedImage(piw, pih)) {
					createCachedImage();
				}

				g.drawImage(cachedImage, 0, 0, null);

                if (printProvider.isMultiPageSupported()) {
                    // A provider that reports multi-page support is cast to MultiPageTable without
                    // an instanceof check.
                    boolean firstPage = ((MultiPageTable)printProvider).isFirstPage();
                    boolean lastPage = !((MultiPageTable)printProvider).hasMorePages();
                    
                    // updates toolbar's buttons if the first or the last page reached
                    if (firstPage) {
                        // With null old and new values the event is fired on every paint, because
                        // equal values suppress the event only when they are non-null.
                        firePropertyChange("firstPage", null, null);
                    }
                    if (lastPage) {
                        firePropertyChange("lastPage", null, null);
                    }
                }
			}
			catch (PrinterException pex) {
				pex.printStackTrace();
			}

			g.translate(-x, -y);
		}
    }

    private class PreviewPanel extends JPanel implements ActionListener, PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        /**
         * Created by showInDialog.
         */
        JDialog dialog = null;
        JButton nextButton = null;

        PaperPanel paperPanel = null;

        public PreviewPanel() {
            super();
            initGUI();
        }

        /**
         * Limits the page dimension to the screen size.
         */
        private Dimension calcMaxSize() {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The maximum window bounds leave out areas such as taskbars.
            Rectangle rect = ge.getMaximumWindowBounds();

            int w = Math.min(rect.width, (int)pageFormat.getWidth());
            // Each side is capped at the screen, the height with 40 more pixels taken off; for a
            // 612 by 792 page and a 1366 by 728 window area the result is 612 by 688.
            int h = Math.min(rect.height - 40, (int)pageFormat.getHeight());

            return new Dimension(w, h);
        }

        /**
         * Updates the toolbar buttons.
         */
        private void updateControlButtons() {
            if (printProvider instanceof MultiPageTable) {
                // Next stays enabled only while the MultiPageTable has more pages; any other
                // provider disables it.
                nextButton.setEnabled(((MultiPageTable)printProvider).hasMorePages());
            }
            else {
                nextButton.setEnabled(false);
            }
        }

        private void initGUI() {
            this.setLayout(new BorderLayout());

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setBackground(Color.gray);

            paperPanel = new PaperPanel();
            scrollPane.setViewportView(paperPanel);
            this.add(scrollPane, BorderLayout.CENTER);

            // The preferred size is capped while PaperPanel keeps the full paper size, so the
            // scroll pane scrolls over larger paper.
            setPreferredSize(calcMaxSize());

            JToolBar toolbar = new JToolBar();

            nextButton = new JButton();
            nextButton.setText("Next");
            nextButton.setActionCommand("next");
            nextButton.addActionListener(this);
			toolbar.add(nextButton);

            // Truncated paper size from the page format, for example 612x792 for a format 612 by
            // 792 in size.
            String labelTxt = "Paper size: " + Integer.toString((int)pageFormat.getWidth()) +
                "x" + Integer.toString((int)pageFormat.getHeight()) + " pixel";
            JLabel label = new JLabel(labelTxt);
            label.setBorder(new EmptyBorder(0, 5, 0, 5));
            toolbar.add(label);

			this.add(toolbar, BorderLayout.PAGE_START);

            // Single-page providers start with Next disabled; multi-page ones stay enabled until a
            // paint reports the last page.
            if (!printProvider.isMultiPageSupported()) {
                nextButton.setEnabled(false);
            }

            // Listens for the two events that PaperPanel.paint fires.
            paperPanel.addPropertyChangeListener("firstPage", this);
            paperPanel.addPropertyChangeListener("lastPage", this);
        }

        public void showInDialog() {
            Dialog parentDialog = viewPanel.getParentDialog();
            Frame parentFrame = viewPanel.getParentFrame();

            // A parent dialog is preferred over the parent frame as the owner.
            if (parentDialog != null) {
                dialog = new JDialog(parentDialog, "Print Preview");
            }
            else {
                dialog = new JDialog(parentFrame, "Print Preview");
            }

            // The dialog is modeless, so showInDialog returns at once; closing the dialog disposes
            // it.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.getContentPane().setLayout(new GridLayout(1, 1));
            dialog.getContentPane().add(this);
            dialog.pack();
            dialog.setVisible(true);
        }

        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("next")) {
                next();
            }
            else if (cmd.equals("previous")) {
                previous();
            }

            // repaint is asynchronous, so updateControlButtons reads the provider before the new
            // page is drawn; the events fired by that later paint run the check again.
            paperPanel.repaint();
            updateControlButtons();
        }

        /**
         * Updates the toolbar buttons' enable status.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();

            // Only the two names registered in initGUI trigger a button update.
            if (name != null && (name.equals("firstPage") || name.equals("lastPage"))) {
                updateControlButtons();
            }
        }
    } // end class PreviewPanel

    /**
     * Listens to spreadsheet table serialization end.
     */
    private class SerializeEndListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;

            String name = evt.getPropertyName();
            if (name != null && name.equals("fileSaveEnd")) {
                // The new value carries the serializer; it is detached first so a later save does
                // not open another preview.
                TableSerializer tableSerToClose = (TableSerializer)evt.getNewValue();
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();

                try {
                    // creates a PrinProvider object
                    printProvider = new PrintFactory(viewPanel, tserialFile, molcount).createPrintProvider(type);
                }
                catch (InstantiationException instex) {
                    viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                    return;
                }

                // As in doPrint, the provider is set before the panel is built.
                PreviewPanel previewPanel = new PreviewPanel();
                previewPanel.showInDialog();

            }
        }
    }
}

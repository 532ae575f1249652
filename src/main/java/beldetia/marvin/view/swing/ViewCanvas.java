/*
 * Shows one cell of a molecule view panel and turns mouse input into changes of the painter's view
 * transform. setDocument queues a document and painter pair under the nextV lock, and the next
 * paintGraphics call applies only the newest pair before it draws. The drawing scale depends on
 * the mode: in the zoom window it follows the window size, in multipage mode it keeps the
 * painter's scale, and otherwise it uses the panel's tab scale or a fit-to-size scale.
 * preTransform0 holds the orientation at frame 0, which rewind and saveImage restore. The page
 * methods change the selected page and scroll the view to centre it.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Registers itself for its own mouse events and for its "window" action in the full constructor,
 * and for the panel's property changes in initTransient; CallbackIface lets other parts send it
 * string commands.
 */
public class ViewCanvas extends MolCanvas implements MouseListener,
        MouseMotionListener, ActionListener, PropertyChangeListener,
        CallbackIface {
    private static final long serialVersionUID = 3979819797881974530L;
    
    /**
     * The minimum and maximum pixel sizes apply only to the preferred size inside the zoom window;
     * the multipage preferred size also uses the minimum.
     */
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;
    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 600;
    /**
     * Fires the "window" command, which actionPerformed turns into opening this cell in the zoom
     * window.
     */
    private MAction windowAction;
    private MDocument document;
    /**
     * Set by setWinmode whenever the mode is nonzero; it changes how paintGraphics scales and how
     * getPreferredSize sizes the canvas.
     */
    private boolean inZoomWindow = false;
    /**
     * The popup opened last; mousePressed hides it when it is still showing, and mouseDragged does
     * nothing while it is visible.
     */
    private transient JPopupMenu currentPopup;
    protected ViewPanel viewPanel;
    private MViewFrame viewFrame;
    private transient DnD viewDnD;
    /**
     * Position of this cell in the panel; the single-argument constructor uses -2. Selection and
     * all per-cell panel calls use this index.
     */
    private int cellIndex;
    /**
     * Base scale inside the zoom window; set by setReqScale and changed by getPreferredSize and
     * calcMultipagePreferredSize.
     */
    double winScale;
    private DPoint3 moleculeCenter = null;
    /**
     * Cached preferred size; setting it to null makes getPreferredSize recompute it on its next
     * call.
     */
    private Dimension preferredSize1 = null;
    /**
     * Size requested through setReqSize; the default path of getPreferredSize throws when it is
     * still null.
     */
    private Dimension rsize = null;
    /**
     * When true, paintGraphics draws an error message instead of the document.
     */
    boolean error;
    private MolPainter painter;
    private Color moleculeBackground = null;
    /**
     * Pending (document, painter) pairs from setDocument, guarded by its own monitor rather than
     * by this object.
     */
    private Vector nextV;
    /**
     * The painter's rotation transform captured on each mouse press that is not a popup trigger;
     * returned by the "getSavedTransform" callback.
     */
    private transient CTransform3D savedTransform;
    /**
     * Orientation to go back to at frame 0; updated after each applied drag and read by rewind and
     * saveImage.
     */
    private transient CTransform3D preTransform0;
    /**
     * Set when a drag lowered display quality from 1 to 0, so that the next paint sets it back to
     * 1.
     */
    private boolean isLowQuality = false;

    /**
     * Leaves the panel and painter null, so initTransient registers nothing and paintGraphics only
     * fills the background.
     */
    public ViewCanvas() {
        this.nextV = new Vector();
        this.preTransform0 = null;
        initTransient();
    }

    /**
     * Builds a new painter from the panel's painterCommon and starts with no document and cell
     * index -2.
     */
    public ViewCanvas(ViewPanel vpan) {
        this(vpan, null, new MolPainter(vpan.painterCommon), -2);
    }

    public ViewCanvas(ViewPanel vpan, MDocument doc, MolPainter p, int icell) {
        this.nextV = new Vector();
        this.preTransform0 = null;
        this.windowAction = new MAction("window",
                ViewPanel.RESOURCES.getString("windowMenuLabel"));
        this.windowAction.addActionListener(this);
        this.viewPanel = vpan;
        this.document = doc;
        this.painter = p;
        this.cellIndex = icell;
        addMouseListener(this);
        addMouseMotionListener(this);
        initTransient();
        // Mode 0 starts the canvas outside the zoom window and clears any cached preferred size.
        setWinmode(0);
    }

    public boolean isSelected() {
        ViewPanel vpan = this.viewPanel;
        return (vpan != null) && (vpan.getSelectedCellIndex() == this.cellIndex);
    }

    /**
     * Adds or removes the mouse listeners only when the enabled state really changes, so repeated
     * calls don't register this canvas twice.
     */
    public void setEnabled(boolean v) {
        boolean oldv = isEnabled();
        super.setEnabled(v);
        if ((oldv) && (!v)) {
            removeMouseListener(this);
            removeMouseMotionListener(this);
        } else if ((!oldv) && (v)) {
            addMouseListener(this);
            addMouseMotionListener(this);
        }
    }

    public boolean isInWin() {
        return this.inZoomWindow;
    }

    /**
     * Any nonzero mode counts as the zoom window; the cached size is cleared because the two modes
     * size the canvas differently.
     */
    public synchronized void setWinmode(int mode) {
        this.inZoomWindow = (mode != 0);
        this.preferredSize1 = null;
    }

    public MAction getWindowAction() {
        return this.windowAction;
    }

    public MolPainter getPainter() {
        return this.painter;
    }

    public void setMolbg(Color c) {
        this.moleculeBackground = c;
    }

    public MDocument getDocument() {
        return this.document;
    }

    /**
     * With a non-null painter, the pair is only queued and takes effect at the next paint; with a
     * null painter, the document is cleared at once. The cell index changes at once in both cases.
     */
    public void setDocument(MDocument doc, MolPainter painter, int icell) {
        if (painter != null) {
            synchronized (this.nextV) {
                Object[] arr = { doc, painter };
                this.nextV.addElement(arr);
            }
        } else {
            this.document = null;
        }
        this.cellIndex = icell;
    }

    /**
     * Replaces the document without the queue and without touching the painter, scale or
     * transforms.
     */
    void setDocumentImmediately(MDocument doc) {
        this.document = doc;
    }

    /**
     * Paints the movie's current frame, or frame 0 when there is no movie.
     */
    public void paint(Graphics g) {
        MDocument doc = this.document;
        MMoleculeMovie mmm = (doc != null) ? doc.getMoleculeMovie() : null;
        paintGraphics(g, getSize(), false, 1, null,
                mmm != null ? mmm.getCurrentFrameIndex() : 0);
    }

    /**
     * Same as paint: it does not clear the canvas first, because paintGraphics fills the
     * background itself.
     */
    public void update(Graphics g) {
        MDocument doc = this.document;
        MMoleculeMovie mmm = (doc != null) ? doc.getMoleculeMovie() : null;
        paintGraphics(g, getSize(), false, 1, null,
                mmm != null ? mmm.getCurrentFrameIndex() : 0);
    }

    /**
     * saveImage true skips the background fill and the selection marks, so the caller's image
     * target keeps its own background; transBg, when not null, turns on the painter's transparent
     * mode for this call.
     */
    public synchronized void paintGraphics(Graphics g, Dimension d,
            boolean saveImage, double relScale, Color transBg, int frameIndex) {
        synchronized (this.nextV) {
            // Only the last queued pair is applied and the rest are dropped; for example, three
            // setDocument calls between two paints install only the third document.
            int n = this.nextV.size() - 1;
            if (n >= 0) {
                Object[] arr = (Object[]) this.nextV.elementAt(n);
                MDocument doc = (MDocument) arr[0];
                MolPainter p = (MolPainter) arr[1];
                setDocumentAndPainter(doc, p, frameIndex);
                this.nextV.removeAllElements();
            }
        }
        MolPainter painter = this.painter;

        // With a zero size, or no painter or panel, there is nothing to scale against, so only the
        // background is filled.
        if ((d.width <= 0) || (d.height <= 0) || (painter == null)
                || (this.viewPanel == null)) {
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            return;
        }
        int dim = getDim();

        // A background set through setMolbg takes precedence over the panel's colour for this
        // dimension and cell.
        Color bg = (this.moleculeBackground != null) ? this.moleculeBackground
                : this.viewPanel.getMolbg(dim, this.cellIndex);
        String rendering = this.viewPanel.getRendering(dim);
        painter.setBackground(bg);
        if (!saveImage) {
            g.setColor(bg);
            g.fillRect(0, 0, d.width, d.height);
        }

        if (transBg != null) {
            painter.getCommon().setTransparentMode(transBg, this);
        } else {
            painter.getCommon().setTransparentMode(null, null);
        }

        if ((this.document != null) && (!(this.error))) {
            double mag;

            // Fits the preferred size into the window and multiplies by winScale. For example, a
            // 400x300 window over a 200x200 preferred size gives xscale 2 and yscale 1.5, so mag
            // is 1.5 times winScale, and the result is reported to the view handler.
            if (this.inZoomWindow) {
                painter.setScreen(d);
                Dimension min = getPreferredSize();
                double xscale = (double) d.width / min.width;
                double yscale = (double) d.height / min.height;
                double scale = (xscale < yscale) ? xscale : yscale;
                mag = scale * this.winScale;
                this.viewPanel.getViewHandler().setWinScale(this.cellIndex, mag);
            } else {
                // Multipage mode keeps the painter's current scale, so fitPage and zoom changes
                // stay in effect; otherwise a positive tab scale wins over the fit-to-size scale.
                if (isMultipageEnabled()) {
                    mag = painter.getScale();
                } else {
                    double x = this.viewPanel.getTabScale(true);
                    if (x > 0.0D) {
                        mag = x;
                    } else {
                        mag = painter.maxScale(d);
                    }
                }
            }

            painter.setScreen(d);
            painter.setScale(mag);
            // The previous rendering is restored in finally, so the rendering chosen for this cell
            // does not stay in effect after the paint, even when painting throws.
            String oldRendering = painter.getCommon().getRendering();
            try {
                Graphics2D g2 = (Graphics2D) g;
                painter.getCommon().setRendering(rendering);
                // Sets a clip to the full drawing area only when the graphics has none.
                if (g2.getClip() == null) {
                    g2.setClip(0, 0, d.width, d.height);
                }
                painter.paintDocument(g2, this.document, null);
                if (isMultipageEnabled()) {
                    painter.paintMultipage(g2, this.document);
                    painter.paintMultipageHeader(g2, this.document);
                    // The info line is drawn only outside the zoom window; fitPage and
                    // fitPageHeight keep space for it in the same case.
                    if (!inZoomWindow) {
                        painter.paintMultipageInfo(g2, getSize(),
                                ViewPanel.RESOURCES.getString("multipageInfo"));
                    }
                }
            } catch (SecurityException sex) {
                this.viewPanel.getErrorDisplay().firewallError(sex, null);
            } finally {
                painter.getCommon().setRendering(oldRendering);
            }
        } else {
            // With the error flag set, the first message depends on whether a document is present,
            // and the second line starts below the first at twice the ascent plus the descent.
            int asc = g.getFontMetrics().getAscent();
            int desc = g.getFontMetrics().getDescent();
            if (this.error) {
                g
                        .drawString(
                                (this.document == null) ? "cannot read molecule; invalid format"
                                        : "cannot read applet parameters", 0,
                                asc);
                g.drawString("see Java Console", 0, 2 * asc + desc);
            } else {
                g.drawString("no molecule found", 0, asc);
            }
        }
        // Corner marks show the selected cell, but only for a selectable panel, never in saved
        // images, and only when the panel does not hold exactly one molecule, unless the code runs
        // as an applet. The colour is blue on light backgrounds and orange on dark ones.
        if ((this.viewPanel.isSelectable()) && (isSelected()) && (!saveImage)
                && ((this.viewPanel.getMolCount() != 1) || (Environment.APPLET))) {
            g.setColor(ColorCollection.isLight(bg) ? Color.blue : Color.orange);
            int x0 = 1;
            int y0 = 1;
            int x1 = 1 + d.width / 10;
            int y1 = 1 + d.height / 10;
            // Pass 0 draws the top-left corner, pass 1 mirrors x (top-right), pass 2 mirrors y
            // (bottom-right), and pass 3 mirrors x back (bottom-left). Each arm is one tenth of
            // the side: on 300x200 the top-left arms run from (1,1) to (31,1) and to (1,21).
            for (int j = 0; j < 4; ++j) {
                if ((j & 0x1) == 1) {
                    x0 = d.width - 1 - x0;
                    x1 = d.width - 1 - x1;
                }
                if (j == 2) {
                    y0 = d.height - 1 - y0;
                    y1 = d.height - 1 - y1;
                }
                g.drawLine(x0, y0, x1, y0);
                g.drawLine(x0, y0, x0, y1);
            }
        }
        // Transparent mode is switched off after each paint, so it lasts only for the call that
        // asked for it.
        painter.getCommon().setTransparentMode(null, null);
        if (this.isLowQuality) {
            painter.getCommon().setDispQuality(1);
            this.isLowQuality = false;
        }
        // A disabled canvas is covered with its background colour at alpha 180, which dims the
        // drawing under it.
        if (!(isEnabled())) {
            Color c = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 180);
            g.setColor(c);
            g.fillRect(0, 0, d.width, d.height);
        }
    }

    /**
     * Stores the document, which may be null, but sets the painter up against an empty placeholder
     * in that case so bounds and scale stay defined. It applies the frame, fits the scale to the
     * current size, and records the result as the frame-0 orientation before any multipage fit.
     */
    private void setDocumentAndPainter(MDocument doc, MolPainter p,
            int frameIndex) {
        Dimension rsize = getSize();

        this.document = doc;
        if (doc == null) {
            doc = new MDocument(new Molecule());
        }
        MMoleculeMovie mmm = doc.getMoleculeMovie();
        if (mmm != null) {
            mmm.setCurrentFrameIndex(frameIndex);
        }
        this.painter = p;
        p.setBoundsFor(doc);
        p.setScreen(rsize);
        p.setScale(p.maxScale(rsize));
        if (this.preTransform0 == null) {
            this.preTransform0 = new CTransform3D();
        }
        this.painter.getRTransform(this.preTransform0);
        if (doc.getPageSettings().isMultiPageEnabled()) {
            fitPage();
        }
    }

    /**
     * Returns 0 when there is no document; otherwise the dimension of the primary molecule, which
     * selects the background and rendering.
     */
    int getDim() {
        MDocument doc = this.document;
        if (doc != null) {
            return doc.getPrimaryMolecule().getDim();
        }

        return 0;
    }

    public void mouseEntered(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        // Takes focus on hover only when an applet is present; a NullPointerException from
        // showStatus is ignored so that hovering cannot throw.
        if (this.viewPanel.getApplet() != null) {
            ViewPanel.changeFocus(this);
        }
        try {
            this.viewPanel.showStatus("Right click for menu");
        } catch (NullPointerException e) {
        }
    }

    public void mouseExited(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        try {
            this.viewPanel.showStatus("");
        } catch (NullPointerException e) {
        }
    }

    public void mouseClicked(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        ViewPanel.changeFocus(this);
        int mod = ev.getModifiers();
        int clicks = ev.getClickCount();
        // only plain left clicks are handled
        if ((mod & ~MouseEvent.BUTTON1_MASK) == 0) {
            // A double click is passed to the panel; a single click toggles selection, so clicking
            // the selected cell sets the index to -1.
            if (clicks == 2) {
                this.viewPanel.doubleClick(this.cellIndex);
            } else if (clicks == 1) {
                // The check and the set happen under the panel's lock, so the toggle uses a
                // selection that cannot change between them.
                synchronized (this.viewPanel.getMolPanelLock()) {
                    int i = this.cellIndex;
                    if (this.viewPanel.getSelectedCellIndex() == i) {
                        i = -1;
                    }
                    this.viewPanel.setSelectedCellIndex(i);
                }
            }
        }
    }

    public void mouseReleased(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        // The popup trigger is checked on release as well as on press, because AWT platforms
        // differ in which event reports it.
        if ((ev.isPopupTrigger()) && (this.viewPanel.arePopupMenusEnabled())) {
            this.viewPanel.setSelectedCellIndex(this.cellIndex);
            showPopup(ev);
        }
        // Repaints only when the cell is not animated.
        if (!(this.viewPanel.isAnimated(this.cellIndex)))
            repaint();
    }

    public synchronized void mousePressed(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        // initDrag starts each drag gesture on every press that reaches it; the panel's clean
        // dimension is updated first.
        this.viewPanel.updateCleanDim(this);
        initDrag(ev);

        boolean isPopupTrigger = ((ev.isPopupTrigger()) && (this.viewPanel
                .arePopupMenusEnabled()));
        // A press while a popup is showing only closes it and opens no new one.
        if (popupVisible()) {
            this.currentPopup.setVisible(false);
            this.currentPopup = null;
        } else if (isPopupTrigger) {
            this.viewPanel.setSelectedCellIndex(this.cellIndex);
            showPopup(ev);
        }

        // Popup presses don't replace the saved transform, so "getSavedTransform" still returns
        // the orientation from the last ordinary press.
        if (!(isPopupTrigger))
            this.savedTransform = this.painter.getRTransform();
    }

    private boolean popupVisible() {
        return ((this.currentPopup != null) && (this.currentPopup.isVisible()));
    }

    /**
     * Builds a new menu on each call in a fixed order: transform, animation, view, edit, save-as,
     * print, window and pages, then help. Save-as appears only for documents without a movie; the
     * window item and pages menu appear only outside the zoom window; the animation items are
     * refreshed for this cell before the menu is shown.
     */
    private void showPopup(MouseEvent ev) {
        JPopupMenu popup = new JPopupMenu();
        JMenu menu;
        popup.add(menu = this.viewPanel.createTransformMenu(true));
        this.viewPanel.addTransformViewMenuItems(menu, true, null);
        this.viewPanel.addAnimationMenu(popup, true, this.cellIndex, null);
        popup.addSeparator();
        this.viewPanel.addViewSubmenus(popup, true);
        popup.addSeparator();
        popup.add(menu = BasicActions.createEditMenu(false));
        this.viewPanel.makeEditMenu(menu, true, null);
        if ((this.document != null)
                && (this.document.getMoleculeMovie() == null)) {
            this.viewPanel.makeSaveAsMenu(popup, true, null);
        }
        this.viewPanel.addPrintMenu(popup, true, null);
        if (!(this.inZoomWindow)) {
            popup.addSeparator();
            this.windowAction.addTo(popup, 44);
            this.windowAction.setEnabled(this.viewPanel.isDetachable());
            //multipage support
            if (isMultipageEnabled()) {
                viewPanel.addPagesMenu(popup, true);
            }
            popup.addSeparator();
        }
        this.viewPanel.addHelpMenu(popup, true, null);
        MolPanel.setPopupHeavyWeight(popup);
        //start: animation control
        this.viewPanel.setAnimMenuItems(this.viewPanel
                .isAnimated(this.cellIndex), this.viewPanel
                .getAnimLength(this.cellIndex));
        //end: animation control
        popup.show(ev.getComponent(), ev.getX(), ev.getY());
        this.currentPopup = popup;
    }

    /**
     * Both helpers build an identity transform with one change and apply it through transform, so
     * the step is relative to the current view.
     */
    private void scale(double mag) {
        CTransform3D U = new CTransform3D();
        U.setIdentity();
        U.setScale(mag);
        transform(U);
    }

    private void scroll(double dx, double dy) {
        CTransform3D U = new CTransform3D();
        U.setIdentity();
        U.setTranslation(dx, dy, 0.0D);
        transform(U);
    }

    /**
     * Centres the selected page. Pixel offsets are divided by the painter's scale over 1.54 to get
     * transform units, and the y difference is reversed because screen y grows downward. For
     * example, on an 800 px canvas with a 600 px page at x 50 and scale 1.54, dx is (100 - 50) / 1
     * = 50.
     */
    public void centralize(PageSettings ps) {
        Dimension canvasSize = getSize();
        //get upperleft corner of the selected page;
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        //get selected page and inner bounds sizes;
        Dimension d = painter.getMultipageCellBounds(ps);

        double mag = painter.getScale() / 1.54;
        double dx = ((canvasSize.width - d.width) / 2 - upperLeft.x) / mag;
        double dy = (upperLeft.y - (canvasSize.height - d.height) / 2) / mag;
        this.scroll(dx, dy);
    }

    /**
     * Scales to the page width, moves the page's left edge to x 2, and scrolls by the change in
     * the page's top y so the vertical position stays as it was.
     */
    public void fitPageWidth() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
        double m = painter.getWidthFitScale(getSize(), document);
        scale(m);
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = painter.getScale() / 1.54;
        scroll((2 - upperLeft.x) / mag, (upperLeft.y - oldUpperLeft.y) / mag);
    }

    /**
     * Outside the zoom window, 1.5 times the base font size is taken off the height for the info
     * line that paintGraphics draws there; the page's top goes to y 2 and its x position stays as
     * it was.
     */
    public void fitPageHeight() {
        if (!isMultipageEnabled()) {
            return;
        }
        Dimension canvasSize = getSize();
        if (!inZoomWindow) {
            canvasSize.height = (int) (canvasSize.height - painter.getCommon()
                    .getBaseFont().getSize() * 1.5);
        }
        PageSettings ps = document.getPageSettings();
        DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
        double m = painter.getHeightFitScale(canvasSize, document);
        scale(m);
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = painter.getScale() / 1.54;
        scroll((oldUpperLeft.x - upperLeft.x) / mag, (upperLeft.y - 2) / mag);
    }

    /**
     * Uses the smaller of the height-fit and width-fit scales so the whole page fits on screen.
     */
    public void fitPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        Dimension canvasSize = getSize();
        if (!inZoomWindow) {
            canvasSize.height = (int) (canvasSize.height - painter.getCommon()
                    .getBaseFont().getSize() * 1.5);
        }
        PageSettings ps = document.getPageSettings();
        // set scale
        double m1 = painter.getHeightFitScale(canvasSize, document);
        double m2 = painter.getWidthFitScale(canvasSize, document);
        double m = Math.min(m1, m2);
        scale(m);
        // set position
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = painter.getScale() / 1.54;
        Dimension pageSize = painter.getMultipageCellBounds(ps);
        // When height limits the fit (for example m1 0.8 and m2 1.2), the page is centred
        // horizontally with its top at y 2; otherwise its left edge goes to x 2 and it is centred
        // vertically.
        if (m == m1) {
            scroll(((canvasSize.width - pageSize.width) / 2 - upperLeft.x)
                    / mag, (upperLeft.y - 2) / mag);
        } else {
            scroll((2 - upperLeft.x) / mag,
                    (upperLeft.y - (canvasSize.height - pageSize.height) / 2)
                            / mag);
        }
    }

    public void mouseMoved(MouseEvent ev) {
    }

    public void mouseDragged(MouseEvent ev) {
        if (!(isEnabled())) {
            return;
        }
        if (!this.viewPanel.isDraggable()) {
            return;
        }
        // Read before taking this object's lock, so the panel is not called while this canvas
        // holds its monitor.
        boolean animated = this.viewPanel.isAnimated(this.cellIndex);
        int mod = ev.getModifiers();
        double[] spin = null;
        synchronized (this) {
            MDocument doc = this.document;
            if ((doc != null) && (!(doc.isEmpty())) && (!(popupVisible()))) {
                // Drags draw at quality 0; isLowQuality makes the next paintGraphics set quality 1
                // again.
                if (this.painter.getCommon().getDispQuality() == 1) {
                    this.isLowQuality = true;
                    this.painter.getCommon().setDispQuality(0);
                }
                getSize();
                double mag = this.painter.getScale();
                int nav = getNavMode();
                DPoint3 roto = calcTransformCenter(nav);

                int x = ev.getX();
                int y = ev.getY();

                CTransform3D U = new CTransform3D();
                U.setIdentity();
                // In AWT's legacy modifier masks, 2 is CTRL and 1 is SHIFT. Ctrl or navigation
                // mode 0 translates by the pixel change divided by the scale; for example, 20 px
                // to the right at scale 10 moves by 2. dy is previous minus current, so y grows
                // upward in the transform.
                if (((mod & 0x2) != 0) || (nav == 0))
                // move
                {
                    double dx = (x - draggedPointerX) / mag;
                    double dy = (draggedPointerY - y) / mag;
                    U.setTranslation(dx, dy, 0.0D);
                } else if (((mod & 0x1) != 0) || (nav == 32))
                // zoom/rotate
                {
                    zoomRotate(ev, U, true);
                    U.setRotationCenter(roto);
                } else {
                    // Navigation modes 8, 16 and 24 choose the helper; any other value leaves U as
                    // the identity, so the drag changes nothing.
                    int nav1 = nav;
                    if (nav1 == 8) {
                        zoomRotate(ev, U, false);
                        U.setRotationCenter(roto);
                    } else if (nav1 == 16) {
                        rotZ(ev, U);
                        U.setRotationCenter(roto);
                    } else if (nav1 == 24) {
                        {
                            rot3D(ev, U);
                            U.setRotationCenter(roto);

                            // With drag-to-spin on an animated cell, the rotation is turned into a
                            // spin instead of being applied: speed = 500 * dragPhi / dt, with dt
                            // at least 1, so dragPhi 0.1 over 50 gives 1.0.
                            if ((animated)
                                    && (this.viewPanel.getDragToSpin())) {
                                long dt = Math.max(getDragTime(ev), 1L);
                                spin = new double[4];
                                spin[0] = (500.0D * this.dragPhi / dt);
                                spin[1] = this.dragPhiX;
                                spin[2] = this.dragPhiY;
                                spin[3] = 0.0D;
                            }
                        }
                    }
                }
                // Only applied drags update preTransform0, so rewind goes back to the orientation
                // the user dragged to last.
                if (spin == null) {
                    transform(U);
                    if (this.preTransform0 == null) {
                        this.preTransform0 = new CTransform3D();
                    }
                    this.painter.getRTransform(this.preTransform0);
                }
            }
        }

        // The spin goes to the panel after this object's lock is released.
        if (spin != null) {
            this.viewPanel.setSpin(this.cellIndex, spin);
        }
        // start: multipage support
        if ((document != null)
                && (document.getPageSettings().isMultiPageEnabled())) {
            painter.updateMultipage(document.getPageSettings(), getSize());
            if (viewFrame != null) {
                viewFrame.updateStatusBarSettings();
            }
        }
        // end: multipage support
        repaint();
        // Stored last, so the next drag event measures its change from this point.
        this.draggedPointerX = ev.getX();
        this.draggedPointerY = ev.getY();
    }

    public DPoint3 calcTransformCenter() {
        DPoint3 roto = new DPoint3();
        this.viewPanel.calcTransformedCenter(this.cellIndex, roto);
        return roto;
    }

    protected DPoint3 getCenter() {
        return this.moleculeCenter;
    }

    public void setCenter(DPoint3 o) {
        this.moleculeCenter = o;
    }

    /**
     * Leaves roto as it was when no centre has been set; otherwise it copies the centre and maps
     * it through the painter's current rotation transform.
     */
    public synchronized void calcTransformedCenter(DPoint3 roto) {
        DPoint3 p = this.moleculeCenter;
        if (p != null) {
            roto.x = p.x;
            roto.y = p.y;
            roto.z = p.z;

            CTransform3D t = this.painter.getRTransform();
            t.transform(roto);
        }
    }

    public synchronized void transform(CTransform3D u) {
        this.painter.transform(u, false);
    }

    public void actionPerformed(ActionEvent ev) {
        ev.getSource();
        String cmd = ev.getActionCommand();
        
        if ((cmd != null) && (cmd.equals("window"))) {
            // The hourglass is ended in finally, so it goes away even when opening the window
            // throws.
            this.viewPanel.beginHourglass();
            try {
                this.viewPanel.setWinmode(1, this.cellIndex);
            } finally {
                this.viewPanel.endHourglass();
            }
        }
    }

    /**
     * Clears the cached size so the zoom window is sized again at the new scale.
     */
    public synchronized void setReqScale(double m) {
        this.winScale = m;
        this.preferredSize1 = null;
    }

    public Dimension getReqSize() {
        return this.rsize;
    }

    /**
     * With auto tab scale on, only the size is stored; otherwise the painter is fitted to the new
     * size at once.
     */
    public synchronized void setReqSize(Dimension d) {
        boolean autoTabScale = (this.viewPanel != null)
                && (this.viewPanel.getAutoTabScale());
        this.rsize = d;
        if ((this.painter != null) && (!(autoTabScale))) {
            this.painter.setBoundsFor(this.document);
            this.painter.setScreen(d);
            this.painter.setScale(this.painter.maxScale(d));
        }
        this.preferredSize1 = null;
    }

    /**
     * Sets winScale so the page would fit 196 px on its longer side; for example, a 392x196 page
     * gives min(0.5, 1) = 0.5 times the current scale. The size returned is always MIN_WIDTH by
     * MIN_HEIGHT, and the page is fitted into the canvas.
     */
    private Dimension calcMultipagePreferredSize(MDocument doc) {
        Dimension d = new Dimension();
        Dimension pageSize = painter.getMultipageCellBounds(doc
                .getPageSettings());
        double m1 = 196.0 / pageSize.width;
        double m2 = 196.0 / pageSize.height;
        winScale = Math.min(m1, m2) * painter.getScale();
        // scale page size with winScale
        pageSize.width *= winScale;
        pageSize.height *= winScale;
        d.width = MIN_WIDTH;
        d.height = MIN_HEIGHT;
        fitPage();
        return d;
    }

    public Dimension getPreferredSize() {
        double tabScale = (this.viewPanel != null) ? this.viewPanel
                .getTabScale(true) : -1.0D;
        boolean autoTabScale = (this.viewPanel != null)
                && (this.viewPanel.getAutoTabScale());
        boolean onlyOne = (this.viewPanel != null)
                && (this.viewPanel.getCellCount() == 1);

        // The fixed-size path applies in the zoom window, or with a positive tab scale, auto scale
        // off and exactly one cell; its result is cached in preferredSize1.
        if ((this.inZoomWindow) || ((tabScale > 0.0D) && (!(autoTabScale)) && (onlyOne))) {
            double x = this.inZoomWindow ? this.winScale : tabScale;
            Dimension d = this.preferredSize1;
            if (d == null) {
                MDocument doc = this.document;
                if (doc == null) {
                    d = this.rsize;
                } else {
                    // Sets the painter's scale as a side effect, so later paints start from this
                    // scale.
                    this.painter.setScale(x);
                    this.painter.setBoundsFor(doc);
                    Rectangle r = this.painter.getBounds();

                    // Only in the zoom window is each side raised to at least 200 px.
                    d = new Dimension(((!(this.inZoomWindow)) || (r.width >= MIN_WIDTH)) ? r.width
                            : MIN_WIDTH, ((!(this.inZoomWindow))
                            || (r.height >= MIN_HEIGHT)) ? r.height : MIN_HEIGHT);
                    // Only in the zoom window, a side over 600 px shrinks winScale by the smaller
                    // ratio and gives 600x600; for example, bounds of 1200x300 give mw 0.5 and mh
                    // 2, so winScale is half the scale.
                    if ((this.inZoomWindow)
                            && ((r.width > MAX_WIDTH) || (r.height > MAX_HEIGHT))) {
                        double mw = (double) MAX_WIDTH / r.width;
                        double mh = (double) MAX_HEIGHT / r.height;
                        double m = (mh < mw) ? mh : mw;
                        this.winScale = (this.painter.getScale() * m);
                        d.width = MAX_WIDTH;
                        d.height = MAX_HEIGHT;
                    }
                }
                if (doc != null && doc.getPageSettings().isMultiPageEnabled()) {
                    d = calcMultipagePreferredSize(doc);
                }
                this.preferredSize1 = d;
            }

            return d;
        }

        // The default path requires an earlier setReqSize, and a multipage document replaces the
        // requested size with the multipage size.
        if (this.rsize == null) {
            throw new RuntimeException(
                    "ViewCanvas.getPreferredSize() returns null because setReqSize had not been called");
        }
        if (this.document == null) {
            return this.rsize;
        }
        if (this.document.getPageSettings().isMultiPageEnabled()) {
            Dimension d = calcMultipagePreferredSize(this.document);
            this.preferredSize1 = d;
            this.rsize = d;
        }
        return this.rsize;
    }

    /**
     * Returns the preferred size, so the same requirement on setReqSize applies here.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Failures are reported to the error display and not thrown: SecurityException as a firewall
     * error, and any other Throwable, errors included, under the module name built from dim.
     */
    void clean(int dim) {
        try {
            this.viewPanel.clean0(this.cellIndex, dim, true);
            repaint();
        } catch (SecurityException sex) {
            this.viewPanel.getErrorDisplay().firewallError(sex, null);
        } catch (Throwable ex) {
            this.viewPanel.getErrorDisplay()
                    .error("Error in module Clean" + dim + "D", ex);
        }
    }

    public int getCellIndex() {
        return this.cellIndex;
    }

    public int getAnimLength() {
        MDocument doc = this.document;
        MMoleculeMovie mmm = (doc != null) ? doc.getMoleculeMovie() : null;
        // A document without a movie counts as one frame.
        return (mmm != null) ? mmm.getMoleculeCount() : 1;
    }

    /**
     * Expects a document to be set; it goes back to frame 0 and to the orientation recorded for
     * frame 0.
     */
    public void rewind() {
        synchronized (this) {
            MMoleculeMovie mmm = this.document.getMoleculeMovie();
            if (mmm != null) {
                mmm.setCurrentFrameIndex(0);
            }
            if (this.preTransform0 != null) {
                this.painter.setRTransform(this.preTransform0);
            }
        }
        repaint();
    }

    public void setAnimIndex(int frameIndex) {
        synchronized (this) {
            MMoleculeMovie mmm = this.document.getMoleculeMovie();
            if (mmm != null) {
                mmm.setCurrentFrameIndex(frameIndex);
            }
            // Reaching frame 0 records the current orientation as the one rewind goes back to.
            if (frameIndex == 0) {
                if (this.preTransform0 == null) {
                    this.preTransform0 = new CTransform3D();
                }
                this.painter.getRTransform(this.preTransform0);
            }
        }
        repaint();
    }

    public int getAnimIndex() {
        MDocument doc = this.document;
        if (doc == null) {
            return 0;
        }
        MMoleculeMovie mmm = doc.getMoleculeMovie();
        return (mmm != null) ? mmm.getCurrentFrameIndex() : 0;
    }

    /**
     * Handles string commands; unknown commands and unmet conditions return null. "setTransform"
     * needs a CTransform3D argument.
     */
    public Object callback(String method, Object arg) {
        Object retval = null;
        if (method.equals("setTransform")) {
            this.painter.setRTransform((CTransform3D) arg);
            repaint();
        } else if (method.equals("canbeDnDdrag")) {
            // Drag-and-drop is allowed only when bits 3 to 5 of the display options are all zero,
            // a document is present and no popup is showing.
            int navopts = (this.viewPanel.getDispopts() & 0x38) >> 3;
            MDocument doc = this.document;
            if ((doc != null) && (!(popupVisible())) && (navopts == 0)) {
                return new Boolean(true);
            }
        } else if (method.equals("startrot")) {
            // The start and stop commands mark the cell animated if needed and are passed on to
            // the cell's frame when it handles callbacks.
            ViewHandler vh = this.viewPanel.getViewHandler();
            CallbackIface c = (CallbackIface) vh.getFrame(this.cellIndex);
            this.viewPanel.setAnimatedIfNeeded(this.cellIndex);
            if (c != null) {
                c.callback(method, arg);
            }
        } else if (method.equals("stoprot")) {
            ViewHandler vh = this.viewPanel.getViewHandler();
            CallbackIface c = (CallbackIface) vh.getFrame(this.cellIndex);
            this.viewPanel.setAnimatedIfNeeded(this.cellIndex);
            if (c != null) {
                c.callback(method, arg);
            }
        } else if (method.equals("getSavedTransform")) {
            return this.savedTransform;
        } else if (method.equals("getIndex")) {
            return new Integer(this.cellIndex);
        } else if (method.equals("debug")) {
            int d = this.viewPanel.getDebug();
            DnD dnd = this.viewDnD;
            if (dnd != null) {
                dnd.setDebug(d);
            }
        }
        return retval;
    }

    /**
     * Exports one frame for a still cell; an animated cell exports its movie frames, or the spin
     * animation length when the document has one frame. The image targets come from the save tool,
     * and each frame is painted with saveImage set.
     */
    void saveImage() {
        try {
            Dimension d = getSize();
            int n = getAnimLength();

            if (this.viewPanel.isAnimated(this.cellIndex)) {
                if (n == 1) {
                    n = this.viewPanel.getSpinAnimLength(this.cellIndex);
                }
            } else {
                n = 1;
            }
            SaveImageTool sit = this.viewPanel.getSaveImageTool();
            Object[] imgs = sit.createInitialImages(d, this.viewPanel
                    .getMolbg(), this.painter.getScale(), n);

            if (imgs != null) {
                double relmag = sit.getMagnification();
                MarvinModule r = this.viewPanel
                        .getAnimatorForSaving(this.cellIndex);
                Color bgcolor = sit.getBackground();

                // The frame-0 orientation is restored first, so the exported frames start from the
                // same view as a rewind.
                synchronized (this) {
                    if (this.preTransform0 != null) {
                        this.painter.setRTransform(this.preTransform0);
                    }
                    for (int i = 0; i < n; ++i) {
                        Graphics2D g;
                        Color clearbg;
                        // Three target kinds are handled: a plain Graphics2D, painted without a
                        // clear colour; ExportGraphics, drawn through the export module; and an
                        // Image, drawn through its own graphics. The last two are painted with the
                        // tool's background.
                        if (imgs[0] instanceof Graphics2D) {
                            g = (Graphics2D) imgs[i];
                            clearbg = null;
                        } else {
                            if ((imgs[0] instanceof ExportGraphics)) {
                                Object mm = sit.getExportModule();
                                g = ((ExportGraphics) imgs[i])
                                        .getGraphics2D((CallbackIface) mm);
                                clearbg = bgcolor;
                            } else {
                                g = (Graphics2D) ((Image) imgs[i]).getGraphics();
                                clearbg = bgcolor;
                            }
                        }
                        // With a single image the current frame is painted; otherwise the loop
                        // index picks the frame, and the animator, when present, is advanced
                        // before each paint.
                        int j = (n == 1) ? getAnimIndex() : i;
                        if (r != null) {
                            r.modfunc("next");
                        }
                        // The painter's transparency is set from the tool only for this paint and
                        // then restored.
                        boolean oldTransparency = getPainter().isTransparent();
                        getPainter().setTransparent(sit.isTransparent());
                        paintGraphics(g, d, true, relmag, clearbg, j);
                        getPainter().setTransparent(oldTransparency);
                    }
                }
                sit.exportImage(imgs);
            }
        } catch (OutOfMemoryError er) {
            this.viewPanel.getErrorDisplay().error(
                    "Image size error.\nReduce the scale parameter's value.",
                    er);
        }
    }

    /**
     * Created on first use only when a panel is present and the java.version property does not
     * start with "1.1"; otherwise it stays null.
     */
    public synchronized DnD getDnD() {
        if ((this.viewDnD == null) && (this.viewPanel != null)) {
            String jver = System.getProperty("java.version");
            if (!(jver.startsWith("1.1"))) {
                this.viewDnD = new DnD("view.swing.ViewDnD", this,
                        this.viewPanel, this.viewPanel, 3, "ACTION_COPY",
                        this.viewPanel.getDebug());
            }
        }
        return this.viewDnD;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        ev.getNewValue();
        // A change of navigation mode updates the cursor; a change of tab scale drops the cached
        // size.
        if (name.equals("navmode")) {
            Cursor cc = this.viewPanel.getCurrentCursor();
            setCursor(cc);
        } else if (name.equals("tabScale")) {
            this.preferredSize1 = null;
        }
    }

    /**
     * Forgets both transforms, so the next document setup or drag records a new frame-0
     * orientation.
     */
    public void initCellRendering() {
        this.preTransform0 = null;
        this.savedTransform = null;
    }

    /**
     * Called by the constructors and after serialization to register with the panel again and
     * create the drag-and-drop helper again.
     */
    public void initTransient() {
        if (this.viewPanel != null) {
            this.viewPanel.addPropertyChangeListener(this);
        }
        this.viewDnD = null;
        if (this.viewPanel != null)
            getDnD();
    }

    /**
     * Undoes the property and action registrations; the mouse listeners are left as they are.
     */
    protected void removeFromListeners() {
        this.viewPanel.removePropertyChangeListener(this);
        this.windowAction.removeActionListener(this);
    }

    public void removePopupMenu() {
        this.currentPopup = null;
    }

    /**
     * Detaches from the panel and drops the drag-and-drop helper before the default write, then
     * sets both up again so the canvas keeps working afterwards.
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws ClassNotFoundException, IOException {
        if (this.viewPanel != null) {
            this.viewPanel.removePropertyChangeListener(this);
        }
        this.viewDnD = null;
        out.defaultWriteObject();
        initTransient();
    }

    public void setViewFrame(MViewFrame frame) {
        this.viewFrame = frame;
    }

    /**
     * Resets the painter, then either fits the page in multipage mode or sets the painter's bounds
     * for the document, and clears the cached size.
     */
    public void resetView() {
        painter.resetMolPainter();
        preferredSize1 = null;
        if (isMultipageEnabled()) {
            fitPage();
        } else {
            painter.setBoundsFor(document);
        }
        repaint();
    }

    /**
     * False without a document, so the multipage methods do nothing then.
     */
    public boolean isMultipageEnabled() {
        if (this.document == null)
            return false;
        return this.document.getPageSettings().isMultiPageEnabled();
    }

    public void previousPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        // Clamps at page 0; each page method then centres the selected page and repaints.
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        centralize(ps);
        repaint();
    }

    public void nextPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        int nextPage = ps.getSelectedPage() + 1;
        // The last page index is columns times rows minus one, for example 5 for a 2x3 grid;
        // moving past it stays on it.
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        centralize(ps);
        repaint();
    }

    public void firstPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        ps.setSelectedPage(0);
        centralize(ps);
        repaint();
    }

    public void lastPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        // Uses the same last-page index as nextPage.
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        centralize(ps);
        repaint();
    }
}

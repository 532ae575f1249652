/*
 * A Swing canvas for a molecule sketcher that turns mouse events into commands on a MolEditor,
 * which owns the molecule and its painter, and draws the editor's picture plus an overlay of typed
 * key input and its completions. Most actions follow one pattern: call medit.edit, abEdit or
 * command, then repaint and have the owning SketchPanel refresh its scrollbars, controls or focus.
 * A static list shared by every canvas holds recently drawn pieces and is refreshed after edits
 * that report a new piece. Scale changes arrive as property-change events from the panel. Image
 * export and painter swaps run under the panel's lock, and export moves the editor's corner to the
 * origin and restores it afterwards.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseException;
import beldetia.license.NameLicenser;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Registers itself for its own mouse and motion events and for the panel's property changes;
 * string-named requests reach it through callback().
 */
public final class SketchCanvas extends MolCanvas implements MouseListener, 
    MouseMotionListener, PropertyChangeListener,
    ActionListener, StereoConstants, CallbackIface {
    
    private static final long serialVersionUID = -6133440285863686988L;
    /**
     * Upper bound on drawn completion lines: with more candidates, 15 completions are drawn plus a
     * "..." line, 16 lines in all.
     */
    private static final int MAX_COMPLETIONS = 16;
    public static final int DRAW_SINGLEBOND = 1;
    public static final int DRAW_DOUBLEBOND = 2;
    
    /**
     * Static, so one list serves every canvas; the newest entry is at index 0, and updateRecent
     * locks on the list itself while changing it.
     */
    private static List<Molecule> recentPieces = new ArrayList<Molecule>();
    
    MolEditor medit;
    
    /**
     * Enforced in updateRecent by dropping entries from the tail.
     */
    int maxRecents = 20;  /// == no recent molecules if less than 1
    private SketchPanel sketchPanel;
    private transient JPopupMenu currentPopup = null;
    /**
     * Set when a press only closed a visible popup, so that the matching release is ignored.
     */
    private boolean popdown = false;
    /**
     * Becomes true once a copy-drag switched the sketch mode; callback reports it for
     * "canbeDnDcopy", and it keeps later drag events on the copy path.
     */
    private boolean ctrlKeyPress = false;
    /**
     * Set after a drag event that did not switch to copy mode, so a copy modifier pressed later in
     * the same gesture is ignored; cleared on each press.
     */
    private boolean notCopy = false;
    
    private Dimension prefsize = new Dimension(430, 350);
    /**
     * Size of the keyin overlay drawn by the last paint, grown by displayKeyin; repaintKeyinString
     * repaints at least this much so shorter new text still erases the old.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);
    private Object[] nextTimerAction = null;
    
    /** Creates new SketchCanvas. */
    SketchCanvas(SketchPanel mpan) {
        sketchPanel = mpan;
        // The painter shares the panel's common settings and starts at the panel's current scale;
        // the editor is given this canvas as well.
        MolPainter painter = new MolPainter(mpan.painterCommon, 0, 0, 0, 0);
        painter.setScale(mpan.getScale());
	medit = new MolEditor(painter, this);
        // Registering with the panel is what lets "scale" changes reach propertyChange.
        mpan.addPropertyChangeListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Builds the label used to spot duplicates in the recent list: a non-empty name, else the
     * symbol of a single-atom piece, else a generated name, else the formula. Two pieces with the
     * same label count as the same entry.
     */
    private static String labelRecent(Molecule m) {
        String nm = m.getName();
        if (nm != null && !nm.equals("")) 
            return nm;
        if (m.isAtom()) {
            MolAtom a = m.getAtom(0);
            return a.getAtomSymbol(1, -1, null, null);
        }
		// Any exception thrown while generating a name, licensing ones included, is swallowed and
		// the formula is used.
		try {
			return NameLicenser.getName(m, "name", "SingleModeLicenseEnvironment");
		} catch (Exception e) {
		}
		return m.getFormula();
    }

    /**
     * returns an array of recent molecules. Note: this list is a static 
     * object, shared by all SketchCanvas objects.
     */
    public synchronized Molecule[] getRecentMolecules() {
        // Returns a new array, so callers cannot change the shared list through it.
        return recentPieces.toArray(new Molecule[recentPieces.size()]);
    }
        
    private static void removeRecent(int i) {
        recentPieces.remove(i);
    }
        
    void stop() {
        synchronized(recentPieces) {
            // Clearing the reference makes popupVisible report false from now on.
            currentPopup = null;
        }
    }

    /** this (re)starts editing a new molecule */
    void setMol(Molecule m) {
        // The editor takes the molecule first; the document's stored view transform is then copied
        // into the painter.
        medit.edit(MolEditor.SETMOL, m);
        MDocument doc = m.getDocument();
        Object scale = null;
                
        if (doc != null) {
            medit.getPainter().setRTransformFromDocument(doc);
            // The stored "scale" is applied to the panel only if the user setting for saving and
            // loading zoom is on; it is cast to Double, so a value of another type would throw
            // ClassCastException.
            scale = doc.properties().getObject("scale");
        }
        
        if (sketchPanel != null) {
            UserSettings settings = sketchPanel.getUserSettings();
            if (scale != null && settings != null && 
                    settings.getSaveLoadZoomFactorToMRV()) {
                sketchPanel.setScale(((Double)scale).doubleValue());
            }
            sketchPanel.setScrollbars();
        }
        
        repaint();
    }
    
    public MolEditor getEditor() {
        return medit;
    }
    
    double getAtomSize() {
        return medit.getAtomSize();
    }
    
    /**
     * Swaps in a new painter built from the shared settings with the new bond spacing w, carrying
     * over background and scale and taking atom size l, then records both sizes in the editor. The
     * whole swap runs under the panel's lock, the same one image export takes.
     */
    void setAtomAndBondSizes(double l, double w) {
        synchronized(sketchPanel.getMolPanelLock()) {
            MolPainterCommon c = sketchPanel.painterCommon;
            c.setBondSpacing(w);
            
            MolPainter painter = new MolPainter(c, 0, 0, 0, 0);
            painter.setBackground(sketchPanel.getBackground());
            painter.setScale(sketchPanel.getScale());
            painter.setAtomSize(l);
            
            medit.setPainter(painter);
            
            medit.edit(MolEditor.SETATOMSIZE, l);
            medit.edit(MolEditor.SETBONDSPACING, w);

            repaint();
        }
    }

    Molecule getMol() {
        return medit.getMol();
    }
    
    @Override
    public MolPainter getPainter() {
	return medit.getPainter();
    }

    void selectAll() {
        medit.edit(MolEditor.SELECTALL);
        repaint();
    }
    
    void mapAtoms() {
        medit.edit(MolEditor.MAPATOMS);
        repaint();
    }
 
    /**
     * Runs the given editor command first, then the plain MAPATOMS command and a repaint.
     */
    void mapAtoms(int method) {
        medit.edit(method);
	mapAtoms();
    }
    
    void unmapAtoms() {
        medit.edit(MolEditor.UNMAPATOMS);
        repaint();
    }
    
    void setCorner(int x, int y) {
        medit.setCorner(new Point(x, y));
        repaint();
    }
    
    Point getCorner() {
        return medit.getCorner();
    }
    
    void reset() {
        // Resetting the editor also drops any typed key input; the scrollbars are recomputed after
        // the repaint request.
        medit.edit(MolEditor.RESET);
        sketchPanel.clearKeyin();
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars();
        }
    }
    
    void delSel() {
        // Does nothing without a selection; the reset afterwards also clears typed keys.
        if (medit.hasSelection()) {
            medit.edit(MolEditor.DELSEL);
            reset();
	    sketchPanel.updateControls();
        }
    }
    
    /**
     * Pushes a clone of the editor's current piece to the front of the shared list, removes later
     * entries with the same label and trims the list to maxRecents. Empty pieces and bare bonds
     * are not recorded. Locks are taken panel first, then list. Example with maxRecents 2: list
     * [benzene, methane] plus a new benzene gives [benzene, benzene, methane], and the scan
     * removes index 1, leaving [benzene, methane].
     */
    private void updateRecent() {
        synchronized(sketchPanel.getMolPanelLock()) {
            Molecule piece = medit.getPiece();
            if (piece == null || piece.isEmpty() || piece.isBond()) {
                return;
            }
            synchronized(recentPieces) {
                if (maxRecents <= 0) {
                    return;
                }
                String name = labelRecent(piece);
                
                int nrecents = recentPieces.size();
                // The clone keeps later edits of the piece from changing the stored entry.
                recentPieces.add(0, piece.cloneMolecule()); //to 1st place
                nrecents++;
                // j walks the entries after the new head and advances only when nothing was
                // removed, because a removal shifts the next entry into slot j; the loop runs once
                // per entry that was in the list before the insert.
                int j = 1;
                for (int i = 1; i < nrecents; i++) {
                    Molecule m = recentPieces.get(j);
                    String s = labelRecent(m);
                    if (s.equals(name)) {
                        removeRecent(j); nrecents--;
                    } else {
                        j++;
                    }
                }
                // Drops from the tail, the oldest entries: with maxRecents 20 and 21 entries,
                // index 20 is removed.
                while (nrecents > maxRecents) {
                    nrecents--;
                    removeRecent(nrecents);
                }
            }
        }
    }

    // query the state of undo/redo
    boolean isUndoEnabled() {
        return medit.isUndoEnabled();
    }
    
    boolean isRedoEnabled() {
        return medit.isRedoEnabled();
    }
    
    
    // do undo or redo
    public void undo() {
        // After a successful undo the scrollbars follow the corner the editor restored and reset
        // clears transient state; the controls are refreshed even when there was nothing to undo.
        if (medit.undo()) {
            Point corner = medit.getCorner();
            sketchPanel.setScrollbars(corner.x, corner.y, false);
            reset();
        }
        sketchPanel.updateControls();
    }
    
    void redo() {
        if (medit.redo()) {
            Point corner = medit.getCorner();
            sketchPanel.setScrollbars(corner.x, corner.y, false);
            reset();
        }
        sketchPanel.updateControls();
    }
    
    Molecule getPiece() {
	return medit.getPiece();
    }

    /**
     * Switches the drawing mode, applied to the selection as well when changeSel is true. If the
     * editor's mode object is no longer the same reference, its transient state is reset with
     * RESET0. When the edit reports a change, selection listeners are told and the piece is
     * offered to the recent list. The panel's controls and scrollbars are refreshed and a
     * SketchChangeEvent is fired in every case.
     */
    void setSketchMode(SketchMode so, boolean changeSel) {
        SketchMode comp = medit.getSketchMode();
        boolean changed = medit.edit(changeSel ? MolEditor.SELSETSKETCHOBJ : MolEditor.SETSKETCHOBJ, so);
        sketchPanel.backToSketching(false);
        if (medit.getSketchMode()!=comp) {
            medit.edit(MolEditor.RESET0);
        }
        repaint();
        if (changed) {
            medit.invokeSelectionChangedEvent();
            sketchPanel.updateControls();

            updateRecent();
        }
        if (sketchPanel != null) {
            sketchPanel.updateControls();
            sketchPanel.setScrollbars();
	    sketchPanel.fireChangeEvent(new SketchChangeEvent(
		    sketchPanel, 5));
	}
    }
    
    @Override
    public void paint (Graphics g) {
        // Both paint entry points draw the on-screen picture at relative scale 1 without an export
        // background.
        paintGraphics((Graphics2D)g, getSize(), false, 1, null);
    }
    
    @Override
    public void update (Graphics g) {
        paintGraphics((Graphics2D)g, getSize(), false, 1, null);
    }

    /**
     * Draws the molecule through the editor, then the keyin overlay, then a translucent veil when
     * the canvas is disabled. saveImage and relScale pass through to the editor; a non-null
     * transBg is the export background and also hands this canvas to the editor as callback.
     * Security and licensing errors from painting go to the panel's error display, and the overlay
     * is still drawn.
     */
    public void  paintGraphics (Graphics2D g, Dimension d, boolean saveImage, double relScale, Color transBg) {
        boolean v = popupVisible();
        MolPainter painter = medit.getPainter();
        try {
	    medit.paint(g, d, painter.getCommon().getDispopts(), v, saveImage, relScale, transBg, transBg != null ? this : null);
        } catch (SecurityException sex) {
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        } catch (LicenseException lex) {
            sketchPanel.getErrorDisplay().error(lex.getMessage(), lex);
        }

        String keys = sketchPanel.getKeyinString();
        if (keys != null && keys.length() != 0) { 
            //also write possible keyin variations
            Font f = getFont();
            FontMetrics fm = getFontMetrics(f); 
            g.setFont(getFont());

            String completions[] = sketchPanel.getKeyinPossibleCompletions();
            int n = completions.length;
            if (n != 0) {
                // The shown text takes the first completion's own characters for the typed length:
                // typed "cl" with first completion "Cl" is shown as "Cl".
                keys = completions[0].substring(0, keys.length());
            } 
            
            Color fg = painter.getColors().getForeground();
            // Reset on each paint, then regrown by displayKeyin to the lines drawn this time.
            keyboardInputRect.width = 0;
            keyboardInputRect.height = 0;
            
            boolean more = false;
            if (n > MAX_COMPLETIONS) {
                n = MAX_COMPLETIONS-1;
                more = true;
            }
            boolean updaterect = true;
        
            //write possible keyin variation(s)
            if (n > 0) {
                Color bg = painter.getBackground();
                // Each channel is the average of background and foreground: white (255,255,255)
                // with black (0,0,0) gives (127,127,127).
                Color c = new Color((bg.getRed() + fg.getRed()) / 2, //middle of the roads
                                    (bg.getGreen() + fg.getGreen()) / 2, 
                                    (bg.getBlue() + fg.getBlue()) / 2); 
                g.setColor(c);
                
                for (int i=0; i<n; ++i) {
                    String s = completions[i];
                    if (i == 0) {
                        s = keys.concat(s.substring(keys.length()));
                    }
                    displayKeyin(s, i, g, fm, updaterect);
                }
                if (more) {
                    displayKeyin("...", n, g, fm, updaterect);
                }
                updaterect = false;
            }
        
            //write current keyin
            g.setColor(fg);
            displayKeyin(keys, 0, g, fm, updaterect);            
        }
        
        if (!isEnabled()) {
            Color c = painter.getBackground();
            // Alpha 180 of 255 covers the picture with mostly opaque background to show the
            // disabled state.
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            g.setColor(c);
            g.fillRect(0, 0, d.width, d.height);
        }
    }
    
    /**
     * Renders the whole molecule at an absolute scale into an image sized to its bounding
     * rectangle. relscale is the target over the painter's current scale: target 40 with painter
     * 20 gives 2, so a 100x50 rectangle yields a 200x100 image. The corner is set to (0,0) so the
     * rectangle ignores scrolling, and it is restored at the end. Returns null if no background
     * image was created.
     */
    public java.awt.Image getImage(double scale) {
        Image img;
        synchronized(sketchPanel.getMolPanelLock()) {
            double relscale = scale / medit.getPainter().getScale();
            Point oldcorner = medit.getCorner();
            medit.setCorner(new Point(0, 0));
            Rectangle rect = medit.calcMolBoundingRectangle();
            double w = (rect.width * relscale);
            double h = (rect.height * relscale);
     
            Dimension imgsize = new Dimension((int)Math.round(w), (int)Math.round(h));
            Color bgcolor = sketchPanel.getMolbg();
            int rgba = bgcolor.getRGB();
            Image[] imgs = 
                SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
                // Shifts the rectangle's scaled top-left corner to the image origin.
                g.translate(
                    (int)Math.round(-relscale * rect.x), 
                    (int)Math.round(-relscale * rect.y));
                paintGraphics(g, imgsize, true, relscale, bgcolor);
            }
            medit.setCorner(oldcorner);
        }
        return img;
    }
 
    
    /** gets appropriate image with given pixel dimensions. */
    public java.awt.Image getImage(Dimension imgsize) {
        Image img;
        synchronized(sketchPanel.getMolPanelLock()) {
            Point oldcorner = medit.getCorner();
            medit.setCorner(new Point(0, 0));
            Rectangle rect = medit.calcMolBoundingRectangle();
            double mx = (double)imgsize.width / rect.width; //not exact
            double my = (double)imgsize.height / rect.height;
            double relscale;
            if (mx<my) {
                relscale = mx;
                int h = (int)Math.round(mx * rect.height);
                rect.y -= (int)Math.round((imgsize.height - h) / (2.0 * relscale));
            } else { 
                relscale = my;
                int w = (int)Math.round(my * rect.width);
                rect.x -= (int)Math.round((imgsize.width - w) / (2.0 * relscale));
            }
            Color bgcolor = sketchPanel.getMolbg();
            int rgba = bgcolor.getRGB();
            Image[] imgs = 
                SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D)img.getGraphics();
                g.translate(
                    (int)Math.round(-relscale * rect.x), 
                    (int)Math.round(-relscale * rect.y));
                paintGraphics(g, imgsize, true, relscale, bgcolor);
            }
            medit.setCorner(oldcorner);
        }        
        return img;
    }
 
    public double[] getBoundRectSize() {
       // The six values are taken as two corners, indices 0 to 2 and 3 to 5; both are turned into
       // screen points and divided by the painter's scale, so the size does not depend on the
       // current zoom.
       double[] borders = medit.calcMolBoundsInMolCoords();
       DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
       DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
       
       MolPainter painter = medit.getPainter();
       painter.calcGP(point1);
       painter.calcGP(point2);
       double scale = painter.getScale();

       double[] size = new double[2];
       size[0] = (point2.x - point1.x) / scale;
       size[1] = (point2.y - point1.y) / scale;
              
       return size;
    }
    
    private void displayKeyin(String keys, int i, Graphics g, FontMetrics fm, boolean updaterect) {
        int y = fm.getAscent() + i * fm.getHeight();
        g.drawString(keys, 0, y);
        if (updaterect) {
            int w = fm.stringWidth(keys);
            int h = y + fm.getDescent();
            if (keyboardInputRect.width < w) keyboardInputRect.width = w;
            if (keyboardInputRect.height < h) keyboardInputRect.height = h;
        }
    }
    
    /**
     * Repaints a region at the top-left wide enough for the widest candidate and tall enough for
     * the lines, never smaller than the overlay drawn last, so both new and stale text are
     * refreshed.
     */
    void repaintKeyinString() {
        Font f = getFont();
        FontMetrics fm = getFontMetrics(f); 
        String completions[] = sketchPanel.getKeyinPossibleCompletions();
        String keys = sketchPanel.getKeyinString();
        if (completions.length!=0) {
            keys = completions[0].substring(0,keys.length());
        }
        int w = fm.stringWidth(keys);
        
        for (int i=0; i<completions.length; ++i) {
            String s = completions[i];
            if (i==0) {
                s = keys.concat(s.substring(keys.length()));
            }
            int ww = fm.stringWidth(s);
            if (ww>w) w=ww;
        }
        int h = fm.getHeight();
        if (completions.length!=0) {
            // Whenever completions exist at least MAX_COMPLETIONS lines are reserved: 3
            // completions with height 15 give 240 pixels.
            h *= completions.length>MAX_COMPLETIONS ? completions.length : MAX_COMPLETIONS;
        }
        if (w < keyboardInputRect.width) {
            w = keyboardInputRect.width;
        }
        if (h < keyboardInputRect.height) {
            h = keyboardInputRect.height;
        }
        
        repaint(0, 0, w, h);
    }
    
    /**
     * Synthesizes a left-button press and release at the editor's pointer position, converted to
     * screen coordinates, and sends both through processEvent so they reach the normal listeners.
     */
    void click(long when) {
	DPoint3 ptrPos = getPointerPos();
        Point p = medit.getPainter().calcGP(ptrPos.x, ptrPos.y, ptrPos.z);
        processEvent(new java.awt.event.MouseEvent(this,
                java.awt.event.MouseEvent.MOUSE_PRESSED, when, java.awt.event.MouseEvent.BUTTON1_MASK,
                p.x, p.y, 0, false));
        processEvent(new java.awt.event.MouseEvent(this,
                java.awt.event.MouseEvent.MOUSE_RELEASED, when, java.awt.event.MouseEvent.BUTTON1_MASK,
                p.x, p.y, 0, false));
    }
    
    public void mouseClicked(MouseEvent ev) {
        if (!isEnabled()) return;
        int mod = ev.getModifiers();
        // In navigation mode a plain left click, without shift or ctrl and not a popup trigger,
        // returns the panel to sketching.
        if (getNavMode() != 0 
            && (mod & java.awt.event.InputEvent.BUTTON1_MASK) != 0
            && (mod & (java.awt.event.InputEvent.SHIFT_MASK | java.awt.event.InputEvent.CTRL_MASK)) == 0
            && !ev.isPopupTrigger()) {
            sketchPanel.backToSketching(true);
        }
    }
    
    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) return;

        // Per-gesture flags start fresh on every press.
        popdown = false;
        ctrlKeyPress = false;
        notCopy = false;
        SketchPanel.changeFocus(this);
        setScreenPointerPos(ev.getX(), ev.getY());
        // A press while a popup is showing only hides it; popdown makes the matching release a
        // no-op.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            popdown = true;
            return; //popdown only
        }
        
        // Popup triggers are checked on both press and release, since Java platforms differ in
        // which event carries them.
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(ev);
            return;
        }
        if (!MolPanel.isButton1(ev)) return;
        
	// In sketch mode a double click sends BUTTONDOWN2. A result above 0 means the view changed and
	// scrollbars are recomputed; above 1 a new piece is also recorded.
	if (getNavMode() == 0) {
            int ret = 
                medit.command(
                    ev.getClickCount() > 1 ? MolEditor.BUTTONDOWN2 : MolEditor.BUTTONDOWN, 
                    ev.getModifiers());
            if (ret > 0) {
                sketchPanel.setScrollbars();		
                if (ret > 1) {
                    updateRecent();
                }
            }
            repaint();
        }


        initDrag(ev);
    }
        
    private void showPopup(MouseEvent ev) {
    
        JPopupMenu popup = 
            sketchPanel.showPopup(ev);
        if (popup != null) {
            currentPopup = popup;
        }
    }
    
    boolean popupVisible() {
        return 
            currentPopup != null &&
            currentPopup.isVisible();
    }

    public DPoint3 getPointerPos() {
        return medit.getPointerPos();
    }
        
    /**
     * Converts screen pixels to molecule coordinates; callers use the editor's boolean result as a
     * repaint flag.
     */
    public boolean setScreenPointerPos(int x, int y) {
        DPoint3 p = medit.getPainter().calcMolP(x, y);
        return medit.setPointerPos(p);
    }
    
    
    public void mouseReleased(MouseEvent ev) {   
        if (!isEnabled()) return;

        setScreenPointerPos(ev.getX(), ev.getY());
        
        // Ignored after a press that only closed a popup, or while one is showing.
        if (popdown || popupVisible()) {
            return;
        }
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(ev);
            return;
        }
        if (!MolPanel.isButton1(ev)) {
            return;
        }
            
	if (getNavMode() == 0) { 
            int ret = medit.command(MolEditor.BUTTONUP, ev.getModifiers());
            if (ret > 0) {
		if (ret > 1) {
                    updateRecent();
                }
		sketchPanel.setScrollbars();
            }
            repaint();
	    sketchPanel.updateControls();
            sketchPanel.repaint();
        } else {
            sketchPanel.setScrollbars();
            sketchPanel.setScale(getPainter().getScale());
        }
    }
    
    public void mouseEntered(MouseEvent ev) {
        if (!isEnabled()) return;
        setScreenPointerPos(ev.getX(), ev.getY());
        medit.command(MolEditor.POINTERENTER, ev.getModifiers());
        repaint();
    }
    
    public void mouseExited(MouseEvent ev) {
        if (!isEnabled()) return;
        setScreenPointerPos(ev.getX(), ev.getY());
        medit.command(MolEditor.POINTEREXIT, ev.getModifiers());
        repaint();
    }
    
    public void mouseMoved(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        if (popupVisible()) return;
        
        // The object under the pointer is compared by reference before and after the move.
        Object pntObjOld = medit.getObjectAtPointer();
        boolean dirty = setScreenPointerPos(ev.getX(), ev.getY());
        dirty |= medit.command(MolEditor.POINTERMOVE, ev.getModifiers()) > 0;
        // Repaints only when the pointer position or POINTERMOVE reported a change.
        if (dirty) {
            repaint();
        }
        Object pntObjNew = medit.getObjectAtPointer();
        // A new object under the pointer fires "objectAtPointer" and clears the typed keys.
        if (pntObjOld != pntObjNew) {
            sketchPanel.changeListeners.firePropertyChange("objectAtPointer", pntObjOld, pntObjNew);
            sketchPanel.clearKeyin();
        }
    } 
    
    public void mouseDragged(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }        
        if (popupVisible()) {
            return;
        }
        int x = ev.getX();
        int y = ev.getY();
         
        int nav = getNavMode();
        
        // In navigation mode each drag event builds one transform from the pointer motion about
        // the document center; zoom modes pass true to painter.transform and rotation modes pass
        // false.
        if (nav != 0) {
            //transform with left buttons
            MolPainter p = getPainter();
            
            DPoint3 roto = calcTransformCenter(nav);
            CTransform3D u = new CTransform3D(); 
            u.setIdentity();
            if (nav == DispOptConsts.MM_ZOOMROT) {
                zoomRotate(ev, u, true);
                u.setRotationCenter(roto); //after setIdentity
                p.transform(u, true);
            } else if (nav == DispOptConsts.MM_ZOOM) {
                zoomRotate(ev, u, false);
                u.setRotationCenter(roto); //after setIdentity
                p.transform(u, true);
            } else if (nav == DispOptConsts.MM_ROTZ) {
                rotZ(ev, u);
                u.setRotationCenter(roto); //after setIdentity
                p.transform(u, false);
            } else if (nav == DispOptConsts.MM_ROT3D) {
                rot3D(ev, u);
                u.setRotationCenter(roto); //after setIdentity
                p.transform(u, false);
            }  
                
            // Sets the sketch mode to its current value without touching the selection.
            medit.setSketchMode(medit.getSketchMode(), false);
            // The stored position is the base for the next event's motion delta.
            draggedPointerX = x;
            draggedPointerY = y;
            repaint();
        } else {
            //scroll if the pointer is near the edge
            doDragging(x, y);

            boolean dirty1 = setScreenPointerPos(x, y);
            MolEditor med = getEditor();
            // A copy-drag switch is tried until a drag event arrives that did not set
            // ctrlKeyPress; once a switch has succeeded it is tried again on each later drag
            // event.
            if (((med.isCopyDrag(ev.getModifiers()))
                  || ctrlKeyPress) && !notCopy) {
                   ctrlOptDrag(x, y);
            }
            if (!ctrlKeyPress) {
                notCopy = true;
            }
            boolean dirty2 = medit.command(MolEditor.POINTERDRAG, ev.getModifiers()) > 0;
            // The panel is given the editor's current molecule dimension on every drag event.
            sketchPanel.setCleanDim(medit.getMolDim());
            if (dirty2) {
                sketchPanel.setScrollbars();
            }
            //repaint if any change
            if (dirty1 || dirty2) {
                repaint();
            } 
	}
    } 
    
    
    /**
     * Asks the editor for a copy-drag mode; null means no switch. On a switch the pointed object
     * is cleared, the mode is applied to the selection and the matching toolbar button is pressed
     * without firing.
     */
    private void ctrlOptDrag(int x, int y) {
        MolEditor med = getEditor();
        try {
            SketchMode sm = med.ctrlOptDrag(sketchPanel, x, y);
            if (sm == null) { 
                return;
            }
            ctrlKeyPress = true;
            med.setPointedObject(null);
            setSketchMode(sm, true);
            sketchPanel.pressButton(sm, false);
        } catch (SecurityException sex) {
            sex.printStackTrace();
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        }
    }
    
    @Override
    public DPoint3 calcTransformCenter() {
        // center of the document instead of the center of the screen
        CTransform3D t = getPainter().getRTransformRef();
        // Centered on the document as seen through the painter's current view transform.
        return medit.getDocument().calcCenter(t);
    }
    
    /**
     * Scrolls the panel when the pointer, now or at the previous event, lies in an edge margin of
     * 1/32 of the canvas: width 640 gives margins below 20 and from 620. The scroll is 5 times the
     * pointer motion and counts only toward the edge the pointer is near: x 10 after 14 gives -20,
     * while motion away from that edge is dropped. Positions outside the canvas count for no edge.
     */
    public void doDragging(int x, int y) {
        Dimension size = getSize();
        double c = 1.0/32;  //margin for scrolling (3% from the edge)
        
        int xscroll1 = (int)(c * size.width + 0.5);
        int xscroll2 = (int)((1 - c) * size.width + 0.5);
        int yscroll1 = (int)(c * size.height + 0.5);
        int yscroll2 = (int)((1 - c) * size.height + 0.5);

        int xp = draggedPointerX;
        int scrolldx = 0;
        boolean left = (x >= 0 && x < xscroll1 ||
                        xp >= 0 && xp < xscroll1);
        boolean right = (x >= xscroll2 && x < size.width ||
                         xp >= xscroll2 && xp < size.width);
        if (left || right) {
            //shift the screen to the direction of the poiner being
            scrolldx = 5 * (x - xp);
            //if there is no more scroll area in the direction of the move -> cancel move ->...
            if (left && scrolldx > 0 ||
                right && scrolldx < 0) {
                scrolldx = 0;
            }
        }

        int yp = draggedPointerY;
        int scrolldy = 0;
        boolean top = (y >= 0 && y < yscroll1 ||
                       yp >= 0 && yp < yscroll1);
        boolean bottom = (y >= yscroll2 && y < size.height ||
                          yp >= yscroll2 && yp < size.height);
        if (top || bottom) {
            scrolldy = 5 * (y - yp);
            if (top && scrolldy > 0 ||
                bottom && scrolldy < 0) {
                scrolldy = 0;
            }
        }
	if (scrolldx != 0 || scrolldy != 0) {
	    sketchPanel.scroll(scrolldx, scrolldy);
	}
        // Stored for the next call's motion delta, whether or not a scroll happened.
        draggedPointerX = x;
        draggedPointerY = y;
    }
        
    public void actionPerformed(ActionEvent ev) {
        Object target = ev.getSource();
        if (target instanceof Timer) {
            Object[] cmd = nextTimerAction;
        }
    }
    
    /**
     * Only "scale" is handled; its new value must be a Double, and repaint waits until the editor
     * has a painter.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
	Object val = ev.getNewValue();
        if (name.equals("scale")) {
	    double mag = ((Double)val).doubleValue();
	    MolPainter painter = medit.getPainter();
	    if (painter!=null) {
		painter.setScale(mag);
		repaint();
	    }
        }
    }
    
    void setPrefsize(Dimension d) {
	prefsize = d;
    }
    	
    @Override
    public Dimension getPreferredSize() {
        return prefsize;
    }
    
    /**
     * Security exceptions from the editor go to the firewall error display rather than
     * propagating.
     */
    void aromatize(int opt) {
        try {
	    medit.edit(MolEditor.AROMATIZE, opt);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        }
    }

    void dearomatize() {
        try{
            medit.edit(MolEditor.DEAROMATIZE, -1);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        }
    }
    
    /**
     * cmd is the editor command to run, with add passed as its argument.
     */
    void hydrogenize(int cmd, boolean add) {
        try {
            medit.edit(cmd, add);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.getErrorDisplay().firewallError(sex, null);
        }
    }
    
    /**
     * Cleans the structure in 2D or 3D on a clone of the document; the live document changes only
     * when clean0 hands the result to the editor on the event thread. For a partial 2D selection,
     * indices of unselected atoms in the union graph are fixed so only the selection moves. Other
     * errors are reported as "Error in module Clean2D" or "Clean3D".
     */
    void clean(int dim) {
	try {
	    int[] fixed = null;
	    if (dim == 2 && medit.hasSelection()) {
		if (!medit.isAllSelected()) {
		    MoleculeGraph om = 
			medit.getDocument().getMainMoleculeGraph().
			getGraphUnion();
		    MoleculeGraph sm = 
			medit.getSelectionDocument().getMainMoleculeGraph();
		    // One slot per unselected atom: of 5 atoms with 1 and 3 selected, fixed becomes [0, 2,
		    // 4].
		    fixed = new int[om.getAtomCount() - sm.getAtomCount()];
		    for (int j=0, i=0;i<om.getAtomCount();i++) {
			int x = sm.indexOf(om.getAtom(i));
			if (x == -1) {
			    fixed[j++] = i;
			}
		    }
		}
	    }
	    final MDocument doc = medit.getDocument().cloneDocument();
	    final Molecule m = (Molecule)doc.getMainMoleculeGraph();
	    String cleanOpts = sketchPanel.getCleanOpts(dim);
	    if (dim == 2) {
		// The panel's clean-H option appends "H" to the 2D clean options.
		if (sketchPanel.isCleanHOptionEnabled()) {
		    cleanOpts += "H";
		}
	    }
	    MProgressMonitor pm = 
		new MDialogProgressMonitor(sketchPanel, "Cleaning...");
	    MolEditor ed = getEditor();
	    if (dim == 2) {
		// A 2D clean of the whole structure starts from an identity view transform.
		if (ed.isAllSelected() || !ed.hasSelection()) {
		    // clean2d of the whole structure: set identity transform
		    CTransform3D t = new CTransform3D();
		    t.setIdentity();
		    ed.getPainter().setRTransform(t);
		}
	    }	    
	    // The progress monitor is used only for the full clean, not for the partial one.
	    if (fixed != null) {
		m.partialClean(dim, fixed, cleanOpts);
	    } else {
		m.clean(dim, cleanOpts, pm);
	    }
	    // Off the event thread the result is posted with invokeLater, so the editor is updated on
	    // the Swing thread.
	    if (!SwingUtilities.isEventDispatchThread()) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    clean0(m);
			}
		    });
		return;
	    }
	    clean0(m);
	} catch (SecurityException sex) {
            sketchPanel.getErrorDisplay().firewallError(sex, null);
	} catch (Throwable ex) {
            sketchPanel.getErrorDisplay().error("Error in module " + 
					     "Clean" + dim + "D", ex);
	}
    }
    
    private void clean0(Molecule m) {
	medit.edit(MolEditor.SETMOL_CLEANED, m);
        sketchPanel.updateControls();
    }

    /**
     * Exports the canvas at its current size through the panel's SaveImageTool. The first target
     * may be a Graphics2D, which gets no background fill, or an ExportGraphics or Image, which get
     * the tool's background. The painter's transparency follows the tool during the paint and is
     * then set back; running out of memory is reported with a hint to lower the scale.
     */
    void saveImage() {
	try {
	    Dimension d = getSize();
	    SaveImageTool sit = sketchPanel.getSaveImageTool();
	    Object[] imgs = sit.createInitialImages(d, 
						    sketchPanel.getMolbg(), 
						    medit.getPainter().getScale(),
						    1);
	    if (imgs != null) {
		Color bgcolor = sit.getBackground();
		double relmag = sit.getMagnification();	
		Graphics2D g;
		Color clearbg;
		if (imgs[0] instanceof Graphics2D) {
		    g = (Graphics2D)imgs[0];
		    clearbg = null;
		} else if (imgs[0] instanceof ExportGraphics) {
		    Object mm = sit.getExportModule();
		    g = ((ExportGraphics)imgs[0]).getGraphics2D((CallbackIface)mm);
		    clearbg = bgcolor;
		} else {
		    g = (Graphics2D)((Image)imgs[0]).getGraphics();
		    clearbg = bgcolor;
		}
		boolean oldTransparency = medit.getPainter().isTransparent();
		medit.getPainter().setTransparent(sit.isTransparent());
		paintGraphics(g, d, true, relmag, clearbg);
		medit.getPainter().setTransparent(oldTransparency);

		sit.exportImage(imgs);
	    }
	} catch (OutOfMemoryError er) {
	    sketchPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", er);
	}
    }

    /**
     * Dispatches requests by name. "canbeDnDdrag" and "canbeDnDcopy" answer Boolean.TRUE or null,
     * never FALSE; "fireMolPropertyChange" expects a two-element old and new Molecule array.
     * Unknown names, and the names that only fire events or report errors, return null.
     */
    public Object callback(String method, Object arg) {
	if (method.equals("canbeDnDdrag")) {
	    if (medit.maybeDnDDrag() && !popupVisible()) {
		return Boolean.TRUE;
	    } else {
		return null;
	    }
	} else if (method.equals("canbeDnDcopy")) {
	    return ctrlKeyPress ? Boolean.TRUE : (Object)null;
	} else if (method.equals("fireMolPropertyChange")) {
	    Molecule[] mols = (Molecule[])arg;
	    PropertyChangeSupport p = sketchPanel.changeListeners;
	    if (p != null) {
		p.firePropertyChange("mol", mols[0], mols[1]);
	    }
	} else if (method.equals("fireSelectionPropertyChange")) {
	    PropertyChangeSupport p = sketchPanel.changeListeners;
	    if (p != null) {
		p.firePropertyChange("selectionChanged", null, arg.toString());
	    }
	} else if (method.equals("internalError")) {
	    sketchPanel.getErrorDisplay().error("Internal error.", (Throwable)arg);
	} else if (method.equals("createMsm")) {
	    Molecule m = (Molecule)arg;
	    return sketchPanel.createSM(m);
	}
	return null;
    }

    /**
     * Under the panel's lock, or a fresh object when there is no panel, this canvas is off the
     * panel's listener list while its fields are written and is re-added afterwards.
     */
    private void writeObject(ObjectOutputStream out) throws
    ClassNotFoundException,
    IOException {
        MolPanel p = sketchPanel;
        Object lock = p != null ? p.getMolPanelLock() : new Object();
        synchronized(lock) {
            if (sketchPanel != null) {
                currentPopup = null;
                sketchPanel.removePropertyChangeListener(this);
            }
            out.defaultWriteObject();
            if (sketchPanel != null) {
                sketchPanel.addPropertyChangeListener(this);
            }
        }
    }

    public void setBondFlags(MolBond bond, int flags) {
	int bondIndex = medit.indexOf(bond); 
        // Repaints only if the editor reports a change; the controls refresh and keyboard focus
        // goes back to the panel either way.
        boolean changed = medit.abEdit(MolEditor.BOND_FLAGS, bondIndex, flags);
        if (changed) {
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestKeyboardFocus();
    }

    public void alignToBond(MolBond bond, int alignment) {
	int bondIndex = medit.indexOf(bond);
        // A bond the editor does not know is ignored before alignment is checked; only alignment 0
        // and 1 map to editor commands, and any other value throws IllegalArgumentException.
        if (bondIndex < 0) {
            return;
        }
        int mcmd;
        if (alignment == 0) {
            mcmd = 13;
        } else if (alignment == 1) {
            mcmd = 14;
        } else {
            throw new IllegalArgumentException("Unknown alignment!");
        }
        medit.edit(mcmd, bondIndex);
        repaint();
        sketchPanel.setScrollbars();
        sketchPanel.updateControls();
        sketchPanel.requestKeyboardFocus();
    }

    public void setCharge(MolAtom atom, int c) {
        // No edit runs when the charge is already c.
        if(c != atom.getCharge()) {
        	int atomIndex = medit.indexOf(atom);
        	medit.abEdit(MolEditor.ATOM_CHARGE,atomIndex, c);
        	afterAtomAction();
        }
    }

    public void setStereo(MolAtom atom, int c) {
	// The atom is looked up by the editor's index; afterAtomAction then refreshes the view without
	// a reset.
	int atomIndex = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_STEREO, atomIndex, c);
	afterAtomAction();
    }

    public void setAtomMap(MolAtom atom, int w) {
	int atomIndex = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_MAP, atomIndex, w);
	afterAtomAction();
    }

    public void setEnhancedStereo(MolAtom atom, int f) {
	int atomIndex = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_ENHANCEDSTEREO, atomIndex, f);
	afterAtomAction();
    }
    
    
    public void toggleAtomAttachmentPoint(MolAtom atom) {
        int atomIndex = medit.indexOf(atom);
        // Unlike the attribute setters, this ends with a full reset through resetControls.
        medit.edit(MolEditor.RGROUP_APO, atomIndex);
        resetControls();   
    }
    

    public void setRGroup(MolAtom atom, int r) {
	int atomIndex = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_RGROUP, atomIndex, r);
	afterAtomAction();
    }

    public void setReactionStereo(MolAtom atom, int value) {
	int atomIndex = medit.indexOf(atom);
        medit.abEdit(MolEditor.ATOM_RXNSTEREO, atomIndex, value);
        afterAtomAction();
    }


    public void setRadical(MolAtom atom, int r) {
        if(r != atom.getRadical()) {
            	int atomIndex = medit.indexOf(atom);
            	medit.abEdit(MolEditor.ATOM_RADICAL, atomIndex, r);
            	afterAtomAction();
        }
    }


    public void setIsotope(MolAtom atom, int isotope) {
        int atomIndex = medit.indexOf(atom);
        // An IllegalArgumentException from the editor is shown as an error; the panel still refits
        // and the controls reset.
        try {
            medit.abEdit(MolEditor.ATOM_MASSNO, atomIndex, isotope);
        } catch (IllegalArgumentException e) {
            sketchPanel.getErrorDisplay().error(e.getMessage(), e);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }
    
    
    public void doBranchAtom(MolAtom atom) {
	int i = medit.indexOf(atom);
        // Atoms the editor does not know are skipped, but the controls are still reset.
        if(i >= 0) {
            medit.edit(MolEditor.BRANCH, i);
            sketchPanel.mbuttonfit();
        }
        resetControls();
    }   


    public void setLinkNodeMaxRepetition(MolAtom atom, int linkCount) {
        try {
            if(atom != null) {
                int atomIndex = medit.indexOf(atom);
                medit.abEdit(MolEditor.ATOM_LINKNODE_MAXREP, atomIndex, linkCount);
            } else {
                // if atom == null, a new Link Node will be created
                medit.createLinkNode(MolEditor.ATOM_LINKNODE_MAXREP, -1, linkCount);
            }
        } catch (IllegalArgumentException e) {
            sketchPanel.getErrorDisplay().error(e.getMessage(), e);
        }
        sketchPanel.mbuttonfit();
        resetControls();
    }

    /**
     * Internally selectable objects are replaced by their container, so stacking, removal and
     * dialogs act on the whole object.
     */
    private MObject extractObject(MObject object) {
	MObject result = object;
	if (result.isInternalSelectable()) {
	    result = medit.getContainerMObject(result);
	}
	return result;
    }

    public void showObjectPropertiesDialog(MObject object) {
        showObjectPropertiesDialog(new MObject[] {extractObject(object)});
    }

    public void showObjectPropertiesDialog(MObject[] objects) {
	// The dialog is loaded by module name; if it cannot be loaded nothing happens. It then gets
	// the panel, then the objects, then "show", in that order.
	CallbackIface c = (CallbackIface)
	    MarvinModule.load("sketch.swing.MObjectPropertiesDialog", 
			      sketchPanel);
	if (c == null) {
	    return;
	}
	c.callback("setSketchPanel", sketchPanel);
	c.callback("setMObjects", objects);
	c.callback("show", null);
        repaint();
    }

    public void moveObjectToFront(MObject object) {
        // The last stack index is the front and index 0 the back.
        medit.edit(MolEditor.MOVEOBJECTINSTACK,
		   extractObject(object),
		   medit.getDocument().getObjectCount() - 1);
        repaint();
    }

    public void moveObjectToBack(MObject object) {
        medit.edit(MolEditor.MOVEOBJECTINSTACK,
		   extractObject(object),
		   0);
        repaint();
    }

    public void removeObject(MObject object) {
        medit.edit(MolEditor.REMOVEOBJECT,
		   extractObject(object),
		   0);
        sketchPanel.updateControls();
    }

    public void removeBond(MolBond bond) {
    	// Editor state is reset before the index lookup; bonds not found are skipped.
    	medit.edit(MolEditor.RESET1);
    	int i = medit.indexOf(bond); 
        if(i >= 0) {
            medit.edit(MolEditor.RMEDGE, i);
            repaint();
        }
        sketchPanel.updateControls();
        sketchPanel.requestKeyboardFocus();
    }
    
    public void doRemoveAtoms(MolAtom[] atoms) {
    	medit.edit(MolEditor.RESET1);
        // Each atom's index is looked up just before its removal, so removing earlier atoms cannot
        // leave a later index pointing at the wrong atom.
        for(int i = 0; i < atoms.length; i++) {
            removeAtomImpl(atoms[i]);
        }   
        sketchPanel.mbuttonfit();
	resetControls();
    }

    public void doRemoveAtom(MolAtom atom) {
    	medit.edit(MolEditor.RESET1);
    	removeAtomImpl(atom);
        sketchPanel.mbuttonfit();
	resetControls();
    }

    private void removeAtomImpl(MolAtom atom) {
	int i = medit.indexOf(atom);
        medit.edit(MolEditor.RMNODE, i);
    }

    /**
     * Full refresh: reset clears the editor state and typed keys and recomputes scrollbars, then
     * the controls update and focus returns to the panel.
     */
    private void resetControls() {
        repaint();
        reset();
        sketchPanel.updateControls();
        sketchPanel.requestKeyboardFocus();
    }
    
    /**
     *  reinitializes GUI controls. 
     */
    private void afterAtomAction() {
        // Lighter than resetControls: no reset, so editor state and typed keys are kept, and the
        // panel refits.
        repaint();
        sketchPanel.mbuttonfit();
        sketchPanel.updateControls();
        sketchPanel.requestKeyboardFocus();   
    }
  
    
}

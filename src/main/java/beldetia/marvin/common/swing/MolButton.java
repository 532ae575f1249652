/*
 * Implements a Swing button that shows a text label, a small bitmap icon, a plain checkbox or a
 * molecule drawn by a MolPainter, with a bevelled surface. An int of DOWN, MOUSEOVER and DISABLED
 * bits selects the label, icon and shading for each paint. The mouse handlers update that state
 * and convert pointer positions to coordinates relative to the icon centre through evtc. Dragging
 * over a molecule icon calls rot, which turns the molecule about the z axis through its centre in
 * whole steps of rotdphi. geom must refresh label metrics and checkbox size before sizing or
 * painting. The icon images and the transform matrix are transient, so they are rebuilt in the
 * constructor, setIcons and readObject.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * A button whose look and toggling are driven by its own state bits and mouse handling, with the
 * Swing model kept in step through setSelected.
 */
public class MolButton extends AbstractButton
    implements MouseListener, MouseMotionListener {

	private static final long serialVersionUID = -1042182748993396025L;

    /**
     * Color of enabled embedded-mol icons.
     */
    protected final static int ICONBLACK_ENABLED  = 0xff000000;
    /**
     * Color of NOT enabled embedded-mol icons.
     */
    protected final static int ICONBLACK_DISABLED = 0x7f000000;

    /**
     * Style : label instead of icon.
     */
    public final static int LABEL = 1;
    /**
     * Style : flat (used when the button should act as a label too).
     */
    public final static int NOHIDDEN3D = 2;
    /**
     * Behaviour (default) : button pops up after release.
     */
    public final static int ONESTATE = 0;
    /**
     * Behaviour : button has a checkbox.
     */
    public final static int TWOSTATE = 1;
    /**
     * Behaviour : after button is pressed, it stays down.
     */
    public final static int NOTOGGLE = 2;

    /**
     * Bit 0 of state : button is down.
     */
    public final static int DOWN      = 1;
    /**
     * Bit 1 of state : the pointer is over the surface of the button.
     */
    public final static int MOUSEOVER = 2;
    /**
     * Bit 2 of state : the button is NOT enabled.
     */
    public final static int DISABLED  = 4;

    /**
     * The cache of replacement fonts.
     */
    public static Vector fontcache = new Vector();

    /**
     * Selection before the current press; mouseReleased uses it to decide whether a toggle button
     * goes back up.
     */
    private boolean wasDownBeforePress;

	/**
	 * Shared source of the small random offsets that mkCross gives the checkbox cross.
	 */
	private static Random rnd = new Random();

    /**
     * When non-null, this size is returned as both minimum and preferred size.
     */
    private Dimension reqsize = null;
    /**
     * Bit set of LABEL and NOHIDDEN3D.
     */
    private int style = 0;
    /**
     * Index 0 is shown when up or one-state, index 1 when down with a toggle behaviour.
     */
    private String [] descriptions = new String[2];
    /**
     * Bits DOWN, MOUSEOVER and DISABLED. It starts at ONESTATE, which is 0, meaning no bits set.
     */
    private int state = ONESTATE;
    /**
     * State at the last repaint1. It starts at -1, so the first comparison always differs.
     */
    private int prevstate = -1;

    //-- Pointer events
    private int ptrx, ptry;
    private int prevptrx, prevptry;
    /**
     * Pointer position when it entered the button.
     */
    private int enterx, entery;
    /**
     * Set once a left-button drag leaves the press point. It is cleared on release or on a plain
     * move.
     */
    private boolean dragged;
    private int downx, downy;
    /**
     * Whether the pointer entered at or after timetorotate.
     */
    private boolean enterintime;
    /**
     * True when the press came exactly at the entry point and the entry was in time.
     */
    private boolean downintime;
    /**
     * Left button is held. drawSurf hides the bevel of a plain checkbox while it is held.
     */
    private boolean msdown;

    //-- CheckBox
    private int [ ] crossX = new int [8];
    /**
     * A cross was requested before geom had computed cbsize.
     */
    private boolean crossreq = false;
    /**
     * Checkbox side in pixels: labelheight minus two bevel widths.
     */
    private int cbsize = 0;

    //-- Label
    private String [ ] label = new String [4];
    /**
     * Widest of the labels. geom sizes the button from it.
     */
    private String labelg;
    private int labelascent;
    private int labelwidth;
    private int labelheight;
    private boolean haslabel;

    //-- Common
    private int behaviour = ONESTATE;
	/**
	 * This needs to be set explicitly.
	 */
	private transient Image[] icons;
	/**
	 * Encoded icon for each of the 8 state combinations, decoded by mkImg in initTransient.
	 */
	private String[] iconData = new String[8];
	
    //-- Mol
    private Molecule theMolecule; 
    /**
     * Rotation centre, computed once in setMol.
     */
    private DPoint3 molcenter;
    /**
     * Icon area origin for each of the 4 hover/down states. paint sets it and evtc reads it.
     */
    private int[] iconleft = new int[4]; 
    private int[] icontop = new int[4]; 
    /**
     * Icon area size from the last paint, after the label rows are taken off.
     */
    private int iconwidth, iconheight;
    private MolPainter painter = null;
    /**
     * True only when rotdphi is non-zero.
     */
    private boolean rotatable;
    /**
     * Milliseconds added to an event time to give timetorotate.
     */
    private int rotdelay = -1;
    /**
     * Rotation step in radians.
     */
    private double rotdphi;
    private long timetorotate;
    /**
     * A drag is rotating. The first rot call only sets it and records the reference angle.
     */
    private boolean rotmode = false;
    /**
     * Rotation sectors are drawn on the next paint.
     */
    private boolean rotshown;
    private boolean rotshown_lastmove;
    /**
     * rotphi is the total applied rotation, kept in (-pi, pi]. rotphic is the angle at which the
     * sectors are drawn. rotphi0 is the pointer reference angle, moved forward by each applied
     * step.
     */
    private double rotphi, rotphic, rotphi0;

    private transient CTransform3D transformMatrix = new CTransform3D();

    /**
     * Bevel width in pixels. It is also the inset on every side.
     */
    private static int depth = 2;

    /**
     * Constructor.
     * 
     * @param label the initial label.
     */
    public MolButton(String label) {
	// An empty label counts as no label, so haslabel stays false.
	if (label != null && label.length() == 0) label = null;

        // labelg holds the widest label, used for sizing
        this.label[3] = this.label[2] = this.label[1] = this.label[0] = labelg = label;
        haslabel = label != null;

	// The button handles its own pointer events to drive the state bits.
	addMouseListener(this);
	addMouseMotionListener(this);
	// Must run before anything calls hasIcon, which reads icons[0].
	initTransient();
        // A toggle model makes super.setSelected and isSelected keep a persistent selected flag.
        setModel(new JToggleButton.ToggleButtonModel());
    }


    /**
     * Same as the one-argument constructor, then sets the behaviour.
     */
    public MolButton(String label, int behaviour) {
        this(label);
        this.behaviour = behaviour;
    }
    

    /**
     * desc0 is returned while up, desc1 while down for TWOSTATE or NOTOGGLE.
     */
    public final void setDescriptions(String desc0, String desc1) {
        descriptions [0] = desc0;
        descriptions [1] = desc1;
    }
    

    /**
     * Sets background color. If the button has a molpainter, this is
     * updated as well. 
     */
    public final void setBackground(Color c) {
        // The painter is read into a local once, so the null check and the use see the same
        // object.
        super.setBackground(c);
        MolPainter p = painter;
        if (p != null) {
            p.setBackground(c);
            repaint();
        }
    }
    

    /**
     * Label metrics and checkbox size depend on the font, so they are recomputed at once.
     */
    public final void setFont(Font f) {
        super.setFont(f);
        geom();
    }
    
    
    /**
     * Sets up icon style.
     *
     * @param style LABEL, NOHIDDEN3D
     * @see #LABEL
     * @see #NOHIDDEN3D
     */
    public final void setStyle(int style) {
        this.style = style;
    }
    
    
    /**
     * Returns 0 when there is no painter.
     */
    public final int getDispopts() {
        MolPainter p = painter;
        return p != null ? p.getCommon().getDispopts() : 0;
    }
    
    
    /**
     * Repaints only when the painter's options actually changed. Does nothing without a painter.
     */
    public final void setDispopts(int dispopts, int mask) {
        MolPainter p = painter;
        if (p != null) {
            MolPainterCommon c = p.getCommon();
            int opts0 = c.getDispopts();
            c.setDispopts(dispopts, mask);
            if (opts0 != c.getDispopts()) repaint();
        }
    }
    

    /**
     * True for a bitmap in state 0, or for a molecule together with a painter.
     */
    public final synchronized boolean hasIcon() {
	return icons [0] != null || 
	       theMolecule != null && painter != null;
    }

    public final int getBehavior() {
        return behaviour;
    }

    /**
     * Sets up behaviour of the button. 
     * 
     * @param behaviour ONESTATE, TWOSTATE or NOTOGGLE
     * @see #ONESTATE
     * @see #TWOSTATE
     * @see #NOTOGGLE
     */
    
    public final void setBehavior(int behaviour) {
	this.behaviour = behaviour;
    }

    /**
     * Sets up pushed/released state. 
     *
     * If the style of the button disables toggling (LABEL)
     * then this method has no effect.
     * 
     * @param v pushed/released
     */
    public final synchronized void setSelected(boolean v) {
        // Does nothing in LABEL style or when already in the requested state. This also stops the
        // doClick below from re-entering.
        if ((style & LABEL) != 0 || ((state & DOWN) != 0) == v) return;

        // Selecting goes through doClick so action listeners are notified. Deselecting only
        // updates the model.
        if (v) doClick(); 
        else super.setSelected(v);
        if (v) {
            state |= DOWN; 
            // Each press gives the checkbox cross new random offsets.
            mkCross();
        } else state &= ~DOWN;
        if (state != prevstate) repaint1();
    }
    
    /**
     * Gets whether the button is enabled.
     * 
     * @return true if button is enabled.
     */
    public final boolean isEnabled() {
	// Reads the DISABLED bit, not Swing's enabled flag. setEnabled only changes this bit.
	return (state & DISABLED) == 0;
    }
    
    /**
     * Sets whether the button is enabled. If the button is NOT 
     * enabled, it is grayed out.
     * 
     * @param v true if enabled
     */
    public final synchronized void setEnabled(boolean v) {
        int s = state;
        if (v) state &= ~DISABLED;
	else   state |=  DISABLED;
	if (state != prevstate) repaint1();
    }

    /**
     * @see #setText
     */
    public final String getLabel() {
	return getText();
    }

    /**
     * @see #setText
     */
    public final void setLabel(String label) {
	setText(label);
    }

    /**
     * @see #setText
     */
    public final String getText() {
	 // Returns the label of the up state.
	 return label [0];
    }

    /**
     * Sets label for a specific state of the button.
     *
     * @param state the state, must be &lt; 2.
     * 
     * @param label The label text.
     */
     
    public final void setText(int state, String label) {
        // state must be 0 or 1. The label is also copied to state | 2, so the hovered look
        // matches. Afterwards the widest of the four labels by font width becomes labelg. For
        // example "On" up and "Switched off" down makes labelg "Switched off", and a change
        // triggers invalidate.
        boolean req = false;
	synchronized (this) {
	    if (label != null && label.length() == 0) label = null;
	    this.label [state] = label;
	    this.label [state | 2] = label;
            haslabel = this.label [0] != null || this.label [1] != null;

            // Without a font, maxi stays 0, so labelg becomes the up label.
            int maxi = 0, maxw = -1;
            Font f = getFont();
            if (f != null) {
                FontMetrics fm = getFontMetrics(f);
                for (int i = 0; i < this.label.length; i++) {
                    String s = this.label [i];
                    if (s != null) {
                        int w = fm.stringWidth(s);
                        if (w > maxw) { 
                            maxw = w; 
                            maxi = i; 
                        }
                    }
                }
            }
   	    // The labels are compared by reference.
   	    if (this.label[maxi] != labelg) {
   	        labelg = this.label[maxi];
   	        req = true;
   	    }
	}
	// Layout is requested outside the lock, and only when the sizing label changed.
	if (req) invalidate();
	repaint();
    }

    /**
     * Sets label for all states of the button.
     *
     * @param label The label text.
     */
    public final void setText(String label) {
	// All four states get the same label, and it also becomes the sizing label.
	synchronized (this) {
	    if (label != null && label.length() == 0) label = null;
	    this.label [3] = this.label [2] = this.label [1] = this.label [0] = labelg = label;
	    haslabel = label != null;
	}
	invalidate();
	repaint();
    }


    /**
     * Returns the description text that belongs to the actual state of the button.
     *
     * Note: this method is not the same as the AWT getActionCommand() and
     *       setActionCommand() method pair.
     *
     * @return description
     */
    
    public final synchronized String getDescription() {
        return (state & DOWN) != 0 && behaviour != ONESTATE ? descriptions [1] : descriptions [0];
    }

    
    /**
     * Sets rotdelay.
     * 
     * @param t rotation delay.
     * @see   #getRotDiff
     * @see   #setRotDiff
     */
    public final void setRotDelay(int t) {
	// With the default -1, mouseMoved's delay check never passes.
	rotdelay = t;
    }

    /**
     * Gets rotation angle.
     * 
     * @return the angle in the unit of radian.
     * @see    #setRotDiff
     * @see   #setRotDelay
     * @see   #getRotDiff
     */
    public double getRotDiff() {
	return rotdphi;
    }
    
    /**
     * Sets rotation angle.
     * 
     * @param d the angle in the unit of radian.
     * @see   #setRotDelay
     * @see   #getRotDiff
     */
    public final void setRotDiff(double d) {
        // A zero step turns rotation off.
        rotatable = d != 0; 
	rotdphi = d;
    }

    /**
     * Width is the larger of the label (or checkbox) width and the icon width. Height is their
     * sum, at least one label row, plus bevels. Example: label 40x15, molecule bounds 60x50, depth
     * 2 gives 64x69. reqsize still wins, but geom runs first.
     */
    public final synchronized Dimension getMinimumSize() {
	int d = 2 * depth;
	int w1 = 0, h1 = 0;
	geom();
	if (haslabel) {
	    w1 = labelwidth;
	    h1 = labelheight;
	} else if (behaviour != ONESTATE && !hasIcon()) {
	    // A plain checkbox with no label or icon is sized to its box.
	    w1 = h1 = d + cbsize;
	}

	int w2 = 0, h2 = 0;
	if (icons [0] != null) {
	    w2 = icons [0].getWidth(null);
	    h2 = icons [0].getHeight(null);
	} else if (theMolecule != null) {
            if (painter != null) {
                Rectangle bounds = painter.getBounds();
                w2 = bounds.width;
                h2 = bounds.height;
            } 
        }
        
	int h = h1 + h2;
	if (h < labelheight) h = labelheight;
	return reqsize != null ? reqsize : new Dimension((w1 > w2 ? w1 : w2) + d, h + d);
    }

    /**
     * Requests size for this component.
     * 
     * @param dim dimension.
     */
    public final synchronized void setReqSize(Dimension dim) {
        // null returns to computed sizing.
        reqsize = dim;
    }

    
    /**
     * Sets the icon for each state of the button.
     * 
     * Each state may have 1. icon.
     * 
     * @param iconData icon.
     */
    public final void setIcon(Image iconData) {
		// The same image is used for all eight states. initTransient rebuilds icons from iconData,
		// so setIcons or deserialization replaces these images.
		for (int i = 0; i < icons.length; i++) icons[i] = iconData;
    }
    
    
    /**
     * Sets the icon for each state of the button.
     * 
     * Each state may have 1. icon.
     * 
     * @param iconData icon.
     */
    public final synchronized void setIcons(String[] iconData) {
		// Missing entries after index 0 take entry 0. Example: two given strings fill states 0 and
		// 1, and states 2 to 7 use entry 0. Given more than four, the later missing states use
		// entry 4.
		for (int i = 0; i < iconData.length; i++) {
			this.iconData[i] = iconData[i == 0 || iconData[i] != null ? i : 0]; 
		} 
		// states not given take the icon of state 4 when it was given, otherwise the icon of state 0
		for (int i = iconData.length; i < 8; i++) this.iconData[i] = this.iconData[iconData.length > 4 ? 4 : 0];
        initTransient();
    }


    /**
     * Sets the structure to be painted.
     * 
     * @param m mol.
     */
    public synchronized void setMol(Molecule m) {
        // The rotation step comes from the property rotation.unit, in degrees; "30" becomes about
        // 0.5236 rad. Missing or unparsable values, or values up to 1e-6, leave the current step
        // unchanged.
        theMolecule = m;
        if (m != null) {
            molcenter = m.getGraphUnion().calcCenter();
            double dphi = 0.0; 
            try {
                String s = m.getProperty("rotation.unit");  // = "degree"
                if (s != null) {
                    dphi = Double.valueOf(s).doubleValue();
                    dphi *= Math.PI / 180.0;  // radian
                }
            } catch (Exception exc) {}
            if (dphi > 1e-6) setRotDiff(dphi);
        }
    }


    /**
     * Returns molpainter.
     * 
     * @return painter.
     */
    public final MolPainter getPainter() {
        return painter;
    }
    
    /**
     * Sets molpainter for this component.
     * 
     * @param painter the painter.
     */
    public final synchronized void setPainter(MolPainter painter) {
        // The painter is set to centre the structure in its screen area.
        this.painter = painter;
        if (painter != null) painter.setCentralized(true);
    }


    public Molecule getMol() {
        return theMolecule;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public final synchronized Dimension getPreferredSize() {
        return reqsize != null ? reqsize : getMinimumSize();
    }


    public final void paint(Graphics g) {
	// Replaces the JComponent paint chain, so all drawing comes from paint(Graphics, int, int,
	// int).
	update(g);
    }

    /**
     * {@inheritDoc}
     */
    public final void update(Graphics g) {
	Dimension dim = getSize();
	int width = dim.width, height = dim.height;
	paint(g, width, height, depth);
    }

    /**
     * Invalidates all components in a parent dialog window.
     * @param parent the parent component.
     */
    public static void packParentWindow(JComponent parent) {
        // Only revalidates the given component, which lays out its hierarchy again.
        if (parent != null) {
            parent.revalidate();
        }
    }

    /**
     * The bevel is drawn only when the button is not LABEL style, is enabled, and is flat style,
     * down or hovered. A plain checkbox gets it only when hovered and not being pressed. Raised
     * means light top and left with dark bottom and right, reversed when down. A plain checkbox
     * always looks raised.
     */
    final void drawSurf(Graphics g, int width, int height) {
        int s = state;
        boolean h3d = (style & NOHIDDEN3D) == 0;
        boolean up = (s & DOWN) == 0;
        boolean mo = (s & MOUSEOVER) != 0;
        boolean realcb = behaviour != ONESTATE && !hasIcon() && !haslabel;

        int d = 0;
        if ((style & LABEL) == 0 && (s & DISABLED) == 0 && (!h3d || !up || mo) &&
                (!realcb || !msdown && mo)) {
            d = depth;
            int[] X = new int[4], Y = new int[4];
        
            // Top strip. Example width 30, d 2: (0,0), (30,0), (28,2), (2,2).
            X[0] = 0;     Y[0] = 0;
            X[1] = width; Y[1] = 0;
            X[2] = width - d; Y[2] = d;
            X[3] = d;     Y[3] = d;
            
            Color color = g.getColor();
            Color brighter = color.brighter();
            Color darker = color.darker();
            g.setColor(realcb || up ? brighter : darker);
            g.fillPolygon(X, Y, 4);
        
            // Reusing points 0 and 3 gives the left strip (0,0), (0,h), (d,h-d), (d,d).
            X[1] = 0;      Y[1] = height;
            X[2] = d;      Y[2] = height - d;
            g.fillPolygon(X, Y, 4);
            
            g.setColor(realcb || up ? darker : brighter);
            // Mirroring the left strip horizontally gives the right strip.
            for (int i = 0; i < 4; i++) X[i] = width - X[i];
            g.fillPolygon(X, Y, 4);
        
            // With the mirrored points 1 and 2 kept, this forms the bottom strip (0,h), (w,h),
            // (w-d,h-d), (d,h-d).
            X[3] = d;      Y[3] = height - d;
            X[0] = 0;      Y[0] = height;
            g.fillPolygon(X, Y, 4);
            
            g.setColor(color);
        }
    
        // With no bevel d is 0, so the whole area is filled in the surface colour.
        g.fillRect(d, d, width - 2 * d, height - 2 * d);
    }

    // MouseListener interface
    public final void mouseEntered(MouseEvent e) {
        // Disabled and LABEL-style buttons ignore hovering.
        if ((state & DISABLED) != 0 || (style & LABEL) != 0) return;

	evtc(e.getX(), e.getY());
	state |= MOUSEOVER;
	enterintime = e.getWhen() >= timetorotate;
        // Entering starts the rotation delay, except during a drag.
        if (rotatable && !dragged) timetorotate = e.getWhen() + rotdelay;
	enterx = ptrx; entery = ptry;
        // Visible sectors need a full repaint. Otherwise repaint1 also records the painted state.
        if (rotshown) {rotshown = false; repaint();}
        else repaint1();
    }

    public final void mouseExited(MouseEvent e) {
        // A null event is accepted and treated as position 0,0.
        int x = e != null ? e.getX() : 0;
        int y = e != null ? e.getY() : 0;
        
        // Only LABEL style is skipped, so a disabled button still loses MOUSEOVER.
        if ((style & LABEL) != 0) return;

        evtc(x, y);
        state &= ~MOUSEOVER;
        // Leaving ends a pending rotation unless a drag is in progress.
        if (rotmode && !dragged) rotmode = false;
        if (rotshown) {rotshown = false; repaint();}
        else repaint1();
    }

    public final void mouseClicked(MouseEvent e) { 
    } 

    
    public void mousePressed(MouseEvent ev) {
	int mod = ev.getModifiers();
	// Modifiers must equal BUTTON1_MASK exactly, so presses with modifier keys are ignored.
	if (mod == InputEvent.BUTTON1_MASK) {
            // msdown is set before the disabled check, so drawSurf sees it on any left press.
            msdown = true;
            if ((state & DISABLED) != 0 || (style & LABEL) != 0) return;
    
	    evtc(ev.getX(), ev.getY());
	    // Recorded before the forced selection below, for the release decision.
	    wasDownBeforePress = isSelected();
	    setSelected(true);
	   
	    downx = ptrx; downy = ptry;
	    downintime = enterintime && enterx == downx && entery == downy;
	}
    } 

    public void mouseReleased(MouseEvent ev) {
	int mod = ev.getModifiers();
	if (mod == InputEvent.BUTTON1_MASK) {
	    msdown = false;
            if ((style & LABEL) != 0) return;
            evtc(ev.getX(), ev.getY());
         // ONESTATE always pops up. Otherwise the button pops up only after a press without drag
         // or rotation, on a button already selected, and not NOTOGGLE. For TWOSTATE the first
         // click leaves it down and the second raises it. NOTOGGLE is never raised by the mouse.
         if( (behaviour == ONESTATE || !rotshown_lastmove && !dragged) &&
              (behaviour == ONESTATE || wasDownBeforePress && behaviour != NOTOGGLE)
        ) { 
            setSelected(false);
        }

	    // Each release ends the drag and restarts the rotation delay.
	    dragged = false; rotmode = false;
	    timetorotate = ev.getWhen() + rotdelay;
            rotshown_lastmove = false;
            if (rotshown) {rotshown = false; repaint();}
            else repaint1();
        }
    } 

    public final void mouseMoved(MouseEvent e) {
        if ((state & DISABLED) != 0 || (style & LABEL) != 0) return;

	evtc(e.getX(), e.getY());
	if (e.getWhen() >= timetorotate && rotdelay >= 0 && !isSelected()) {
	}
	// A move without a button held ends any drag.
	dragged = false;
    }

    // MouseMotionListener interface
    public final void mouseDragged(MouseEvent ev) {
        int mod = ev.getModifiers();
        if (mod == InputEvent.BUTTON1_MASK) {
            if ((state & DISABLED) != 0 || (style & LABEL) != 0) return;

            evtc(ev.getX(), ev.getY());
            // Movement back onto the press point does not count as a drag.
            if (ptrx == downx && ptry == downy) return;
            dragged = true;
            
            rot();
            // Kept so the release can tell that the last move showed rotation.
            rotshown_lastmove = rotshown;
        }
    }
    
    
    /**
     * Paints the button.
     *
     * @param g graphics context.
     * @param width width of painting area.
     * @param height height of painting area.
     */
    protected void paint(
	Graphics g, 
	int width, int height,
	int depth 
    ) {
	// Drawable size inside the bevel on both sides.
	int w = width  - (depth << 1), h = height - (depth << 1);
	boolean hasicon = hasIcon();
	boolean realcb = behaviour != ONESTATE && !hasicon && !haslabel;

	if (w <= 0 || h <= 0) return;

        geom();
	// Snapshot of the state, used for the whole paint.
	int i = state; boolean enabled = (i & DISABLED) == 0;
	Color surfcolor = getBackground();
        if ((style & LABEL) == 0 && !realcb) {
            // Only the exact state DOWN, meaning not hovered and enabled, darkens the surface to
            // 83%. Flat style brightens plain hover by 20%. Example: grey 200 becomes 166 or 240.
            if (i == DOWN) surfcolor = brighter(surfcolor, 0.83);
            else if ((style & NOHIDDEN3D) != 0 && i == MOUSEOVER) 
                surfcolor = brighter(surfcolor, 1.2);
	}
	Color darkerthanbg = surfcolor.darker();
	g.setFont(getFont());
	g.setColor(surfcolor);

        drawSurf(g, width, height);
	
        // Masking to 0 to 3 selects the label and icon position entries.
        i &= (DOWN | MOUSEOVER);
	int [ ] iconleft = this.iconleft;
	icontop[i] = iconleft[i] = depth;
	iconwidth = w; iconheight = h;
	new Dimension(w, h);
	if (haslabel) {
	    g.setColor(enabled ? Color.black : darkerthanbg);
	    int y = depth + labelascent;
	    // The label is centred vertically only when there is no icon. Otherwise it sits at the
	    // top.
	    if (!hasicon) y += (h - labelheight) / 2;
            FontMetrics fm = g.getFontMetrics(getFont());
            if (label[i] != null) {
                for (StringTokenizer st = new StringTokenizer(label[i], "\n");
                     st.hasMoreTokens();) {
                    String s = st.nextToken();
                    int lw = fm.stringWidth(s);
                    int x = depth, anchor = GridBagConstraints.CENTER;
                    Container p = getParent();
                    if (p != null) {
                        LayoutManager lm = p.getLayout();
                        if (lm != null && lm instanceof GridBagLayout) {
                            GridBagLayout gbl = (GridBagLayout)lm;
                            anchor = gbl.getConstraints(this).anchor;
                        }
                    }
                    if ((style & LABEL) == 0 || 
                            anchor == GridBagConstraints.NORTH || 
                            anchor == GridBagConstraints.SOUTH || 
                            anchor == GridBagConstraints.CENTER) {
                        x += (iconwidth - lw) / 2;
                    } else if (anchor == GridBagConstraints.EAST || 
                            anchor == GridBagConstraints.NORTHEAST || 
                            anchor == GridBagConstraints.SOUTHEAST) {
                        x += iconwidth - lw;
                    }
                    g.drawString(s, x, y);
                    y += fm.getAscent() + fm.getDescent(); 
                }
            }
	    // The icon area starts below the label rows.
	    icontop[i] += labelheight;
	    iconheight -= labelheight;
	}
	if (realcb) {
	    g.setColor(enabled ? Color.black : darkerthanbg);
	    // The box sits two bevels in from the corner. The cross is blue only when enabled.
	    g.drawRect(depth << 1, depth << 1, cbsize - 1, cbsize - 1);
	    if ((i & DOWN) != 0) {
		if (enabled) g.setColor(Color.blue);
		g.drawLine(crossX[0], crossX[1], crossX[4], crossX[5]);
		g.drawLine(crossX[6], crossX[2], crossX[3], crossX[7]);
	    }
	}
	if (hasicon) {
	    // A child graphics translated and clipped to the icon area. It is disposed at the end.
	    g = g.create(iconleft[i], icontop[i], iconwidth, iconheight);

        Molecule mol = getMol();
        // Bitmaps are indexed by the full state, including DISABLED, and centred.
        if (icons [state] != null) {
	        Image img = icons [state];
	        int wi = img.getWidth (null); 
	        int hi = img.getHeight(null);
	        g.drawImage(img, (iconwidth - wi) / 2, (iconheight - hi) / 2, null);
	    } else if (mol != null && painter != null) {
            // Bounds are read before the screen size is set. The scale multiplies the painter's
            // current scale, height first, then width. Example: bounds 100x80 into 60x40 gives
            // height factor 0.5; the width is then 50, so there is no second factor.
            Rectangle bounds = painter.getBounds();
            painter.setScreen(new Dimension(iconwidth, iconheight));
            // shrink the structure to fit into the icon area
            if (bounds.height > iconheight || bounds.width > iconwidth) {
                double hscale = bounds.height > iconheight ? (1.0 * iconheight / bounds.height) : 1.0;
                painter.setScale(painter.getScale() * hscale);
                double wscale = bounds.width * hscale > iconwidth ? (1.0 * iconwidth / (bounds.width * hscale)) : 1.0;
                painter.setScale(painter.getScale() * wscale);
            }
            if (rotshown) {
                // r is the larger icon dimension. Every other sector of width rotdphi is filled
                // around the projected molecule centre, starting at rotphic. A step of pi/6 gives
                // 6 filled sectors.
                int r; if ((r = iconwidth) < iconheight) r = iconheight;
                g.setColor(darkerthanbg);
                double q = 180 / Math.PI;
                for (double f = rotphic; f < Math.PI * 2 + rotphic; f += 2 * rotdphi) {
                    int x = (int)Math.round(Math.cos(f) * r);
                    int y = (int)Math.round(Math.sin(f) * r);

                    Point p = painter.calcGP(molcenter.x, molcenter.y, molcenter.z);
                    g.fillArc(p.x - r, p.y - r, 2 * r, 2 * r, 
                              (int)(f * q), (int)(rotdphi * q));
                }
            }

            // The molecule is drawn on the same tinted surface.
            painter.setBackground(surfcolor);
            MDocument doc = mol.getDocument();
            if (doc != null) {
                painter.paintDocument((Graphics2D) g, doc, null);
            } else {
                painter.paintMolecule((Graphics2D) g, mol);
            }
            // A disabled button gets a background wash at alpha 180 of 255 over the structure.
            if (!isEnabled()) {
                Color c = getBackground();
                c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
                g.setColor(c);
                g.translate(-(iconwidth - bounds.width) / 2, -(iconheight - bounds.height) / 2);
                g.fillRect(0, 0, width, height);
            } 
        }
            // Releases the child graphics made for the icon area.
            g.dispose();
	}
    }

    /**
     * Uses the icon geometry from the last paint for the current hover/down state. Example:
     * iconwidth 60, iconleft 2, x 40 gives ptrx 30 - 40 + 2 = -8.
     */
    protected final void evtc(int x, int y) {
        int s = state & (DOWN | MOUSEOVER);
	prevptrx = ptrx; prevptry = ptry;
        ptrx = (iconwidth / 2) - x + iconleft[s];
        ptry = (iconheight / 2) - y + icontop[s];
    }
    

    /**
     * Transforms molecule. 
     * 
     * @param tmatr transformation matrix. 
     */
    protected void transformMol(CTransform3D tmatr) {
    	// Rotates the stored molecule in place. Subclasses may override this.
    	theMolecule.transform(tmatr);
    }


    /**
     * Records the state that is now painted, so unchanged states skip repaints.
     */
    private void repaint1() {
	repaint();
	prevstate = state;
    }
    
    /**
     * Pointer angle and radius come from the icon-centred coordinates. Points nearer than a
     * quarter of the icon width are ignored.
     */
    private void rot() {
        double phi = Math.atan2(-ptry, ptrx);
        int r = (int)(Math.sqrt(
            (double)ptrx * (double)ptrx + (double)ptry * (double)ptry) + 0.5);
        
        if (! rotatable || r < iconwidth / 4) return;

        // d is the whole number of steps turned since the reference, kept in (-pi, pi], and is
        // applied only beyond half a step. Example: a 30° step and a 40° turn give q about 1.33,
        // so 30° is applied. rotphi0 then moves 30°, leaving 10° pending.
        if (rotmode) {
            final double pi2 = Math.PI * 2, min = rotdphi / 2;
            rotphic = phi + rotphi - rotphi0;
            double q = (rotphic - rotphi) / rotdphi;
            double d = Math.IEEEremainder(rotdphi * Math.round(q), pi2);
            if (d > Math.PI) d -= pi2;
            else if (d <= -Math.PI) d += pi2;
            if (d > min || d < -min) {
                transformMatrix.setRotation(0, 0, 1, d);
                transformMatrix.setRotationCenter(molcenter);
      	        transformMol(transformMatrix);
	      	        
                rotphi = Math.IEEEremainder(rotphi + d, pi2);
                if (rotphi > Math.PI) rotphi -= pi2;
                else if (rotphi <= -Math.PI) rotphi += pi2;

                rotphi0 += d;
            }
            rotshown = true;
            repaint();
        } else {
            // The first qualifying drag event records the pointer angle as reference and shows
            // nothing yet.
            rotmode  = true;
            rotshown = false;
            rotphi0  = phi;
            rotphic  = rotphi;
        }
    }
    
    
    /**
     * When a sansserif font has zero ascent, a Serif font of the same style and size replaces it.
     * The replacement comes from the shared cache, or is created and cached. super.setFont is used
     * because this class's setFont calls geom again.
     */
    private synchronized void geom() {
        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        int asc = fm.getAscent();

        // fall back to a cached serif font when the font has no ascent
        if (asc == 0 && font.getFamily().equals("sansserif")) {
            synchronized (fontcache) {
                Font found = null;
                for (int i = 0; i < fontcache.size() && found == null;i++) {
                    Font f = (Font)fontcache.elementAt(i);
                    if (f.getName().toLowerCase().equals("serif") && 
                            f.getStyle() == font.getStyle() && 
                            f.getSize() == font.getSize()) {
                        found = f;
                    }
                }
                if (found != null) {
                    font = found;
                } else {
                    font = new Font("Serif", font.getStyle(), font.getSize());
                    fontcache.addElement(font);
                }
            }
            super.setFont(font);
            asc = (fm = getFontMetrics(font)).getAscent();
        }
        
        // Height is one line per newline-separated row, with at least one row even without a
        // label. Example: ascent 11, descent 3, two rows gives 29, so cbsize is 25.
        int rows = 0;
        if (labelg != null) {
            labelascent = asc; labelwidth = 0;
            for (StringTokenizer st = new StringTokenizer(labelg, "\n");
                 st.hasMoreTokens();) {
                String s = st.nextToken();
                int w = fm.stringWidth(s);
                if (w > labelwidth) labelwidth = w;
             
                rows++;
            }
        }
        if (rows == 0) rows = 1;
        labelheight = (asc + fm.getDescent()) * rows + 1;

        cbsize  = labelheight - (depth << 1);
	// Builds a cross that was requested while cbsize was still 0.
	if (crossreq) mkCross();
    }

    /**
     * Each endpoint is depth plus a remainder of nextInt by depth, which lies in
     * -(depth-1)..depth-1. Entries 4 to 7 are moved past the box. The line pairs (0,1)-(4,5) and
     * (6,2)-(3,7) form the two diagonals.
     */
    private synchronized void mkCross() {
	if (cbsize == 0) {
	    crossreq = true;
	} else {
	    int d = depth, l = d + cbsize;
	    for (int i = 0; i < 8; i++) {
	        crossX[i] = d + (rnd.nextInt() % d);
	        if (i >= 4) crossX[i] += l;
	    }

	    crossreq = false;
	}
    }
    

    /**
     * Scales each channel and caps it at 255, dropping alpha. Example: 255 times 0.83 gives 211.
     */
    private static Color brighter(Color c, double f) {
	return new Color(Math.min((int)(c.getRed()   * f), 255),
			 Math.min((int)(c.getGreen() * f), 255),
			 Math.min((int)(c.getBlue()  * f), 255));
    }


    /**
     * Computes size of the painting area.
     *
     * @return dimension.
     */

    public static Dimension paintSize(Dimension dim) {
	// Removes both bevels, with a floor of 0. Example: 30x10 gives 26x6.
	int d = 2 * depth;
	int w = dim.width  > d ? dim.width  - d : 0;
	int h = dim.height > d ? dim.height - d : 0;
	return new Dimension(w, h);
    }

    /**
     * Icon index i is the state bit set, so states with the DISABLED bit use half-alpha black.
     */
    private void initTransient() {
		icons = new Image[8];
		for (int i = 0; i < iconData.length; i++) {
			Image icon = null;
			if (iconData[i] != null) {
				icon = mkImg(iconData[i], 
						(i & DISABLED) == 0 ?
						ICONBLACK_ENABLED : ICONBLACK_DISABLED);
			}
			icons[i] = icon;
		}
    	this.transformMatrix = new CTransform3D(); 
    }
    
    /**
     * The string length selects a square side: 15 gives 9, 25 gives 12, any other gives 20. The
     * first character is a digit giving bits per pixel. Each later character carries 6 bits:
     * digits 0-9, A-Z 10-35, a-z 36-61, '+' 62, '-' 63. With 1 bit per pixel, pixel i reads bit
     * i%6 of character i/6+1. Index 0 is transparent white and 1 is black, and indices 2 and 3
     * stay 0.
     */
    protected final Image mkImg(String s, int black) {
	int nx, n;
	switch (s.length()) {
	case 15: nx =  9; break;
	case 25: nx = 12; break;
	default: nx = 20; break;
	}
	n = nx * nx;

	int [ ] bm = new int [n], colors = new int [4];
	int bpp = s.charAt(0) - 0x30;
	int ppc = 6 / bpp;
	int mask = (1 << bpp) - 1;

	colors[0] = 0x00ffffff;
	colors[1] = black;

	for (int i = 0; i < n; i++) {
	    int c = s.charAt(i / ppc + 1);
	    int z = 
		c == '+' ? 62 : 
		c == '-' ? 63 : 
		c >= 'a' ? c + (36 - 'a') : 
		c >= 'A' ? c + (10 - 'A') : c - 0x30;
	    int ci = (z >> (bpp * (i % ppc))) & mask;
	    bm[i] = colors[ci];
	}

	MemoryImageSource mis =
	    new MemoryImageSource(nx, nx, bm, 0, nx);
	return createImage(mis);
    }

    /**
     * Restores the transient images and transform matrix after the serialized fields.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        
        in.defaultReadObject();
        initTransient();
    }

}

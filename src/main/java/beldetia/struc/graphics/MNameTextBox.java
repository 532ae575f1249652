/*
 * Text box for a molecule name whose width follows the measured text but is capped at a preferred
 * width, and whose text can hold superscripts marked as "^{...}". Two flags, autoResize and
 * autoAlign, start true and each switches itself off once the box's points are moved by setPoints
 * or transform. Those flags and the preferred width are also reachable as string attributes,
 * falling back to the parent's attributes for other keys. Serialization writes only this class's
 * four fields after a version byte and refuses streams with a higher version.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A molecule name text box is a multi-line, editable text.
 * The text object has a boundary rectangle which is only approximated
 * by the paint method.
 *
 * <p>
 * The associated graphic style is a text style, i.e. an instance of the
 * class MTextBoxStyle.  In that style, set the so called <em>font scale factor</em>
 * to scale the appearance of the text.
 */
public class MNameTextBox extends MTextBox {
        
    private static final long serialVersionUID = 6302424343157644471L;
    
    /**
     * Starts at -1 and is carried through copying and serialization; nothing in this class reads
     * it for any other purpose.
     */
    private transient long grinv = -1;
    private transient boolean autoResize = true;
    private transient boolean autoAlign = true;
    private transient double preferredWidth = 10;

    /**
     * Copies the four fields on top of the parent's copy so a clone keeps the same flags and
     * width.
     */
    protected MNameTextBox(MNameTextBox t) {
        super(t);
        grinv = t.grinv;
        autoResize = t.autoResize;
        autoAlign = t.autoAlign;
        preferredWidth = t.preferredWidth;
    }
    
    public MNameTextBox() {
        grinv = -1;
    }

    public Object clone() {
        return new MNameTextBox(this);
    }
    
    public void paint(Graphics2D g, CTransform3D t0, int flags, Color c, Color selc,
            Color focusc) {
        super.paint(g, t0, flags, c, selc, focusc);
    }

    public double calcWidth(Graphics2D g, double scale) {
        // Without a graphics context no text can be measured, so the preferred width is used as
        // is.
        if (g == null)
            return preferredWidth;
        
        // Starts at 0.4 and adds each section's measured width converted from AWT units; with font
        // scale 1 and one section measuring 15.4, w is 0.4 + 15.4/1.54 = 10.4, which the default
        // preferred width of 10 caps to 10.
        double w = 0.4;
        MTextDocument text = getTextDocument();
        for (int i = 0; i < text.getSectionCount(); i++) {
            MTextDocument.Section s = text.getSection(i);
            FontMetrics fm = s.getFontMetrics(g, text.getDefaultFont());
            // get character size in AWT coordinates
            //
            w += (fm.getStringBounds(s.getString(), g).getWidth() / (getFontScale() * 1.54));
        }
        
        // the width is limited by preferredWidth
        if (w < preferredWidth)
            return w;
        else
            return preferredWidth;
    }
    
    public void setAutoHeight(boolean v) {
        // Sets the field inherited from the parent text box.
        autoHeight = v;
    }
    
    public void setText(String s) {
        MTextDocument textDoc = getTextDocument();
        MTextAttributes simpleAttr = MTextAttributes.DEFAULT;
        // Superscript attributes are derived from the default ones, keeping their set, foreground,
        // base font and dx.
        MTextAttributes superscriptAttr = new MTextAttributes(simpleAttr.getSet(),
                1, simpleAttr.getForeground(),
                simpleAttr.getBaseFont(), 0.7,
                simpleAttr.getDx(), 0.6);
        // The old contents are cleared first, so an empty string leaves an empty document.
        textDoc.remove(0, textDoc.length());
        int fromIndex = 0;
        int begin = 0, end = 0;
        // Trace for "CH^{3}x": "CH" is appended plain, "3" as superscript, fromIndex becomes 6,
        // the next search finds no "^{", and "x" is appended plain below.
        while( fromIndex < s.length() && begin != -1 && end != -1 ) {
            begin = s.indexOf("^{", fromIndex);
            if( begin != -1 ) {
                end = s.indexOf("}", begin);
                textDoc.append(s.substring(fromIndex, begin), simpleAttr);
                if( end != -1 && begin < end ) {
                    textDoc.append(s.substring(begin + 2, end), superscriptAttr);
                }
                // When no closing brace follows, fromIndex moves to the "^{" and end becomes -1,
                // which ends the loop; the text from "^{" onward is then appended as plain text.
                if( end != -1 )
                    fromIndex = end + 1;
                else
                    fromIndex = begin;
            }
        }
        // The trailing plain text is appended when the scan stopped because no further "^{"
        // or no closing brace was found.
        if( begin == -1 || end == -1 )
            textDoc.append(s.substring(fromIndex, s.length()), simpleAttr);
    }

    public long getGrinv() {
        return grinv;
    }

    public void setGrinv(long grinv) {
        this.grinv = grinv;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public boolean isAutoAlign() {
        return autoAlign;
    }

    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }
    
    public double getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(double preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    public void transform(CTransform3D t, int whattransform,
                          CTransform3D trot) {
        DPoint3 p = null;
        // The location of point 0 is remembered before the transform so any movement can be
        // detected afterwards.
        if (autoAlign && getPointCount() > 0)
            p = getPoint(0).getLocation();
        super.transform(t,whattransform,trot);
        // Once point 0 has moved, autoAlign stays off until it is set again.
        if (autoAlign && getPointCount() > 0 &&
            !p.equals(getPoint(0).getLocation()))
            autoAlign = false;
    }

    public void setPoints(MPoint[] p) {
        // If autoResize, turn it off when any point
        // location differs from the old one.
        MPoint[] ref = null;
        // The old points are captured before replacing them so each new point can be compared with
        // its predecessor at the same index.
        if (autoResize)
            ref = getPoints();
        super.setPoints(p);
        if (autoResize) {
            for (int i=getPointCount()-1; i>=0; --i)
                if (!ref[i].getLocation().equals(getPoint(i).getLocation()))
                    autoResize = false;
        }
    }

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("autoResize");
        l.add("autoAlign");
        l.add("preferredWidth");
    }

    public String getAttribute(String s) {
        // The parent's value takes precedence, so a key the parent also answers never reaches the
        // checks below.
        String v = super.getAttribute(s);
        if (v != null)
            return v;
        if (s.equalsIgnoreCase("autoResize"))
            return autoResize ? "true" : "false";
        if (s.equalsIgnoreCase("autoAlign"))
            return autoAlign ? "true" : "false";
        if (s.equalsIgnoreCase("preferredWidth"))
            return String.valueOf(preferredWidth);

        return null;
    }

    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("autoResize")) {

            // Values are matched ignoring case; anything other than true or false is rejected with
            // IllegalArgumentException.
            if (v.equalsIgnoreCase("true"))
                autoResize = true;
            else if (v.equalsIgnoreCase("false"))
                autoResize = false;
            else

                throw new IllegalArgumentException("invalid autoResize attribute " + v);

        } else if (s.equalsIgnoreCase("autoAlign")) {

            if (v.equalsIgnoreCase("true"))
                autoAlign = true;
            else if (v.equalsIgnoreCase("false"))
                autoAlign = false;
            else
                throw new IllegalArgumentException("invalid autoAlign attribute " + v);

        } else if (s.equalsIgnoreCase("preferredWidth")) {
            // Double.valueOf throws NumberFormatException for a value that is not a number.
            preferredWidth = Double.valueOf(v);
            
        } else
            super.setAttribute(s, v);
    }

    public String getPreBreakingChars() {
        return "[{(";
    }

    public String getBreakingChars() {
        return " \t-]}),";
    }

    /**
     * All fields are transient, so this explicit write is their only persistence; the order here
     * must match readObject.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        oos.writeByte(version);
        oos.writeLong(grinv);
        oos.writeBoolean(autoResize);
        oos.writeBoolean(autoAlign);
        oos.writeDouble(preferredWidth);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is understood; a larger version byte means a format this class cannot
        // read.
        if (version > 0)
            throw new IOException(
                    "Cannot deserialize text object with future version (" + version
                            + ")");
        grinv = ois.readLong();
        autoResize = ois.readBoolean();
        autoAlign = ois.readBoolean();
        preferredWidth = ois.readDouble();
    }
}

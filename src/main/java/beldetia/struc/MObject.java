package beldetia.struc;

import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A class for a graphical object associated with a molecular
 * document (<tt>MDocument</tt>).
 * 
 * 
 * @see MDocument
 * @see MObjectContainer
 */
public abstract class MObject implements Serializable, Cloneable {

    /**
     * Fields are transient and written by hand in writeObject/readObject, so changing the stream
     * layout there, not the field list, is what breaks old serialized data.
     */
    private static final long serialVersionUID = 2435517510938087080L;

    /**
     * Paint option: produce anti-aliased image.
     * 
     * @see #paint
     */
    public final static int PAINT_ANTIALIAS = 1;

    /**
     * Paint option: tell painters that the object is "focused", i.e. the mouse
     * is over it.
     * 
     * @see #paint
     */
    public final static int PAINT_FOCUSED = 2;

    /**
     * Transformation option: distort.
     * 
     * @see #transform
     */
    public final static int TRANSFORM_DISTORT = 1;

    /**
     * Color of object. Could be <tt>null</tt> in which case the current color
     * in graphics context will be used.
     */
    private transient Color color;

    /**
     * Color of some lines in object (e.g. the forward and reverse arrow lines
     * in a reaction arrow). Could be <tt>null</tt> in which case the current
     * color in graphics context will be used.
     * Note that if this is <tt>null</tt>, lines are drawn with color set with
     * {@link #setColor}.
     */
    private transient Color lineColor;

    /**
     * Background color of object. Could be <tt>null</tt> if the object
     * doesn't have the notion of a background. Use <tt>hasBackground</tt> to
     * decide whether an object has a background.
     */
    private transient Color background;

    /**
     * True if this object is considered selected.
     */
    private transient boolean selected;

    /**
     * Creates an object with the specified colors.
     * 
     * @param c
     *            color value
     * @param lc
     *            line color value
     * @param bg
     *            background (fill) color value
     */
    protected MObject(Color c, Color lc, Color bg) {
        // Any of the three colors may be null; null means the graphics context's current color is
        // used at painting.
        color = c;
        lineColor = lc;
        background = bg;
        selected = false;
    }

    /**
     * Copy constructor. Copies the colors and the selection state.
     */
    protected MObject(MObject o) {
        // Color references are shared with the source, not duplicated; java.awt.Color is
        // immutable, so sharing is harmless.
        color = o.color;
        lineColor = o.lineColor;
        background = o.background;
        selected = o.selected;
    }

    public abstract Object clone();

    /**
     * Returns true if this object does not contain data (coordinates,
     * vertices etc.).
     * The implementation here returns false.
     * 
     * @return true if it is empty
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returns true if this object is a child to the specified one. For
     * example if the specified argument is an MMolecule and 'this' is one of
     * its atom, the method should return true.
     * The implementation here returns false.
     * 
     * @param parent a parent or grandparent of this object
     * @return true iff this is a child of the specified parent
     * @see #checkValidity
     */
    public boolean isChildOf(MObject parent) {
        return false;
    }

    /**
     * Checks internal (application) validity of the object and resolves object
     * references, fills invObj with objects that failed.
     * The implementation here returns true.
     * 
     * @param doc document where the object will be added
     * @param invObj invalid objects are placed into this collection.
     * <tt>null</tt> can be specified if collecting is unnecessary
     * @return true if it is valid
     * @see MDocument#addObject
     */
    public boolean checkValidity(MDocument doc, Collection invObj) {
        return true;
    }

    /**
     * Removes a child MObject. The implementation here does nothing.
     * 
     * @param obj to be removed
     */
    public void removeChild(MObject obj) {
    }

    /**
     * Returns true if the specified atom is part of the object.
     * The implementation here returns false.
     * 
     * @param atom to check
     * @return true iff it contains the 'atom'
     */
    public boolean containsAtom(MolAtom atom) {
        return false;
    }

    /**
     * Replaces an atom reference with another one. Used to keep the
     * connectivity when deep cloning results in multiple copies of the same
     * atom. The implementation here does nothing.
     * 
     * @param orig original atom
     * @param atom replacement
     */
    public void replaceAtom(MolAtom orig, MolAtom atom) {
    }

    /**
     * Returns true if this mobject instance can be transformed with a
     * CTransform3D.
     * The implementation returns true.
     * 
     * @return true it it is transformable
     */
    public boolean isTransformable() {
        return true;
    }

    /**
     * If this method returns true, this MObject can be selected by MDocument
     * if it is contained by another MObject. The implementation returns false.
     */
    public boolean isInternalSelectable() {
        return false;
    }

    /**
     * Returns true if this MObject can currently be selected. MObjects that
     * need some data in order to be displayed should override this to return
     * false if they can't be displayed with the present data.
     */
    public boolean isSelectableNow() {
        // returning true seems reasonable,
        // but this is not relevant for most MObjects
        return true;
    }

    /**
     * Notifies the object that it becomes valid in a MDocument. This can
     * be used to initialize some properties of the object.
     * The implementation here does nothing.
     * 
     * @see #checkValidity
     */
    public void addNotify() {
    }

    /**
     * Notifies the object that it is removed from a MDocument.
     * The implementation here does nothing.
     */
    public void removeNotify() {
    }

    /**
     * Returns the number of 'selectable' points that describe this object. For example in a
     * 3-point bracket this is 3.
     * 
     * @return point count
     */
    public abstract int getPointCount();

    /**
     * Returns MPoint instance of the specified index. It isn't necessarily a
     * live data source, modifications of the point need not reflect on the object.
     * 
     * @param index the point's index
     * @return MPoint
     */
    public abstract MPoint getPoint(int index);

    /**
     * Returns the number of MPoint refs in the MObject. Generally used with getPointRef
     * for iterating on all the points of the MObject.
     * 
     * @see #getPointRef(int,CTransform3D)
     */
    public int getPointRefCount() {
        return 0;
    }

    /**
     * Extends the bounding rectangle {xmin, ymin, xmax, ymax} with the
     * transformed point references of this object.
     */
    public void updateBoundingRect(final double[] xyminm,
    		final CTransform3D pretrf) {
    	// Only point references are visited, so an object with getPointRefCount() == 0 leaves the
    	// rectangle unchanged.
    	final int n = getPointRefCount();
        for (int i = 0; i < n; i++) {
            // pretrf is passed to getPointRef and then also applied to the copied location; the
            // returned copy is transformed, so the object's own coordinates stay unchanged.
            final DPoint3 p = getPointRef(i, pretrf).getLocation();
            // pretrf must be non-null here whenever there is at least one point reference.
            pretrf.transform(p);
            
        	// The array is read and updated in place as {xmin, ymin, xmax, ymax}; the caller must
        	// seed it, e.g. with +inf/-inf, for the first point to win.
        	if (p.x < xyminm[0]) {
        		xyminm[0] = p.x;
        	}
        	if (p.y < xyminm[1]) {
        		xyminm[1] = p.y;
        	}
        	if (p.x > xyminm[2]) {
        		xyminm[2] = p.x;
        	}
        	if (p.y > xyminm[3]) {
        		xyminm[3] = p.y;
        	}
        }
    }
    
    /**
     * Returns the reference of the point which can be modified. Modifications
     * reflect on the object. The implementation here throws
     * ArrayIndexOutOfBoundsException since there are no point references.
     * 
     * @see #getPointRefCount
     */
    public MPoint getPointRef(int index, CTransform3D trot) {
        throw new ArrayIndexOutOfBoundsException("No point references in object");
    }

    /**
     * Adds the known attribute keys to the specified list: "color",
     * "background" and "lineColor".
     * 
     * @param keys the result
     */
    public void addAttributeKeys(List<String> keys) {
        keys.add("color");
        keys.add("background");
        keys.add("lineColor");
    }

    /**
     * Adds the keys of attributes of type CDATA to the specified list.
     * The implementation here adds nothing.
     * 
     * @param keys the result
     */
    public void addCdataAttributeKeys(List<String> keys) {
    }

    /**
     * Returns the attribute specified by a key. The known keys are "color",
     * "background" and "lineColor"; the color is returned as a string of
     * hexadecimal code like #rrggbb (red, green, blue).
     * 
     * @param key the name of the attribute
     * @return the attribute specified by a key, or null for an unknown key
     */
    public String getAttribute(String key) {
        // Keys match case-insensitively, so "COLOR" and "color" are the same attribute.
        if (key.equalsIgnoreCase("color")) {
            return ColorParser.toString(color);
        } else if (key.equalsIgnoreCase("background")) {
            return ColorParser.toString(background);
        } else if (key.equalsIgnoreCase("lineColor")) {
        	return ColorParser.toString(lineColor);
        }
        // Unknown keys give null rather than an exception, unlike setAttribute which silently
        // ignores them.
        return null;
    }

    /**
     * Sets the attribute specified by a key. The known keys are "color",
     * "background" and "lineColor".
     * The value is a string of hexadecimal code like #rrggbb (red, green, blue)
     * 
     * @param key the name
     * @param setting the value
     */
    public void setAttribute(String key, String setting) {
        if (key.equalsIgnoreCase("color")) {
            // makeColor throws IllegalArgumentException on a bad value, and the field keeps its
            // old color in that case.
            color = makeColor(setting);
        } else if (key.equalsIgnoreCase("background")) {
            background = makeColor(setting);
        } else if (key.equalsIgnoreCase("lineColor")) {
        	lineColor = makeColor(setting);
        }
    }

    /**
     * Transforms the location of the object with the specified transformation.
     * 
     * @param transform transformation
     * @param options options
     * @param invRefRotator for converting screen->object coordinates
     */
    public abstract void transform(CTransform3D transform, int options, CTransform3D invRefRotator);

    /**
     * Returns the center of the object, transformed by the specified transform.
     * On return, dpoint will contain transformed coordinates.
     * 
     * @param dpoint result will be placed in it
     * @param transform transform
     */
    public abstract void calcCenter(DPoint3 dpoint, CTransform3D transform);

    /**
     * Calculates distance of (x,y) from the object. This is used
     * to select graphic objects by clicking.
     */
    public double distanceFrom(double x, double y) {
        return distanceFrom(x, y, null);
    }

    /**
     * Calculates distance of (x,y) from the object, which is transformed
     * with the optional specified transformation.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param transform transformation
     * @return distance
     */
    public abstract double distanceFrom(double x, double y, CTransform3D transform);

    /**
     * Paints the object to the specified graphics transformed by
     * <tt>transform</tt>.
     * <p/>
     * For this class this method only sets the color of the graphics if
     * a color is specified.
     * 
     * @param g graphics
     * @param transform transformation
     * @param options painter option
     * @param color - Color of object. Could be <tt>null</tt> in which case the color currently
     * set in graphics context will be used.
     * @param selectColor - Color of selected object. The object should be primarily drawn
     * with this color
     * @param focusColor - Color of "focused" object. Focused object is an object pointed
     * to by mouse
     */
    public void paint(Graphics2D g, CTransform3D transform, int options,
                      Color color, Color selectColor, Color focusColor) {

        // A null color leaves the graphics color as it is, so subclasses paint with whatever the
        // caller set.
        if (color != null) {
            g.setColor(color);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns true if this object is a reaction arrow. The implementation
     * here returns false.
     */
    public boolean isReactionArrow(MoleculeGraph parent) {
        return false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     *  unselects all contents of this object without changing the
     *  selection status of this object
     */
    public void unselectContents() {

    }

    public Color getColor() {
        return color;
    }


    public void setColor(Color c) {
        color = c;
    }


    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    /**
     * Returns false if the current color(s) of this object will be ignored at
     * painting.
     * <p/>
     * Note that if you decide to return false here you should also override
     * {@link #setColor} to prevent modifying the object's color.
     */
    public boolean hasColor() {
        return false;
    }

    /**
     * Returns true if object has lineColor. In this case, lines are drawn with this color,
     * and the rest of the object with the one set by color.
     */
    public boolean hasLineColor() {
    	return false;
    }
    
    /**
     * Returns true if object has background color.
     */
    public boolean hasBackground() {
        return false;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color bg) {
        background = bg;
    }

    /**
     * This method performs additional tasks upon cloning. It is called on the cloned objects
     * after they have been copied from olddoc to newdoc.
     * The implementation here does nothing.
     */

    public void finishCloning(MDocument olddoc, MDocument newdoc) {
    }

    /**
     * Returns the default string form of the object without the package name.
     */
    public String toString() {
        String r = super.toString();
        int i = r.lastIndexOf('.');
        // For "beldetia.struc.MPoint@1a2b", the last '.' is before "MPoint", giving "MPoint@1a2b";
        // with no '.', the string is returned whole.
        return i >= 0 ? r.substring(i + 1) : r;
    }

    /**
     * Writes the object to an output stream.
     * @serialData current version: <br>
     * &nbsp; byte version <br>
     * &nbsp; byte flag (if bit0 is set color is defined, bit1 set lineColor is defined, bit2 set background is defined) <br>
     * &nbsp; int color value (optional) <br>
     * &nbsp; int lineColor value (optional) <br>
     * &nbsp; int background value (optional) <br>
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version byte; readObject rejects anything above 0, so raising it makes older readers
        // fail on new streams.
        oos.writeByte(0);

        // One bit per optional color, so a null color costs no int in the stream.
        byte f = 0;

        if (color != null) {
            f |= 0x01;
        }

        if (lineColor != null) {
            f |= 0x02;
        }

        if (background != null) {
            f |= 0x04;
        }

        // The flag must precede the ints: the reader needs it to know which of the three ints
        // follow, and they must appear in color, lineColor, background order.
        oos.writeByte(f);

        if ((f & 0x01) != 0) {
            // getRGB includes the alpha byte in the high 8 bits.
            oos.writeInt(color.getRGB());
        }

        if ((f & 0x02) != 0) {
            oos.writeInt(lineColor.getRGB());
        }

        if ((f & 0x04) != 0) {
            oos.writeInt(background.getRGB());
        }
    }

    /**
     * Builds the object from an input stream.
     * @see #writeObject
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // readByte is signed, so versions written as 128..255 read as negative and pass this
        // check.
        final int version = ois.readByte();

        if (version > 0) {
            throw new IOException("Cannot deserialize paintable object with future version (" + version + ")");
        }

        final int f = ois.readByte();

        if ((f & 0x01) == 0) {
            color = null;
        } else {
            int rgb = ois.readInt();

            // The one-argument Color constructor drops the alpha byte, so a translucent color
            // reads back fully opaque.
            color = new Color(rgb);
        }

        if ((f & 0x02) == 0) {
        	lineColor = null;
        } else {
            int rgb = ois.readInt();

            lineColor = new Color(rgb);
        }

        if ((f & 0x04) == 0) {
            background = null;
        } else {
            int rgb = ois.readInt();

            background = new Color(rgb);
        }
    }

    protected static Color makeColor(final String key)
            throws IllegalArgumentException {
        // Only "#" plus hex is accepted, e.g. "#ff0000" gives red; a null key throws
        // NullPointerException before this check.
        if (key.startsWith("#")) {
            try {
                // parseInt accepts a sign, so "#-1" parses; values wider than 24 bits keep only
                // their low 24 bits in the Color.
                int rgb = Integer.parseInt(key.substring(1), 16);
                return new Color(rgb);
            } catch (NumberFormatException ex) {
            }
        }

        // Reached both for a missing "#" and for a hex part that fails to parse.
        throw new IllegalArgumentException("bad color value " + key);
    }
}

package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Serializable font wrapper class.
 */
public class MFont implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -7769715209509613515L;

    /**
     * Maps lower-case family names to the name passed on to the AWT font factory; it is filled
     * only in the static block, and a family with no entry is used as given.
     */
    private static final Properties FONT_FAMILY_HASH = new Properties();

    private static final HashMap STYLE_HASH;

    public static final int PLAIN = 0;
    public static final int BOLD  = 1;
    public static final int ITALIC = 2;


    static {
        String jver    = System.getProperty("java.version");
        String os      = System.getProperty("os.name");
        String vendor = System.getProperty("java.vendor");
        
        // Only very old runtimes get the "sansserif" alias; on all other runtimes the map stays
        // empty.
        boolean netscape = vendor.equals("Netscape Communications Corporation");
        boolean java10   = (jver.startsWith("1.0") ||
                            netscape && 
                            (jver.equals("1.1.2") ||
                             jver.equals("1.1.5") && os.equals("Mac OS")));
        if (java10)
            FONT_FAMILY_HASH.put("sansserif", "Helvetica"); 

        HashMap h = new HashMap();

        // The empty style token parses as PLAIN, so "Serif--12" is accepted as a plain 12 point
        // font.
        h.put("",          new Integer(0));
        h.put("PLAIN",     new Integer(0));
        h.put("BOLD",      new Integer(1));
        h.put("ITALIC",    new Integer(2));
        // Keys are upper case because the parser upper-cases the token; BOLDITALIC is the combined
        // value 3, the same as BOLD|ITALIC.
        h.put("BOLDITALIC",new Integer(3));
        STYLE_HASH = h;
    }


    /**
     * All fields are transient because writeObject and readObject store them by hand; awtFont is
     * only a cache and is never written.
     */
    private transient String theFamily;
    private transient short theStyle;
    private transient double theSize;
    private transient Font awtFont;


    /**
     * Construct an <code>MFont</code> from the given font parameters.
     *
     * @param family the family name of the font; may be one of the
     *               family names from
     *               <code>java.awt.GraphicsEnvironment.getAvailableFontFamilyNames()</code>,
     *               or a logical font name
     * @param style the style of the font, may be any combination of 
     *              <code>PLAIN</code>,<code>BOLD</code>, and <code>ITALIC</code>
     * @param size size of the font
     */
    public MFont(String family, int style, double size) {
        theFamily = family;
        theStyle = (short)style;
        theSize = size;
        awtFont = null;
    }

    /**
     * Construct an <code>MFont</code> from a string representation.
     * The string representation is a simplified version
     * of the one defined by Java ("family-style-size"),
     * and the style has only the values above, for simplicity.
     */
    public MFont(String desc) throws IllegalArgumentException {
        String family = null;
        int isize = -1;
        int style = PLAIN;
        // Takes the first dash pair whose middle token is a known style, so family names may
        // contain dashes: "Sans-Serif-BOLD-10" gives family "Sans-Serif", style 1, size 10.
        for (int i = 0; i < desc.length(); i++)
            if (desc.charAt(i) == '-') {
                int k = desc.indexOf('-',i+1);
                if (k > i) {
                    String s = desc.substring(i+1,k).toUpperCase();
                    Object o;
                    if ((o = STYLE_HASH.get(s)) != null) {
                        family = desc.substring(0,i).trim();
                        // Holds the index just past the second dash where the size text begins; -1
                        // means no style token was found.
                        isize = k+1;
                        style = o != null ?  
                            ((Integer)o).intValue() : 
                            PLAIN;
                        break;
                    }
                }
            }
        if (family == null || family.length()==0)
            throw new IllegalArgumentException("font definition " +
                                               desc + 
                                               " does not contain a valid family name");
        if (isize < 0)
            throw new IllegalArgumentException("font definition " +
                                               desc + 
                                               " does not contain a valid style");
        double size;
        try {
            // Everything after the style dash must parse as a double, so "Serif-PLAIN-12pt" fails
            // here while "Serif-PLAIN-12.5" gives 12.5.
            size = Double.valueOf(desc.substring(isize)).doubleValue();
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("font definition " +
                                               desc + 
                                               " does not contain a valid size");
        }
        
        theFamily = family;
        theStyle = (short)style;
        theSize = size;
        awtFont = null;
    }

    public MFont(MFont f) {
        theFamily = f.theFamily;
        theStyle = f.theStyle;
        theSize = f.theSize;
        // Shares the cached AWT font instead of rebuilding it; the other fields are copied by
        // value.
        awtFont = f.awtFont;
    }

    public MFont(Font f) {
        theFamily = GraphicsUtil.getFontFamily(f);
        theStyle = (short)f.getStyle();
        theSize = GraphicsUtil.getSizeFloat(f);
        awtFont = f;
    }

    public String getFamily()     { return theFamily; }

    public int getStyle()         { return theStyle;  }

    public double getSizeDouble() { return theSize;   }

    public boolean isBold() {
        return ((theStyle & BOLD) != 0);
    }

    public boolean isItalic() {
        return ((theStyle & ITALIC) != 0);
    }


    /**
     * Builds the AWT font lazily and caches it, so it follows the family, style and size set at
     * construction.
     */
    public Font getAWTFont() {
        Font f = awtFont;
        if (f == null) {
            String s = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
            if (s == null)
                s = theFamily;
            awtFont = f = GraphicsUtil.newFont(s,theStyle,(float)theSize);
        }
        return f;
    }

    /**
     * Writes the "family-style-size" form that the string constructor reads back; style 3 comes
     * out as "BOLDITALIC" and size 12.0 as "12".
     */
    public String getString() {
        StringBuffer sb = new StringBuffer(getFamily());
        sb.append('-');
        int style = getStyle();
        if (style == PLAIN) {
            sb.append("PLAIN");
        } else {
            if ((style & BOLD)!=0)
                sb.append("BOLD");
            if ((style & ITALIC)!=0)
                sb.append("ITALIC");
        }
        sb.append('-');
        sb.append(sizeToString(getSizeDouble()));
        return sb.toString();
    }

    /**
     * Compares this font to the specified object.
     * The result is <code>true</code> if and only if the argument is not null and
     * is an <code>MFont</code> object having the same font parameters
     * as this object.
     *
     * @param o the object to compare with this font
     */
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o == null || !(o instanceof MFont))
            return false;
        MFont f = (MFont)o;
        // Sizes are compared exactly, so 12.0 and 12.000001 are different fonts; the cached AWT
        // font is ignored.
        return (getFamily().equals(f.getFamily())
                && getStyle() == f.getStyle()
                && getSizeDouble() == f.getSizeDouble());
    }

    public int hashCode()
    {
        long bits = theSize == 0.0 ? 0L : Double.doubleToLongBits(theSize);
        return (theFamily.hashCode() * 31 + theStyle) * 31 + (int)(bits ^ (bits >>> 32));
    }

    /**
     * Create a copy of this font.
     */
    public MFont cloneMFont()
    {
        return new MFont(this);
    }

    /**
     * Create a copy of this font.
     */
    public Object clone()
    {
        return cloneMFont();
    }

    public static String sizeToString(double size) {
        // For 10.0 this gives "10"; for 10.5 the rounding differs and the result is "10.5".
        double intsize = Math.round(size);
        // whole sizes within the int range are written without a fraction
        if (size == intsize && intsize >= Integer.MIN_VALUE && intsize <= Integer.MAX_VALUE)
	    return String.valueOf((int)intsize);
        return String.valueOf(size);
    }

    private void writeObject(ObjectOutputStream oos)
        throws IOException {
        int version = 0;
        // The version byte comes first so readObject can refuse a stream written by a later
        // format.
        oos.writeByte(version);
        oos.writeUTF(theFamily);
        oos.writeShort(theStyle);
        oos.writeDouble(theSize);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        
        int version = ois.readByte();
        // Version 0 is the only format this class reads; a larger number is refused instead of
        // being misread.
        if (version > 0)
            throw new IOException("Cannot deserialize font wrapper object with future version (" +
                                  version + ")");
        theFamily = ois.readUTF();
        theStyle = ois.readShort();
        theSize = ois.readDouble();
    }
}

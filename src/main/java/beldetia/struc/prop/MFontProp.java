package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MProp</tt> subclass which holds a <tt> Font</tt> value.
 */
public class MFontProp extends MProp {

	/**
	 * The MFont value associated with this <tt>MFontProp</tt> instance.
							 */
    private transient MFont fontValue;

    static final long serialVersionUID = 2369581307328116455L;
    
	/*************************************************************************
	 * C'Tors
	 *************************************************************************/

	/**
	 * convenience constructor which constructs MFont object from a Font
	 * @throws NullPointerException if null is given as argument
   	 */
	public MFontProp(Font f) {
		if (f == null) {
			throw new NullPointerException("MFontProp cannot be created "+
					"with null argument.");
		}
		// Every constructor makes its own MFont, so the property never shares the font it was
		// given.
		this.fontValue = new MFont(f);
	}
	
	/**
	 * constructor from a String representation of the font
	 */ 
	public MFontProp(String fntStr) {
		this.fontValue = new MFont(fntStr);
	}

	/**
	 * creates MFontProp by cloning an MFont
	 */
	public MFontProp(MFont font) {
		this.fontValue = new MFont(font);
	}
	
	
	/*************************************************************************
	 *   Methods
	 *************************************************************************/

	/**
	 * Returns the String associated with this <tt> MFontProp</tt>.
	 */
	public String convertToString(String fmt, int flags) {
		return fontValue.getString();
	}

	/**
	 * Returns the MFont of this property.
	 */
	public MFont getFont() {
		return this.fontValue;
	}
    
	/**
	 * Returns the <tt> MFont</tt> object associated with this <tt> MFontProp</tt>.
	 */
	public Object getPropValue() {
		return fontValue;
	}

	/**
	 * Returns "mfont".
	 */
    public String getPropType() {
		return "mfont";
	}

    /**
	 * Returns "mfont".
	 */
    public String getPropXSDType() {
		return "mfont";
	}

    /**
	 * Clones an <tt> MFontProp</tt> by creating a new instance
	 * with a copy of the MFont object.
	 */
	public MProp cloneProp() {
		// The copy comes from the MFont copy constructor, not from the shared instance.
		return new MFontProp(fontValue);
	}

   /**************************************************************************
	* Serialization
	**************************************************************************/

	/**
	 * Reads the String from an <tt> ObjectInputStream</tt>;
	 * parses it into MFont object, and associate it with the <tt> MProp</tt>.
	 */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The font is kept in its string form; readObject and writeObject must agree on a single
        // UTF string.
        String fontStr = in.readUTF();
        fontValue = new MFont(fontStr);
    }

	/**
	 * Gets the String from the MFont value, and writes it to an <tt> ObjectOutputStream</tt>.
	 */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Serialization relies on convertToString ignoring both of its arguments.
        out.writeUTF(convertToString(null, 0));
    }
}

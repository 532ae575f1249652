package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <tt>MProp</tt> subclass which holds a boolean value.
 */
public class MBooleanProp extends MProp {

    private static final long serialVersionUID = -5366978422380739811L;

    /*************************************************************************
    *  Fields
    *************************************************************************/

    /**
     * The boolean value associated with this <tt>MBooleanProp</tt> instance.
     */
    private transient boolean booleanValue;


   /*************************************************************************
    * C'Tors
    *************************************************************************/

    /**
     *Creates a boolean property.
     */
    public MBooleanProp(boolean value) {
		// The value is transient and written by writeObject, so the stream format is a single
		// boolean.
		booleanValue = value;
    }

    /**
     *Parses boolean property value.
     *
     * @param value String representation of boolean value, heeds case-insensitivity constant of Boolean.valueOf
     * @throws NullPointerException if null is given as argument
     */
    public MBooleanProp(String value) {
		if (value == null) {
			throw new NullPointerException("MBooleanProp cannot be created with null argument");
		}
		// Only the text "true", ignoring case, gives true; any other non-null text gives false.
		booleanValue = Boolean.valueOf(value).booleanValue();
    }


   /************************************************************************
    *  Methods
    ************************************************************************/

    /**
     * Converts the boolean value to a <tt>String</tt> according the given format and flags.
     * @param fmt ignored
     * @param flags ignored
     */
    @Override
	public String convertToString(String fmt, int flags) {
		return String.valueOf(booleanValue);
    }


	/**
	 *Returns the boolean value of this MBooleanProp.
	 */
	@Override
	public Object getPropValue() {
		// A new Boolean wrapper is built on every call.
		return new Boolean(booleanValue);
	}

	/**
	 * Returns the boolean value of this MBooleanProp.
	 */
	public final boolean booleanValue() {
		return booleanValue;
	}

	/**
	 * Returns the string "boolean"
	 */
	@Override
	public String getPropType() {
		return "boolean";
	}
	
	/**
	 * Returns "boolean".
	 */
    @Override
	public String getPropXSDType() {
		return "boolean";
	}
	
	/**
	 * Deep clone
	 */
	@Override
	public beldetia.struc.MProp cloneProp() {
		// A boolean needs no deep copy, so a new holder is enough.
		return new MBooleanProp(this.booleanValue);
	}
	
	/**
	 * @return {@link MBooleanProp#cloneProp()}
	 */
    @Override
    public Object clone() {
        return cloneProp();
    }

   /**************************************************************************
    * Serialization
    **************************************************************************/

    /**
     *Sets the boolean value this <tt>MBooleanProp</tt> is associated with.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// This must read exactly what writeObject writes; changing either side breaks older
		// streams.
		booleanValue = in.readBoolean();
    }


    /**
     *Writes the boolean value associated with this <tt>MBooleanProp</tt>.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeBoolean(booleanValue);
    }

}

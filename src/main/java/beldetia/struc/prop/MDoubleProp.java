package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  <tt> MProp</tt> subclass which holds a <tt> double</tt> value.
 */
public class MDoubleProp extends MProp {

    private static final long serialVersionUID = -1221776439131689653L;

    /*************************************************************************
     *  Fields
     *************************************************************************/

    /**
     * The <tt> double</tt> value associated with this <tt> MDoubleProp</tt> instance.
     */
    private transient double doubleValue;


    /*************************************************************************
     * C'Tors
     *************************************************************************/

    /**
     *Creates an double property.
     */
    public MDoubleProp(double value) {
        doubleValue = value;
    }

    /**
     *Parses double property value. Leading and trailing spaces are stripped.
     *
     * @param sval String representation of double value
     * @throws MolFormatException if parsing is unsuccessful
     **/
     public MDoubleProp(String sval) throws MolFormatException {
         try {
             // Surrounding whitespace is trimmed; a null string throws NullPointerException, not
             // MolFormatException.
             this.doubleValue = Double.valueOf(sval.trim()).doubleValue();
         } catch (NumberFormatException ex) {
             throw new MolFormatException(ex);
         }
     }

   /************************************************************************
    *  Methods
    ************************************************************************/

    public String convertToString(String fmt, int flags) {
        // The text form is Double.toString, so NaN and Infinity come out as words.
        return Double.toString(doubleValue);
    }

    /**
     * Returns the <tt> double</tt> value of this <tt> MDoubleProp</tt> instance.
     */
    public Object getPropValue() {
        return new Double(doubleValue);
    }

    /**
     * Returns the <tt> double</tt> value of this <tt> MDoubleProp</tt> instance.
     */
    public final double doubleValue() {
        return doubleValue;
    }

    public String getPropType() {
        return "double";
    }
    
    /**
     * Returns "double".
     */
    public String getPropXSDType() {
        return "double";
    }
    
    /**
     * Deep clone
     */
    public beldetia.struc.MProp cloneProp() {
        return new MDoubleProp(doubleValue());
    }

	/**
	 * @return {@link MDoubleProp#cloneProp()}
	 */
    public Object clone() {
        return cloneProp();
    }

   /**************************************************************************
    * Serialization
    **************************************************************************/

    /**
     *Recreates the double value associated with this <tt> MDoubleProp</tt>.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Only the raw double is stored, which must match writeObject.
		doubleValue = in.readDouble();
    }

    /**
     *Writes the double value associated with this <tt> MDoubleProp</tt>.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		// This must stay in step with readObject, which reads a single double.
		out.writeDouble(doubleValue());
    }
	
}

package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *<tt>MProp</tt> subclass which holds an array of double values.
 */
public class MDoubleArrayProp extends MProp {

    private static final long serialVersionUID = -5670039985685584647L;

    /*************************************************************************
	 *  Fields
     *************************************************************************/

    /**
     * The double values associated with this <tt>MDoubleArrayProp</tt>.
     */
    private transient double[] doubleValues;


   /*************************************************************************
    *  C'Tors
    *************************************************************************/

    /**
     *Creates an double array property.
     */
    public MDoubleArrayProp(double[] values) {
        int n = values.length;
        // The input is copied so later changes to the caller's array do not reach the property.
        System.arraycopy(values, 0, doubleValues = new double[n], 0, n);
    }

    /**
     *Parses double array property value. Tokens are separated by space, tabulator, CR and LF characters by default.
     *
     * @param sval String representation of double array value
     * @param size column count (a.k.a. array length), or negative to read all tokens
     * @param separator separator character, or -1 for the default separators
     * @throws MolFormatException if parsing is unsuccessful
     **/
     public MDoubleArrayProp(String sval, int size, int separator) throws MolFormatException {
         // A separator of -1 picks whitespace; any other value is used as a single character.
         StringTokenizer st = new StringTokenizer(sval, separator != -1 ? String.valueOf((char) separator) :  " \t\r\n");
         try {
            double[] x;
            if (size >= 0) {
                // With a fixed size, missing tokens give a MolFormatException,
                // and extra tokens are ignored.
                x = new double[size];
                for (int i = 0; i < size; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
            } else { 
                // The buffer starts at 16 and doubles when full; for example the 17th value grows
                // it to 32.
                x = new double[16];
                int n = 0;
                while (st.hasMoreTokens()) {
                    if (n == x.length) {
                        double[] y = new double[2*x.length];
                        System.arraycopy(x, 0, y, 0, n);
                        x = y;
                    }
                    x[n] = Double.valueOf(st.nextToken()).doubleValue();
                    ++n;
                }
                // The array is trimmed to the token count; empty input gives a zero-length array.
                if (n != x.length) {
                    double[] y = new double[n];
                    System.arraycopy(x, 0, y, 0, n);
                    x = y;
                }
            }
            this.doubleValues = x; 
        } catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
        } catch (NoSuchElementException ex) {
            throw new MolFormatException(ex);
        }
    }    

    public int getPropArraySize() {
        return doubleValues.length;
    }
    
   /************************************************************************
    *  Methods
    ************************************************************************/

    /**
     * Returns the values separated by spaces.
     * @param fmt ignored
     * @param flags ignored
     */
    public String convertToString(String fmt, int flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doubleValues.length; i++) {
            if (i > 0) {
                sb.append(' '); 		
            }
            sb.append(doubleValues[i]);
        }
        return sb.toString();
    }
    
	/**
	 * Returns the <tt> double</tt> array of this <tt>MDoubleArrayProp</tt> instance.
	 */
	public Object getPropValue() {
		// The internal array is returned directly, so changes by the caller change this property.
		return doubleValues;
	}
	
	/**
	 * Returns the <tt> double</tt> array of this <tt>MDoubleArrayProp</tt> instance.
	 */
	public final double[] getDoubleArray() {
		return doubleValues;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.struc.MProp#getPropType()
	 */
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
		return new MDoubleArrayProp(doubleValues);
	}

	/**
	 * @return {@link MDoubleArrayProp#cloneProp()}
	 */
    public Object clone() {
        return cloneProp();
    }

   /**************************************************************************
	*   Serialization
    **************************************************************************/

    /**
     *Recreates the double array associated with this <tt>MDoubleArrayProp</tt>.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The stream holds a length and then that many doubles, matching writeObject.
		int n = in.readInt();
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = in.readDouble();
		}
		doubleValues = x;
    }

    /**
     *Writes the double array associated with this <tt>MDoubleArrayProp</tt>.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		double[] x = doubleValues;
		out.writeInt(x.length);
		for (int i = 0; i < x.length; i++) {
			out.writeDouble(x[i]);
		}
    }

}

/*
 * Holds an array of ints, either copied from an array or parsed from delimited text, exported as
 * space-separated numbers and serialized as a length followed by each value.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MIntegerArrayProp extends MProp {
	private static final long serialVersionUID = 6651869314046996057L;

	private transient int[] intValues;

	public MIntegerArrayProp(int[] x) {
		int n = x.length;
		System.arraycopy(x, 0, intValues = new int[n], 0, n);
	}

	/**
	 * c is a delimiter character, or -1 for whitespace; with size >= 0 exactly that many tokens
	 * are read, extra tokens are ignored, and too few raise MolFormatException by way of
	 * NoSuchElementException.
	 */
	public MIntegerArrayProp(String sval, int size, int c) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(sval,
												 c != -1 ? String.valueOf((char)c) : " \t\r\n");
		try {
			int[] x;
			if (size >= 0) {
				x = new int[size];
				for (int i = 0; i < size; ++i)
					x[i] = Integer.parseInt(st.nextToken());
			}
			else {
				int n;

				// When the count is unknown the array grows by doubling from 16 and is trimmed at
				// the end, so 20 tokens fill 16 slots, grow to 32, then trim to 20.
				x = new int[16];
				n = 0;
				while (st.hasMoreTokens()) {
					int[] y;

					if (n == x.length) {
						y = new int[x.length * 2];
						System.arraycopy(x, 0, y, 0, n);
						x = y;
					}
					x[n] = Integer.parseInt(st.nextToken());
					++n;
				}
				if (n != x.length) {
					int[] y = new int[n];
					System.arraycopy(x, 0, y, 0, n);
					x = y;
				}
			}
			intValues = x;
		}
		catch (NumberFormatException ex) {
			throw new MolFormatException(ex);
		}
		catch (NoSuchElementException ex) {
			throw new MolFormatException(ex);
		}
	}

	public int getPropArraySize() {
		return intValues.length;
	}

	/**
	 * fmt and km are ignored.
	 */
	public String convertToString(String fmt, int km) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < intValues.length; ++i) {
			if (i > 0)
				sb.append(' ');
			sb.append(intValues[i]);
		}
		return sb.toString();
	}

	public Object getPropValue() {
		return intValues;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change this property, whereas
	 * the constructor copies its argument.
	 */
	public final int[] getIntArray() {
		return intValues;
	}

	public String getPropType() {
		return "integer";
	}

	public String getPropXSDType() {
		return "integer";
	}

	public MProp cloneProp() {
		return new MIntegerArrayProp(intValues);
	}

	public Object clone() {
		return cloneProp();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		int[] x = new int[n];
		for (int i = 0; i < n; i++)
			x[i] = in.readInt();
		intValues = x;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		int[] x = intValues;
		out.writeInt(x.length);
		for (int i = 0; i < x.length; i++)
			out.writeInt(x[i]);
	}
}

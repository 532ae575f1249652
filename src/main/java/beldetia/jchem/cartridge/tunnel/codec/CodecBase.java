/*
 * Provides a text wire format for marshalling value objects. Numbers are decimal ASCII
 * right-padded with spaces to fixed widths (10 for int, 20 for long, 26 for double), and booleans
 * are the single byte t or f. Strings and arrays are an int length followed by their items, with
 * -1 standing for null. Subclasses implement marshall and unmarshall with these helpers.
 * setOutputStream must be called before any write and setReader before any read.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class CodecBase {
	public static int INT_LEN = 10;
	public static int LONG_LEN = 20;
	public static int DBL_LEN = 26;

	/**
	 * Entry ix holds table length minus ix spaces, so appending the entry at a string's length
	 * brings it to full width: "42" gets 8 spaces and becomes 10 chars.
	 */
	private static final String[] intPadTable = new String[INT_LEN];
	private static final String[] longPadTable = new String[LONG_LEN];
	private static final String[] doublePadTable = new String[DBL_LEN];

	public abstract void marshall(ValueObject valueObject);
	public abstract void unmarshall(ValueObject valueObject);

	static {
		initPadTable(intPadTable);

		initPadTable(longPadTable);

		initPadTable(doublePadTable);

	}
	private static void initPadTable(String[] padTable) {
		for (int ix=0; ix<padTable.length; ix++) {
			padTable[ix] = createPadString(padTable.length,ix);
		}
	}

	private static String createPadString(int maxLength, int len) {
		StringBuffer pad = new StringBuffer("");
		for (int i=maxLength-len; i>0; i--) {
			pad.append(" ");
		}
		return pad.toString();
	}

	private OutputStream outputStream;

	private ExactByteCountReader reader;

	public void write(int i) throws IOException {
		String s = String.valueOf(i);
		if (s.length() != INT_LEN) {
			s = s + intPadTable[s.length()];
		}
		writeStringWoLen(s);
	}

	public void write(long i) throws IOException {
		String s = String.valueOf(i);
		if (s.length() != LONG_LEN) {
			s = s + longPadTable[s.length()];
		}
		writeStringWoLen(s);
	}

	public void write(double d) throws IOException {
		String s = String.valueOf(d);
		// Unlike the int and long writers, this has no full-width check and always appends a pad
		// entry.
		s = s + doublePadTable[s.length()];
		writeStringWoLen(s);
	}

	public void write(boolean b) throws IOException {
		if (b) {
			outputStream.write("t".getBytes("US-ASCII"));
		} else {
			outputStream.write("f".getBytes( "US-ASCII" ) );
		}
	}

	public void writeStringWoLen(String s) throws IOException {
		outputStream.write(s.getBytes("US-ASCII"));
	}

	public void write(String s) throws IOException {
		if (s == null) {
			// Null is sent as length -1, and readString maps it back to null; an empty string
			// sends 0 and reads back as "".
			write(- 1);
			return;
		}
		// The length is a character count, which matches the byte count only because the text is
		// encoded as US-ASCII; getBytes replaces characters outside ASCII with '?'.
		write(s.length());
		writeStringWoLen(s);
	}
	/**
	 * Example: {"ab", null} is written as 2, 2, ab, -1, with each number padded to 10 chars.
	 */
	public void write(String[] stringArray) throws IOException {
		if (stringArray == null) {
			write(-1);
			return;
		}
		write(stringArray.length);
		for (int i=0; i<stringArray.length; i++) {
			String string = stringArray[i];
			write(string);
		}
	}

	public void write(String[][] ddStringArray) throws IOException {
		if (ddStringArray == null) {
			write(-1);
			return;
		}
		write(ddStringArray.length);
		for (int i=0; i<ddStringArray.length; i++) {
			String[] strings = ddStringArray[i];
			write(strings);
		}
	}

	public int readInt() throws IOException {
		byte[] buffer = reader.readExact(INT_LEN);
		String s = new String(buffer,"US-ASCII");
		// trim strips the padding spaces; text that is not a number throws NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	public int[] readIntArray() throws IOException {
		int len = readLength();
		if (len == -1) return null;
		return readInts(len);
	}

	/**
	 * Any value below -1 is rejected as corrupt, since -1 is the only allowed negative and means
	 * null.
	 */
	private int readLength() throws IOException {
		int len = readInt();
		if (len < -1) {
			throw new IOException("Invalid length: " + len);
		}
		return len;
	}

	/**
	 * The array starts at 16 slots or fewer and doubles up to len, so a large declared length uses
	 * memory only as values arrive: for len 40 it grows 16, 32, 40.
	 */
	private int[] readInts(int len) throws IOException {
		int[] ints = new int[Math.min(len, 16)];
		for (int i=0; i<len; i++) {
			if (i == ints.length) {
				int[] grown = new int[(int) Math.min((long) len, 2L * ints.length)];
				System.arraycopy(ints, 0, grown, 0, i);
				ints = grown;
			}
			ints[i] = readInt();
		}
		return ints;
	}

	public long readLong() throws IOException {
		byte[] buffer = reader.readExact(LONG_LEN);
		String s = new String(buffer,"US-ASCII");
		return Long.parseLong(s.trim());
	}

	public double readDouble() throws IOException {
		byte[] buffer = reader.readExact(DBL_LEN);
		String s = new String(buffer,"US-ASCII");
		return Double.parseDouble(s.trim());
	}

	public String readString() throws IOException {
		int len = readLength();
		if (len == -1) return null;
		byte[] buffer = reader.readExact(len);
		return new String(buffer,"US-ASCII");
	}

	public String[] readStringArray() throws IOException {
		int len = readLength();
		if (len == -1) return null;
		List<String> result = new ArrayList<String>();
		for (int ix=0; ix<len; ix++) {
			result.add(readString());
		}
		return result.toArray(new String[result.size()]);
	}

	public String[][] read2dStringArray() throws IOException {
		int len = readLength();
		if (len == -1) return null;
		List<String[]> result = new ArrayList<String[]>();
		for (int ix=0; ix<len; ix++) {
			result.add(readStringArray());
		}
		return result.toArray(new String[result.size()][]);
	}

	public boolean readBoolean() throws IOException {
		byte[] buffer = reader.readExact(1);
		// Any byte other than t reads as false.
		return buffer[0] == 't';
	}

	public void write(int[] ia) throws IOException {
		if (ia == null) {
			write(-1);
			return;
		}
		int len = ia.length;
		write(len);
		for (int i=0; i<ia.length; i++) {
			int j = ia[i];
			write(j);
		}
	}

	/**
	 * Reads the same format as readIntArray.
	 */
	public int[] read() throws IOException{
		int len = readLength();
		if (len == -1) {
			return null;
		} else {
			return readInts(len);
		}
	}

	/**
	 * Packs each int as four big-endian bytes, in the same order as ChunkwiseWriter.writeInt; {1}
	 * becomes 00 00 00 01.
	 */
	public static byte[] getFingerprintInBytes(int[] ints) {
		byte[] bytes = new byte[ints.length*4];
		int j = 0;
		for(int i=0;i<ints.length;i++) {
		    int x = ints[i];
			bytes[j++] = (byte) ((x>>>24) &0xFF);
			bytes[j++] = (byte) ((x>>>16) &0xFF);
			bytes[j++] = (byte) ((x>>>8) &0xFF);
			bytes[j++] = (byte) ((x) &0xFF);
		}
		return bytes;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
    }

	public void setReader(ExactByteCountReader reader) {
		this.reader = reader;
	}
}

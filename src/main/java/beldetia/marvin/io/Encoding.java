package beldetia.marvin.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Represents an encoding (character set) used by an input or output stream.
 * Byte order is an implicit part of the &quot;encoding&quot;, because for multi-byte
 * encodings, the order in which bytes are to be interpreted is significant.
 */
public final class Encoding implements Externalizable {

    /** The default system encoding. */
    public final static Encoding DEFAULT;

    // Flags for the test(byte[],int,int) and test16(byte[],int,int) return values
    /** specified bytes aren't valid (allowed) in the charset */
    private final static int T_FAIL = 1;
    /** bytes don't look &quot;like&quot; ASCII */
    private final static int T_NONASCII = 2;
    /** for multi-byte encodings only: multi-byte sequences were found or
        their frequency allowed the recognition */
    private final static int T_MULTIBYTE = 4;

    /**
       Maps names of standard encodings to their Encoding instances.
    */
    private static final Map NAME_ENCODING_MAP = new TreeMap();

    /**
       Creates an encoding description.

       @param name <code>String</code>, the name of the encoding.
       @param wordLen <code>int</code>, the <b>minimum</b> number of bytes a
       character can occupy. For single-byte encodings this has the value 1,
       for double-byte encodings it's 2 and so forth.
       @param boe <code>ByteOrder</code>, the byte order. Certain recognition
       steps depend on this. Possible values are <code>null</code> for single-
       byte encodings, <code>ByteOrder.BIG_ENDIAN</code> or
       <code>ByteOrder.LITTLE_ENDIAN</code> for character sets with more than
       one byte per character.
    */
    public Encoding(String name, int wordLen, ByteOrder boe) {
        this(name, wordLen, boe, null, null, null);
    }

    /**
       Creates an empty encoding description, to be filled by
       <code>readExternal</code>.
    */
    public Encoding() {
        this("", 0, null);
    }

    /**
       Used to create entries in the encoding repository.
    */
    private Encoding(String name,  int wordLen, ByteOrder boe, byte bom[],
                     String noBOMenc, Recognizer recog) {
        if (name == null)
            throw new NullPointerException("null Encoding name specified");
        theName = name;
        theWordLength = wordLen;
        theByteOrder = boe;
        if (bom != null) {
            byteOrderMark = new byte[bom.length];
            System.arraycopy(bom, 0, byteOrderMark, 0, bom.length);
        }
        else byteOrderMark = null;
        noBOMencoding = noBOMenc;
        recognizer = recog;
    }

    /**
       Returns the encoding corresponding to the given <code>String</code>
       name.

       @param name the <code>String</code> name of the encoding
       @return an <code>Encoding</code> object, or <code>null</code> if the
       given string is <code>null</code> or zero-length <code>String</code>. 
       If the <code>Encoding</code> is not previously known, <code>new
       Encoding(name,1,null)</code> is returned.

       @exception java.nio.charset.IllegalCharsetNameException If the given
       encoding name is invalid.
       @exception java.nio.charset.UnsupportedCharsetException If the
       specified encoding is unsupported.
    */
    public static Encoding forName(String name) {
        if (name == null || name.length() == 0)
            return null;
        // Canonicalizing first lets aliases reach the registered instance. It also throws for
        // illegal or unsupported names before the map is consulted.
        name = canonicalName(name);
        // The map only holds the registered encodings, keyed by canonical name. The "UTF-16" and
        // "UTF-32" instances with byte order marks are not in it.
        Encoding e = (Encoding)NAME_ENCODING_MAP.get(name);
        if (e != null) return e;
        // Unregistered UTF-16 and UTF-32 get their word length but no byte order and no
        // recognizer. Because there is no byte order, test16 would always report a failure for
        // them.
        if (name.equals("UTF-16")) return new Encoding(name, 2, null);
        if (name.equals("UTF-32")) return new Encoding(name, 4, null);
        // Any other unregistered charset is assumed to be single-byte and has no recognizer.
        return new Encoding(name, 1, null);
    }

    /**
       This method attempts to recognize the encoding of a given byte stream.
       First, <code>recognizeByBOM()</code> is called and if it returns a valid
       Encoding, that one is returned.<br>
       Otherwise <code>null</code> is returned if the default encoding has no
       recognizer or if the bytes are valid in the default encoding.
       If not, UTF-8, UTF-16BE, UTF-16LE, EUC-JP and Shift_JIS are tried as
       multi-byte encodings, then ISO-8859-1 and windows-1252 are tried for
       non-ASCII single-byte contents.

       @return the recognized encoding, or <code>null</code>
    */
    public static Encoding recognize(byte buf[], int off, int len) {
        Encoding encoding = recognizeByBOM(buf, off, len);
        if (encoding != null) return encoding;
        // If the default encoding has no recognizer, for example UTF-32 or a name absent from the
        // map, no guessing is attempted.
        if (DEFAULT.recognizer == null) return null;
        // nothing to recognize if the default encoding accepts the bytes
        if ((DEFAULT.test(buf, off, len) & T_FAIL) == 0) return null;
        // Only a T_MULTIBYTE result with no T_FAIL is accepted. Pure ASCII input therefore never
        // selects UTF-8 here, because the default encoding already accepted it above.
        if (((UTF8.test(buf, off, len) & (T_MULTIBYTE | T_FAIL))
             == T_MULTIBYTE)) return UTF8;
        if (((UTF16BE.test16(buf, off, len) & (T_MULTIBYTE | T_FAIL))
             == T_MULTIBYTE)) return UTF16BE;
        if (((UTF16LE.test16(buf, off, len) & (T_MULTIBYTE | T_FAIL))
             == T_MULTIBYTE)) return UTF16LE;
        // these two may produce undesired results:
        if (((EUC_JP.test(buf, off, len) & (T_MULTIBYTE | T_FAIL))
             == T_MULTIBYTE)) return EUC_JP;
        if (((Shift_JIS.test(buf, off, len) & (T_MULTIBYTE | T_FAIL))
             == T_MULTIBYTE)) return Shift_JIS;
        // of all the single-byte encodings, only recognize two
        if (((ISO8859_1.test(buf, off, len) & (T_NONASCII | T_FAIL))
             == T_NONASCII)) return ISO8859_1;
        if (((WINDOWS1252.test(buf, off, len) & (T_NONASCII | T_FAIL))
             == T_NONASCII)) return WINDOWS1252;
        return null;
    }

    /**
       Returns an <code>Encoding</code> object extracted by examining the byte
       order mark (BOM) of the given byte stream.
    */
    public static Encoding recognizeByBOM(byte buf[], int off, int len) {
        // The 4-byte UTF-32LE mark begins with the 2-byte UTF-16LE mark. Because UTF-16LE is
        // tested after UTF-32LE, data starting ff fe 00 00 is reported as UTF-32 little-endian.
        if (UTF8.bomMatches(buf, off, len)) return UTF8;
        if (UTF16BE_WITH_BOM.bomMatches(buf, off, len)) return UTF16BE_WITH_BOM;
        if (UTF32LE_WITH_BOM.bomMatches(buf, off, len)) return UTF32LE_WITH_BOM;
        if (UTF16LE_WITH_BOM.bomMatches(buf, off, len)) return UTF16LE_WITH_BOM;
        if (UTF32BE_WITH_BOM.bomMatches(buf, off, len)) return UTF32BE_WITH_BOM;
        return null;
    }

    /** Returns the name of this encoding */
    public String name() { return theName; }

    /** Returns the word length of this encoding, which is usually 1, 2, or 4 */
    public int wordLength() { return theWordLength; }

    /** 
        Returns an enumerated value indicating the byte ordering, or
        <code>null</code> if this encoding uses single-byte characters.
         
        @see #wordLength
    */
    public ByteOrder order() { return theByteOrder; }

    /**
       Converts a byte array to a String. The encoding is given by
       <code>name()</code>. If this encoding has an alternative encoding for
       data without byte order mark and the data has no byte order mark,
       the alternative encoding is used for conversion.

       @param buf The byte array to convert
       @param offset the starting offset of the data to be converted in
       <code>buf</code>.
       @param numbytes the number of bytes to convert.
       @return A String with converted contents.
       @throws java.io.UnsupportedEncodingException If the encoding used by
       conversion is reported by the JVM as unsupported.
    */
    public String convert(byte[] buf, int offset, int numbytes)
        throws UnsupportedEncodingException {
        // Data without a leading byte order mark is decoded with the BOM-less variant. For
        // example, a "UTF-16" big-endian instance decodes such data as UTF-16BE, so the big-endian
        // order is kept instead of leaving it to the JVM's default for plain "UTF-16".
        String otherenc = noBOMencoding;
        if (otherenc != null && !bomMatches(buf, offset, numbytes)) {
            return new String(buf, offset, numbytes, otherenc);
        }
        else return new String(buf, offset, numbytes, theName);
    }
    
    /**
       Tells if buf contains a byte order mark.

       @param buf the buffer which is tested
       @param offset the beginning index in the buffer
       @param len the length of the stream to be detected in bytes
       @return <code>true</code>, if the stream contains BOM, or
       <code>false</code> if contains no BOM.
    */
    private boolean bomMatches(byte buf[], int offset, int len) {
        byte[] bom = byteOrderMark;
        // A buffer shorter than the mark never matches. Only the first bom.length bytes from
        // offset are compared.
        if (bom.length <= len) {
            for (int i = 0; i < bom.length; ++i) {
                if (buf[offset + i] != bom[i]) return false;
            }
            return true;
        } else return false;
    }

    // Object interface

    public String toString() { return theName; }

    /**
       Tells whether the given object is an <code>Encoding</code> and refers
       to the same encoding as <code>this</code>.

       @param o the object to be tested.
       @return <code>true</code> if and only if the specified object is
       an <code>Encoding</code> with the same name,
       word length and byte order as <code>this</code>.
    */
    public boolean equals(Encoding o) {
        // The byte order mark and the BOM-less alternative are not compared. The UTF-16 and UTF-32
        // "WITH_BOM" instances differ from each other only by byte order.
        return theName.equals(o.theName) &&
            theWordLength == o.theWordLength &&
            theByteOrder == o.theByteOrder;
    }

    /**
       Implements the Object#equals(Object) method.
    */
    public boolean equals(Object o) {
        return o instanceof Encoding && equals((Encoding)o);
    }

    /**
       Implements the Object#hashCode() method, consistent with equals.
    */
    public int hashCode() {
        return theName.hashCode();
    }

    /**
       Returns the canonical name of the given encoding, using
       java.nio.charset.Charset.forName(String).

       @param enc the user's friendly name of the encoding
       @return the canonical name of the given encoding, or <code>null</code> 
       if the given encoding is <code>null</code> or empty.

       @exception java.nio.charset.IllegalCharsetNameException If the given
       encoding name is invalid.
       @exception java.nio.charset.UnsupportedCharsetException If the
       specified encoding is unsupported.
    */
    public static String canonicalName(String enc) {
        if (enc == null || enc.length() == 0) return null;
        // Charset.forName throws an exception rather than returning null for bad names. Both
        // exception types propagate to forName and to the static initializer.
        Charset cs = Charset.forName(enc); // throws
        return cs.name();
    }

    // Externalizable interface

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(theName);

        // Flag byte layout: bits 0 to 4 hold the word length, so only 0 to 31 survive. Bit 5 marks
        // that a BOM and alternative-name block follow. Bit 6 means little-endian, and bit 7 means
        // big-endian.
        int f = (wordLength() & 0x1f) | 0x20; // 0010 0000
        if (theByteOrder == ByteOrder.LITTLE_ENDIAN) f |= 0x40;
        else if (theByteOrder == ByteOrder.BIG_ENDIAN) f |= 0x80;

        out.writeByte((byte)f);

        if (byteOrderMark == null) {
            out.writeByte((byte)0);
        }
        else {
            // The BOM length is written as one byte and read back as unsigned, so 0 means no mark.
            // Marks longer than 255 bytes do not round-trip.
            out.writeByte((byte)byteOrderMark.length);
            for (int i = 0; i < byteOrderMark.length; ++i) {
                out.writeByte(byteOrderMark[i]);
            }
        }

        f = 0;
        // Bit 0 of this second flag byte tells whether the UTF string with the BOM-less encoding
        // name follows.
        if (noBOMencoding != null) f |= 1;
        out.writeByte((byte)f);

        if ((f & 1) != 0) out.writeUTF(noBOMencoding);
    }

    public void readExternal(ObjectInput in) throws IOException {
        theName = in.readUTF();
        int ord;
        byte f = in.readByte();
        // The two order bits are exclusive when written. If both were set, the value would read
        // back as null.
        ord = f & 0xc0; // 1100 0000
        theByteOrder = ord == 0x40 ? ByteOrder.LITTLE_ENDIAN :
            ord == 0x80 ? ByteOrder.BIG_ENDIAN : null;
        theWordLength = f & 0x1f; // 1 1111
        // If bit 5 is clear, the format stops after the flag byte. In that case, the mark and the
        // alternative name keep whatever this instance already held.
        if ((f & 0x20) == 0) return; // no further data

        int n = in.readByte() & 0xff;
        if (n == 0)
            byteOrderMark = null;
        else {
            byteOrderMark = new byte[n];
            for (int i = 0; i < n; ++i) byteOrderMark[i] = in.readByte();
        }
        
        f = in.readByte();
        if ((f & 1) != 0)
            noBOMencoding = in.readUTF();
        else
            noBOMencoding = null;
    }

    /**
       Creates an encoding description by an object's external representation.

       @param in The <code>ObjectInput</code> stream to read from.
    */
    public static Encoding read(ObjectInput in) throws IOException {
        // The empty name only satisfies the constructor's null check. readExternal overwrites
        // every field that this format stores.
        Encoding e = new Encoding("", 0, null);
        e.readExternal(in);
        return e;
    }

    // private stuff

    private static void registerEncoding(Encoding e) {
        NAME_ENCODING_MAP.put(e.name(), e);
    }

    /**
       Tests whether a given byte array consists of allowable characters
       of this Encoding, and whether non-ASCII or multi-byte characters
       appear in it.

       @param buf the input buffer that is being tested.
       @param off the &quot;cursor&quot; position where testing occurs in <code>buf</code>.
       @param len the length of the data to be tested, starting at the location
       specified by the cursor.
       @return a <strong>sum</strong> of the found problems described by the
       valid single-bit flags <code>T_FAIL, T_NONASCII, T_MULTIBYTE</code>.
    */
    private int test(byte[] buf, int off, int len) {
        int ret = 0;
        // A zero-length match within the last theWordLength bytes is treated as padding and ends
        // the scan without setting T_FAIL. Anywhere earlier, it marks the whole buffer as failed.
        // For example, with theWordLength 2, off 0 and len 10, a zero at index 8 or 9 is padding,
        // while a zero at index 7 or earlier is a failure.
        for (int i = off; i < off + len; ) {
            // next() tries the multi-byte rules before single bytes, so one step can consume a
            // whole sequence. k is the number of bytes consumed.
            int k = recognizer.next(buf, i);
            if (k == 0) {
                // ignore padding within the last word but set the failure flag
                // if at least one single byte is not allowed
                if (i < off + len - theWordLength) ret |= T_FAIL;
                break;
            }
            else if (k == 1) {
                // A single allowed byte outside the ASCII set still counts as valid, but it flags
                // the data as non-ASCII. This is how the single-byte encodings are recognized in
                // recognize().
                if (!ASCII_RECOGNIZER.isAllowedByte(buf[i] & 0xff))
                    ret |= T_NONASCII;
            }
            else if (k > 1)
                ret |= T_NONASCII | T_MULTIBYTE;
            i += k;
        }
        return ret;
    }

    /**
       Tests whether a given byte array consists of 16bit characters in the
       byte order of this encoding. ASCII characters in little endian and
       big endian order are counted and the result is decided from their
       frequency.

       @param buf the input buffer that is being tested.
       @param off the &quot;cursor&quot; position where testing occurs in <code>buf</code>.
       @param len the length of the data to be tested, starting at the location
       specified by the cursor.
       @return a <strong>sum</strong> of the found problems described by the
       valid single-bit flags <code>T_FAIL, T_NONASCII, T_MULTIBYTE</code>.
    */
    private int test16(byte[] buf, int off, int len) {
        int ret = 0;
        int i = off;
        int numAsciiLE = 0, numAsciiBE = 0;
        int nchars = 0;
        // Every allowed unit is sorted into one of three groups: ASCII in little-endian layout,
        // ASCII in big-endian layout, or other.
        for (; i < off + len; ) {
            int k = recognizer.next(buf, i);
            if (k == 0) {
                // ignore padding within the last word but set the failure flag
                // if at least one single byte is not allowed
                if (i < off + len - theWordLength) ret |= T_FAIL;
                break;
            }
            else if (k == 1) {
                // a single byte is never valid here
                ret |= T_FAIL;
            }
            else if (k > 1) {
                // The LE ASCII check comes first, so a unit that matches both layouts is counted
                // as little-endian only. For example, 0x00,0x00 is in neither layout, so no unit
                // matches both.
                if (UTF16LE_ASCII_RECOGNIZER.next(buf, i) == k) {
                    ++numAsciiLE;
                }
                else if (UTF16BE_ASCII_RECOGNIZER.next(buf, i) == k) {
                    ++numAsciiBE;
                }
                else {
                    // an allowed, but non-ASCII character
                    ret |= T_NONASCII;
                }
            }
            i += k;
            ++nchars;
        }
        
        // decide from frequency
        //
        if (order() == ByteOrder.BIG_ENDIAN) {
            // The byte order of this encoding must be the clear majority, with more than twice the
            // count of the other order, and above a minimum share. For example, with 100 units,
            // nchars / 32 is 3, so at least 4 ASCII units in this order are required. Below 32
            // units, a single one is enough.
            if (numAsciiBE > 2 * numAsciiLE && numAsciiBE > nchars / 32) {
                ret |= T_MULTIBYTE;
                // If any unit is not ASCII in this byte order, the data is also flagged as
                // non-ASCII.
                if (numAsciiBE < nchars)
                    ret |= T_NONASCII;
            }
            else
                ret |= T_FAIL;
        }
        else if (order() == ByteOrder.LITTLE_ENDIAN) {
            if (numAsciiLE > 2 * numAsciiBE && numAsciiLE > nchars / 32) {
                ret |= T_MULTIBYTE;
                if (numAsciiLE < nchars)
                    ret |= T_NONASCII;
            }
            else
                ret |= T_FAIL;
        }
        else ret |= T_FAIL;

        return ret;
    }

    private int theWordLength;
    private ByteOrder theByteOrder;
    private String theName;
    private byte byteOrderMark[];
    /**
       byteOrderMark == null means no byte order mark.<br>
       noBOMencoding != null means conversion to string should use the given
       encoding if the data has no byte order mark.
    */
    private String noBOMencoding;
    private Recognizer recognizer;

    // Encodings and their recognizers follow.

    private static final String ASCII = "09 0a 0d 20-7e";
    /**
     * Each pair is one UTF-16 unit, with the high byte first. The ranges match the ASCII set
     * above.
     */
    private static final String UTF16BE_ASCII = "00,09 00,0a 00,0d 00,20-7e";
    // ASCII is represented by nonzero bytes at even positions
    private static final String UTF16LE_ASCII = "09,00 0a,00 0d,00 20-7e,00";
    private static final Recognizer ASCII_RECOGNIZER =
        new Recognizer(ASCII);
    /**
     * An empty single-byte list means only whole two-byte ASCII units match. Any other byte
     * returns 0.
     */
    private static final Recognizer UTF16BE_ASCII_RECOGNIZER =
        new Recognizer("", UTF16BE_ASCII);
    private static final Recognizer UTF16LE_ASCII_RECOGNIZER =
        new Recognizer("", UTF16LE_ASCII);

    // Recognizer shared by most ISO-8859 encodings
    private static final Recognizer ISO8859_RECOGNIZER =
        new Recognizer(ASCII + " a0-ff");

    // Characters that appear in UTF-8.
    // Bytes 80-bf are allowed only as continuation bytes.
    private static final Encoding UTF8 =
        new Encoding("UTF-8", 1, null,
                     // byte order mark
                     new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf },
                     null, 
                     new Recognizer(// single-byte
                                    ASCII,
                                    // 2-6-byte UTF-8 sequences
                                    "c2-df,80-bf " +
                                    "e0-ef,80-bf,80-bf " +
                                    "f0-f7,80-bf,80-bf,80-bf " +
                                    "f8-fb,80-bf,80-bf,80-bf,80-bf " +
                                    "fc-fd,80-bf,80-bf,80-bf,80-bf,80-bf"
                                    ));

    // Encodings of the ISO Latin family

    private static final Encoding ISO8859_1 =
        new Encoding("ISO-8859-1", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_2 =
        new Encoding("ISO-8859-2", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_3 =
        new Encoding("ISO-8859-3", 1, null, null, null,
                     new Recognizer("01-7f "
                                    + "a0-a4 a6-ad af-bd bf-c2 c4-cf d1-e2 "
                                    + "e4-ef f1-ff"));
    private static final Encoding ISO8859_4 =
        new Encoding("ISO-8859-4", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_5 =
        new Encoding("ISO-8859-5", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_6 =
        new Encoding("ISO-8859-6", 1, null, null, null,
                     new Recognizer("01-7f "
                                    + "a0 a4 ac ad bb bf c1-da e0-f2"));
    private static final Encoding ISO8859_7 =
        new Encoding("ISO-8859-7", 1, null, null, null,
                     new Recognizer("01-7f "
                                    + "a0-ad af-d1 d3-fe"));
    private static final Encoding ISO8859_8 =
        new Encoding("ISO-8859-8", 1, null, null, null,
                     new Recognizer("01-7f a0 a2-be df-fa fd fe"));
    private static final Encoding ISO8859_9 =
        new Encoding("ISO-8859-9", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_10 =
        new Encoding("ISO-8859-10", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_11 =
        new Encoding("ISO-8859-11", 1, null, null, null,
                     new Recognizer("01-7f a0-da df-fb"));
    private static final Encoding ISO8859_12 =
        new Encoding("ISO-8859-12", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_13 =
        new Encoding("ISO-8859-13", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_14 =
        new Encoding("ISO-8859-14", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_15 =
        new Encoding("ISO-8859-15", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_16 =
        new Encoding("ISO-8859-16", 1, null, null, null, ISO8859_RECOGNIZER);

    // Windows-12xx encodings
    //
    private static final Encoding WINDOWS1250 =
        new Encoding("windows-1250", 1, null, null, null, 
                     new Recognizer(ASCII + " " +
                                    "80 82 84-87 89-8f 91-97 99-ff"));
    private static final Encoding WINDOWS1251 =
        new Encoding("windows-1251", 1, null, null, null, 
                     new Recognizer(ASCII + " 80-97 99-ff"));
    private static final Encoding WINDOWS1252 =
        new Encoding("windows-1252", 1, null, null, null,
                     new Recognizer(ASCII +
                                    " 80 82-8c 8e 91-9c 9e-ff"));
    private static final Encoding WINDOWS1253 =
        new Encoding("windows-1253", 1, null, null, null,
                     new Recognizer(ASCII + " "
                                    + "80 82-87 89 8b 91-97 99 9b a0-a9 "
                                    + "ab-d1 d3-fe"));
    private static final Encoding WINDOWS1254 =
        new Encoding("windows-1254", 1, null, null, null,
                     new Recognizer(ASCII + " 80 82-8c 91-9c 9f-ff"));
    private static final Encoding WINDOWS1255 =
        new Encoding("windows-1255", 1, null, null, null,
                     new Recognizer(ASCII + " "
                                    + "80 82-89 8b 91-99 9b a0-c9 cb-d8 "
                                    + "e0-fa fd fe"));
    private static final Encoding WINDOWS1256 =
        new Encoding("windows-1256", 1, null, null, null,
                     new Recognizer(ASCII + " 80-ff"));
    private static final Encoding WINDOWS1257 =
        new Encoding("windows-1257", 1, null, null, null,
                     new Recognizer(ASCII + " "
                                    + "80 82 84-87 89 8b 8d-8f 91-97 "
                                    + "99 9b 9d 9e a0 a2-a4 a6-ff"));
    private static final Encoding WINDOWS1258 =
        new Encoding("windows-1258", 1, null, null, null,
                     new Recognizer(ASCII + " 80 82-89 8b 8c 91-99 9b 9c "
                                    + "9f-ff"));

    // Multi-byte encodings

    private static final Encoding EUC_JP =
        new Encoding("EUC-JP", 1, null, null, null,
                     new Recognizer(ASCII,
                                    "a1-fe,a1-fe " +
                                    "8e,a1-df " +
                                    "8f,a1-fe,a1-fe"));

    private static final Encoding Shift_JIS =
        new Encoding("Shift_JIS", 1, null, null, null,
                     new Recognizer(ASCII,
                                    "81-9f,40-7e 81-9f,80-fc "
                                    // 0xa1-0xdf is single-byte katakana
                                    + "e0-ef,40-7e e0-ef,80-fc"));

    // only big-endian, no BOM
    private static final Encoding UTF16BE =
        new Encoding("UTF-16BE", 2, ByteOrder.BIG_ENDIAN, null, null,
                     new Recognizer(// no single bytes are allowed
                                    "",
                                    // surrogate pairs come last
                                    UTF16BE_ASCII + " " +
                                    "01-d7,00-ff dc-fd,00-ff " +
                                    "fe,00-fe " +
                                    "d8-db,00-ff,dc-df,00-ff"));

    // i.e., pure big-endian with BOM
    private static final Encoding UTF16BE_WITH_BOM =
        new Encoding("UTF-16", 2, ByteOrder.BIG_ENDIAN,
                     new byte[] { (byte)0xfe, (byte)0xff }, UTF16BE.name(),
                     null);

    // The little-endian counterpart of the UTF-16BE recognizer.
    private static final Encoding UTF16LE =
        new Encoding("UTF-16LE", 2, ByteOrder.LITTLE_ENDIAN, null, null,
                     new Recognizer(// no single bytes are allowed
                                    "",
                                    UTF16LE_ASCII + " " +
                                    "00-ff,01-d7 " +
                                    "00-ff,dc-fd " +
                                    "00-fe,fe " + // 0xfeff is excluded
                                    "00-ff,d8-db,00-ff,dc-df"));

    /**
     * This has the same name as the big-endian variant, and equals() separates the two only by
     * byte order.
     */
    private static final Encoding UTF16LE_WITH_BOM =
        new Encoding("UTF-16", 2, ByteOrder.LITTLE_ENDIAN,
                     new byte[] { (byte)0xff, (byte)0xfe }, UTF16LE.name(),
                     null);

    // UTF-32 encodings have no recognizer
    private static final Encoding UTF32BE = 
        new Encoding("UTF-32BE", 4, ByteOrder.BIG_ENDIAN);
    private static final Encoding UTF32BE_WITH_BOM = 
        new Encoding("UTF-32", 4, ByteOrder.BIG_ENDIAN,
                     new byte[] { (byte)0x00, (byte)0x00,
                                  (byte)0xfe, (byte)0xff }, UTF32BE.name(),
                     null);
    private static final Encoding UTF32LE = 
        new Encoding("UTF-32LE", 4, ByteOrder.LITTLE_ENDIAN);
    private static final Encoding UTF32LE_WITH_BOM = 
        new Encoding("UTF-32", 4, ByteOrder.LITTLE_ENDIAN,
                     new byte[] { (byte)0xff, (byte)0xfe,
                                  (byte)0x00, (byte)0x00 }, UTF32LE.name(),
                     null);

    // Register the standard encodings and determine the default one.
    static {
        // Registration must come before DEFAULT is set, because forName looks DEFAULT up in the
        // map. All these constants must already be constructed by this point, which the
        // declaration order above guarantees.
        registerEncoding(UTF8);
        registerEncoding(Encoding.ISO8859_1);
        registerEncoding(Encoding.ISO8859_2);
        registerEncoding(Encoding.ISO8859_3);
        registerEncoding(Encoding.ISO8859_4);
        registerEncoding(Encoding.ISO8859_5);
        registerEncoding(Encoding.ISO8859_6);
        registerEncoding(Encoding.ISO8859_7);
        registerEncoding(Encoding.ISO8859_8);
        registerEncoding(Encoding.ISO8859_9);
        registerEncoding(Encoding.ISO8859_10);
        registerEncoding(Encoding.ISO8859_11);
        registerEncoding(Encoding.ISO8859_12);
        registerEncoding(Encoding.ISO8859_13);
        registerEncoding(Encoding.ISO8859_14);
        registerEncoding(Encoding.ISO8859_15);
        registerEncoding(Encoding.ISO8859_16);
        registerEncoding(Encoding.WINDOWS1250);
        registerEncoding(Encoding.WINDOWS1251);
        registerEncoding(Encoding.WINDOWS1252);
        registerEncoding(Encoding.WINDOWS1253);
        registerEncoding(Encoding.WINDOWS1254);
        registerEncoding(Encoding.WINDOWS1255);
        registerEncoding(Encoding.WINDOWS1256);
        registerEncoding(Encoding.WINDOWS1257);
        registerEncoding(Encoding.WINDOWS1258);
        registerEncoding(UTF16BE);
        registerEncoding(UTF16LE);
        registerEncoding(UTF32BE);
        registerEncoding(UTF32LE);

        String enc = null;

        try {
            // Charset.defaultCharset() is looked up reflectively.
            Method defaultCharset =
                Charset.class.getMethod("defaultCharset", (Class[])null);
            // If the lookup or the call fails with any Throwable, enc becomes null and the code
            // falls back to the file.encoding property.
            Charset cs = (Charset)defaultCharset.invoke((Object)null,
                                                        (Object[])null);
            enc = cs.name();
        }
        catch (Throwable t) {
            enc = null;
        }

        if (enc == null) {
            try {
                // The property may be missing. In that case, enc stays null and forName sets
                // DEFAULT to null.
                enc = System.getProperty("file.encoding");
            }
            catch (SecurityException ex) {
                enc = "UTF-8";
            }
        }

        try {
            // sets DEFAULT
            DEFAULT = forName(enc);
        }
        catch (UnsupportedCharsetException ex) {
            // A bad default charset name stops class initialization, so no Encoding can be used at
            // all.
            throw new RuntimeException("The default system encoding \"" + enc +
                                       "\" is unsupported");
        }
        catch (IllegalCharsetNameException ex) {
            throw new RuntimeException("The default system encoding name \"" +
                                       enc + "\" is illegal");
        }
    }

    /**
       Used internally when recognizing a byte stream.
    */
    private static class Recognizer {

        /**
           Describes a charset recognizer for allowed byte values. Values and
           ranges are given as hexadecimal numbers separated by spaces, a
           range being two numbers joined with &quot;-&quot;.
           Example: <i>09 0a 0d 20-7e a0-ff</i>.
        */
        Recognizer(String singleBytes) {
            this(singleBytes, "");
        }

        /**
           Describes a charset recognizer for allowed byte values and
           sequences. Single bytes are given as in
           <code>Recognizer(String)</code>. Multi-byte sequences are separated
           by spaces; within a sequence, the allowed values or ranges of each
           byte are separated by commas.
           Example: <code>Recognizer("09 0a 0d 20-7e", "e0-e7,40-ff")</code>
           allows the given single bytes, or a pair where the first byte is
           in e0-e7 and the second in 40-ff.
        */
        Recognizer(String singleBytes, String multiBytes) {
            StringTokenizer singleTokenizer =
                new StringTokenizer(singleBytes, " ");
            while (singleTokenizer.hasMoreTokens()) {
                parseRange(singleTokenizer.nextToken(), allowedSingle);
            }
            singleTokenizer = new StringTokenizer(multiBytes, " ");
            int numRules = singleTokenizer.countTokens();
            allowed = new boolean[numRules][][];
            for (int i = 0; i < numRules; ++i) {
                StringTokenizer st =
                    new StringTokenizer(singleTokenizer.nextToken(), ",");
                int nbytes = st.countTokens();
                // Each byte position of a rule gets its own 256-entry table, indexed by the
                // unsigned byte value.
                allowed[i] = new boolean[nbytes][256];
                for (int j = 0; j < nbytes; ++j) {
                    parseRange(st.nextToken(), allowed[i][j]);
                }
            }
        }

        /**
           Interprets a hexadecimal value or range like <i>20-7e</i> and marks
           <code>true</code> its values in <code>allowed</code>.
        */
        private static void parseRange(String range, boolean[] allowed) {
            int eq = range.indexOf('-');
            if (eq >= 0) {
                // Bounds are parsed as hexadecimal. A value above ff indexes past the 256-entry
                // table and throws.
                int low = Integer.parseInt(range.substring(0, eq), 16);
                int high = Integer.parseInt(range.substring(eq + 1), 16);
                for (int i = low; i <= high; ++i) {
                    allowed[i] = true;
                }
            }
            else {
                int b = Integer.parseInt(range, 16);
                allowed[b] = true;
            }
        }

        public boolean isAllowedByte(int b) {
            return allowedSingle[b];
        }

        /**
           Tells how long a sequence of allowed bytes is starting at a
           given position. Multi-byte rules are checked first, then single
           bytes. If the byte isn't allowed, the method returns 0.

           @param buf the input buffer being tested.
           @param i the index where the allowance rules should be checked.
        */
        public int next(byte buf[], int i) {
            // Rules are tried in declaration order, and the first full match wins. This is why the
            // UTF-16 ASCII pairs come first in those recognizers, and why surrogate pairs come
            // last.
            if (allowed != null) {
                for (int j = 0; j < allowed.length; ++j) {
                    boolean matches = true;
                    // The loop stops at the end of buf. A rule whose leading bytes match there
                    // still returns its full length, so the caller must be ready for i + k to run
                    // past the data.
                    for (int k = 0; k < allowed[j].length && matches &&
                             i + k < buf.length; ++k) {
                        int b = buf[i + k] & 0xff;
                        if (!allowed[j][k][b]) matches = false;
                    }
                    if (matches) return allowed[j].length;
                }
            }
            // If no multi-byte rule matches, the method falls back to the single-byte table. An
            // empty single-byte list makes every lone byte return 0.
            int b = buf[i] & 0xff;
            return allowedSingle[b] ? 1 : 0;
        }

        boolean allowedSingle[] = new boolean[256];
        /**
         * This is never null after construction. An empty multi-byte string yields a zero-length
         * array, so next() checks only single bytes.
         */
        boolean allowed[][][] = null;
    }
}

/*
 * Determines the format of a molecule stream, either from a caller-given format string or by
 * inspecting how the stream begins. Detection first looks for compressed or Java-serialized
 * signatures in the bytes already buffered. If none is found, it decodes the start of the stream
 * in the configured encoding, line by line, and passes each line to a RecognitionSubsystem until
 * that subsystem asks for no more. Every byte consumed during this scan is copied back in front of
 * the unread buffer contents, so later reads see the stream from its first byte. The chosen name
 * is then available from getFormat.
 */
package beldetia.formats;

import beldetia.formats.recognizer.AbbrevGroupRecognizer;
import beldetia.formats.recognizer.Base64Recognizer;
import beldetia.formats.recognizer.ChimeRecognizer;
import beldetia.formats.recognizer.JTFRecognizer;
import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.formats.recognizer.SMILESRecognizer;
import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class MolInputStream extends PositionedInputStream {
    /**
     * Format name, or null if none is known yet; set to "gzip" for compressed input and to the
     * Molecule class name for Java-serialized input.
     */
    private String fileFormat;

    private class RecognitionInfo {
        boolean line1Comment = false;
        boolean line1XML = false;
        boolean allLinesCanBeChime = true;
        boolean allLinesCanBeSMARTS = true;
        boolean allLinesCanBeSMILES = true;
        boolean allLinesCanBeAbbrevgroup = true;
    }

    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    public MolInputStream(InputStream is, String fmt) throws IOException {
        this(is, fmt, null, null);
    }

    public MolInputStream(InputStream is, String fmt, String enc)
        throws IOException {
        this(is, fmt, enc, null);
    }
    
    /**
     * Takes the given format; a null format leaves the format unset and only the encoding is
     * detected.
     */
    public MolInputStream(InputStream is, MFileFormat fmt, String enc) throws IOException {
        super(is, 8192, enc, 1024);
        fileFormat = fmt != null ? fmt.getName() : null;
    }

    /**
     * A null format triggers detection, with fname as a hint. Otherwise the string is stored whole
     * when splitFormatAndOptions finds options, and cut to its format part when the options are
     * null or empty.
     */
    public MolInputStream(InputStream is, String fmt, 
    		String enc, String fname)
    throws IOException {
    	super(is, 8192, enc, 1024);
    	
    	if (fmt == null) {
    		init(fname);
    	} else {
    		fmt.equals("csmol");
    		String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(fmt);
    		if (fmtopts[1] == null || fmtopts[1].length() == 0) {
    			fmt = fmtopts[0];
    		}
    		fileFormat = fmt;
    	}
    }

    private void init(String fname)
        throws IOException {
        // The binary check runs first because it only inspects buffered bytes and consumes
        // nothing, while the text scan reads bytes that must be restored afterwards.
        if (!tryToRecognizeBinaryFormat()) {
            initTextFormat(fname);
        }
        // Setting the desired size to the current buffer size.
        setDesiredBufferSize(buf.length);
    }

    private boolean tryToRecognizeBinaryFormat() {
        // formats: compressed, serialized Java objects
        if (count >= 22 && buf[0] == 0x1f && buf[1] == (byte) 0x8b) {
            fileFormat = "gzip";
            return true;
        } else if (count >= 4 && buf[0] == (byte) 0xac && buf[1] == (byte) 0xed) {
            fileFormat =  "beldetia.struc.Molecule";
            return true;
        }
        return false;
    }

    private void initTextFormat(String fname)
        throws IOException {
        // Number of bytes in one character unit; it stays 1 when no encoding is known.
        int wlen = 1;
        if (encoding != null) {
            wlen = encoding.wordLength();
        }
        int prevc = 0;
        fileFormat = null;
        int off = 0;
        RecognitionInfo info = new RecognitionInfo();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecognitionSubsystem recog = new RecognitionSubsystem();
        ByteBuffer                  cByteBuffer;	
		cByteBuffer = ByteBuffer.allocate(wlen);
		setByteOrder(cByteBuffer);	
		byte[]  cbytes = cByteBuffer.array();    
        int c = 0;
        checkLoop:
		while ((c = bufincRead()) != -1) {
			baos.write(c);
			cbytes[0] = (byte) (c & 0xff);
            int i = 1;
            while (i < wlen) {
                if ((c = bufincRead()) == -1) {
                    break checkLoop;
                }
                baos.write(c);
                cbytes[i] = (byte) (c & 0xff);
                i++;
            }
			c = getWord(cByteBuffer, 0);
            if (c == '\n' || c == '\r') {
                // The second character of a CR LF or LF CR pair is skipped, and prevc is cleared.
                // With "\r\n\r\n" this gives two line ends, because without the reset the middle
                // LF CR would be taken as one more pair.
                if (prevc == '\r' && c == '\n' || prevc == '\n' && c == '\r') {
                    prevc = 0;
                    continue;
                }
                // False means the recognizers need no more lines.
                boolean r = processLine(recog, false);
                if (!r) {
                    break;
                }
            } else {
                // Repeats the signature checks on the first two decoded units, which matters when
                // the buffered-byte checks did not match, for example a gzip stream of fewer than
                // 22 buffered bytes.
                if (off == 1 && prevc == 0x1f && c == 0x8b) {
                    fileFormat = "gzip";
                    break;
                } else if (off == 1 && prevc == 0xac && c == 0xed) {
                    fileFormat =  "beldetia.struc.Molecule";
                    break;
                }
                byte[] lineBuf = lineByteBuffer.array();
                // Doubles the line buffer before a word would overflow it; a 1024-byte buffer with
                // wlen 2 grows to 2048 just before column 512 is written.
                if (wlen * lineCurrentColumn >= lineBuf.length) {
                	byte[] buf = new byte[lineBuf.length << 1];
                	System.arraycopy(lineBuf, 0, buf, 0, wlen * lineCurrentColumn);
                	lineBuf = buf;
                    lineByteBuffer = ByteBuffer.wrap(buf);
                    setByteOrder(lineByteBuffer);
                }
                setWord(lineByteBuffer, wlen * lineCurrentColumn, c);
                lineCurrentColumn++;
            }
            prevc = c;
            off++;
        }
        // reading headers
        byte[] head = baos.toByteArray();
        int maxHeadSize = 20;
        if (head.length > maxHeadSize) {
            char[] headCharBuff = new char[maxHeadSize];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char) (head[i] & 0xff);
            }
            String.copyValueOf(headCharBuff).trim();
        } else {
            char[] headCharBuff = new char[head.length];
            for (int i = 0; i < headCharBuff.length; i++) {
                headCharBuff[i] = (char) (head[i] & 0xff);
            }
            String.copyValueOf(headCharBuff).trim();
        }
  
        // Feeds the unterminated trailing text as a line, flagged last at end of stream, so the
        // recognizer has at least one line even if no line end was seen.
        if (recog.getNumProcessedLines() == 0 || c == -1) {
            processLine(recog, c == -1);
        } 
        // A signature found in the loop takes precedence over the recognizer.
        if (fileFormat == null) {
            fileFormat = recog.getFormat(fname);
        }
        // The name-based guess replaces any recognizer result; no bytes were consumed, so nothing
        // needs restoring.
        if (head.length == 0) {
            // Empty stream: guess the format from the file name.
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(fname);
            if (fileFormat != null) {
                return;
            }
            throw new IOException("Cannot read empty molecule file");
        }

        // The bytes read so far are put back in front of the unused part
        // of the buffer. If the buffer is too small, increase its size.
        int bufsize = buf.length;
        // For example, an 8192-byte buffer with 100 scanned and 8150 unread bytes needs 8250, so
        // bufsize doubles once to 16384.
        int total = head.length + count - pos;
        while (bufsize < total) {
            bufsize <<= 1;
        }
        byte[] src = buf;
        if (bufsize != buf.length) {
            buf = new byte[bufsize];
        }
        // The unread bytes are moved before the scanned bytes are written to the front; when the
        // buffer is reused, the head copy could otherwise overwrite unread bytes lying in the
        // first head.length positions.
        System.arraycopy(src, pos, buf, head.length, count - pos);
        System.arraycopy(head, 0, buf, 0, head.length);
        count = total;
        pos = 0;
        resetFilePointer();
    }

    /**
     * Converts the current line through the encoding, taking wordLength() times the column count
     * bytes, or as US-ASCII at one byte per column. It then resets the column so the next line
     * starts empty, and returns the recognizer's keep-reading flag.
     */
    private boolean processLine(RecognitionSubsystem recog, boolean last) 
    		throws UnsupportedEncodingException, MolFormatException {
        byte[] lineBuf = lineByteBuffer.array();
        String s;
        if (encoding != null) {      
        	s = encoding.convert(lineBuf, 0, encoding.wordLength() 
        			*  lineCurrentColumn);
        } else {      
        	s = new String(lineBuf, 0, lineCurrentColumn, "US-ASCII");
        }
        lineCurrentColumn = 0;
        return recog.processLine(s, last);
    }

    /**
     * 
     * @return the recognized or set format, or null
     */    
    public String getFormat() {
        return fileFormat;
    }

    /**
     * Sets the format.
     */
    public void setFormat(String fmt) {
        this.fileFormat = fmt;
    }
    
    public static boolean canBeBase64(String line) {
    	return Base64Recognizer.canBeBase64(line);
    }

    public static boolean canBeChime(String s) {
    	return ChimeRecognizer.canBeChime(s);    	
    }
    
    public static boolean canBeSMARTS(String s) {
        return SMILESRecognizer.canBeSMARTS(s);
    }

    public static boolean canBeSMILES(String s) {
    	return SMILESRecognizer.canBeSMILES(s);
    }

    /**
     * Any non-zero code from testLine counts as a possible abbreviated-group line.
     */
    public static boolean canBeAbbrevgroup(String line) {
    	return AbbrevGroupRecognizer.testLine(line) != 0;
    }

    private static boolean isCxSMILESLine(String s) {
    	return (s.startsWith(" |(-:cxsmiles:empty:-)|"));
    }

    public static boolean canBeJTF(String line) {
        return JTFRecognizer.canBeJTFHeader(line);
    }

    /**
     * Returns null when the line cannot be split into fields; otherwise returns the fields in
     * their original order.
     */
    public static Vector getJtfFields(String line) {
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null) {
            return null;
        }
        Vector v = new Vector(fields.length);
        for (int i = 0; i < fields.length; i++) {
            v.addElement(fields[i]);
        }
        return v;
    }
}

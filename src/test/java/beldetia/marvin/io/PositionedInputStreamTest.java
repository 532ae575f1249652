package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Lines, line counts, byte positions and putting back lines.
 */
public class PositionedInputStreamTest {

    @Test
    public void linesPositionsAndPutBack() throws Exception {
        PositionedInputStream is = new PositionedInputStream(
                new ByteArrayInputStream("ab\r\ncd\ref\n\nlast".getBytes("US-ASCII")));
        assertEquals("ab", is.readLine());
        assertEquals(4, is.getFilePointer());
        assertEquals("cd", is.readLine());
        is.putBackLine();
        assertEquals(1, is.getLineCount());
        assertEquals(4, is.getFilePointer());
        assertEquals("cd", is.readLine());
        assertEquals("ef", is.readLine());
        is.putBackLine(1);
        assertEquals("f", is.readLine());
        assertEquals("", is.readLine());
        assertEquals("last", is.readLine());
        assertEquals(5, is.getLineCount());
        assertNull(is.readLine());
    }

    @Test
    public void resetMakesCurrentPositionZero() throws Exception {
        PositionedInputStream is = new PositionedInputStream(
                new ByteArrayInputStream("ab\ncd\n".getBytes("US-ASCII")));
        is.readLine();
        is.resetFilePointer();
        assertEquals(0, is.getFilePointer());
        assertEquals("cd", is.readLine());
        assertEquals(3, is.getFilePointer());
    }

    @Test
    public void utf32LittleEndianMarkIsRecognized() throws Exception {
        byte[] text = "CCO\n".getBytes("UTF-32LE");
        byte[] b = new byte[text.length + 4];
        b[0] = (byte) 0xff;
        b[1] = (byte) 0xfe;
        System.arraycopy(text, 0, b, 4, text.length);
        assertEquals("CCO", new PositionedInputStream(new ByteArrayInputStream(b)).readLine());
    }

    @Test(expected = IOException.class)
    public void onlyOneLineCanBePutBack() throws Exception {
        PositionedInputStream is = new PositionedInputStream(
                new ByteArrayInputStream("a\nb\n".getBytes("US-ASCII")));
        is.readLine();
        is.putBackLine();
        is.putBackLine();
    }
}

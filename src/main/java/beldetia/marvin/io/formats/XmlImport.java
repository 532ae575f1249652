/*
 * Reads XML from a line-based positioned input stream with a hand-written tokenizer, for
 * subclasses that walk a document tag by tag. initImport has to run first: it loads the first
 * non-blank line, keeps an XML declaration as the grabbed header, and otherwise puts that line
 * back. Reading is layered: nextToken00 cuts one raw piece from the current line, nextToken0 loads
 * lines and copies consumed text into an optional grab buffer, and nextToken joins quoted values.
 * readTillNextTag, readTagProperties and readData build on nextToken, and readNextTag, skipTag and
 * readClosing build on those. All of them share the current line, column and file position fields,
 * so the positions reported for tags depend on the order of reads.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Every read ends in readLine on inputStream and depends on the line fields that initImport
 * resets, so initImport has to run before the first read.
 */
public abstract class XmlImport {
    /**
     * True for every char code below 256 that cannot be part of a word: whitespace, quotes, '<',
     * '>', '&', ';', codes 128 to 255 and the like. nextToken00 uses it to end a word or to return
     * the character alone; chars at or above 256 are never looked up and always count as word
     * characters.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];

    /**
     * Set by initImport; readLine and putBackLine delegate to it.
     */
    protected PositionedInputStream inputStream;

    private boolean tagClosing;
    private boolean tagSingle;
    private boolean readingTagProperties;

    /**
     * File pointer taken just before currentLine was read, so adding a column gives an absolute
     * position; initImport sets it to 0 for the first line.
     */
    private long currentLineFilePos;

    /**
     * Returned by getCurrentTagFilePos: the position of '<' for the last start tag found by
     * readTillNextTag, or the position just after a closing tag.
     */
    private long currentTagFilePos;

    /**
     * Absolute position of the first character of the last piece nextToken00 started.
     */
    private long lastTokenStartPos;
    /**
     * Index in currentLine of the next character to scan; when it reaches the line length,
     * nextToken0 loads another line.
     */
    private int currentColumn;
    /**
     * Column of the most recent '<' scanned, including one that opens a CDATA section; -1 until
     * any is seen.
     */
    private int lastLessThanColumn;
    /**
     * Lines loaded by nextToken0 and readCdata carry an appended '\n' so that a word at the line
     * end is closed by a separator; the first line read by initImport has none.
     */
    private String currentLine;

    /**
     * Raw XML declaration text with its encoding value replaced; null when the input has no
     * declaration.
     */
    private String grabbedHeader;

    /**
     * Attributes of the last start tag: keys lowercased, values as read, so entity references
     * remain until getTagProperty or addTagProperties unescape them.
     */
    private Properties tagProperties = new Properties();

    static
    {
        // Letters, digits and the listed punctuation stay false; '=' and '/' are in the list, so
        // "encoding=" and "a/b" are single tokens unless readingTagProperties splits off '='.
        for (int c = 0; c < 256; c++)
        {
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) >= 0))
            {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    protected void initImport(PositionedInputStream is) throws IOException
    {
        inputStream = is;
        currentLine = null;
        currentLineFilePos = 0;
        currentColumn = 0;
        lastLessThanColumn = -1;
        lastTokenStartPos = 0;

        String s;

        // Skips blank lines; s is trimmed and lowercased only for the prefix test, while
        // currentLine keeps the raw text so nextToken tokenizes this very line, without a '\n'
        // appended.
        while(true)
        {
            s = readLine();
            currentLine = s;     // it is used from this.readline()
            if (s == null)
            {   // Empty File
                break;
            }
            s = s.trim().toLowerCase();
            if (s.length() != 0) break;
        }

        if (s == null)
        {
            grabbedHeader = null;  // null -> no header
        }
        else if (s.startsWith("<?xml "))
        {
            // The declaration is copied into grabsb token by token until its ">" token; "?>"
            // splits into "?" and ">" because '>' is a separator, so the loop stops right after
            // the closing bracket.
            StringBuffer grabsb = new StringBuffer();
            while((s = nextToken(grabsb)) != null)
            {
                if (s.equalsIgnoreCase("encoding="))
                {
                    // start marks where the value's raw text begins in grabsb; truncating back to
                    // it drops the quotes and value just copied, so the header carries the
                    // stream's encoding name in double quotes instead of the text the file
                    // declared.
                    int start = grabsb.length();
                    s = nextToken(grabsb);
                    if (s == null) break;
                    int end = grabsb.length();
                    grabsb.setLength(start);
                    grabsb.append('"');

                    Encoding origenc = inputStream.getEncoding();
                    // Only a stream without an encoding adopts the declared one; a stream that
                    // already has one keeps it.
                    if (origenc == null) inputStream.setEncoding(s);

                    grabsb.append(inputStream.getEncoding().name());
                    grabsb.append('"');
                }

                // The loop also ends when tokens run out, leaving a partial header.
                if (s.equals(">")) break;
            }

            grabbedHeader = grabsb.toString();
        }
        else
        {
            // putBackLine sets the column to the line end and currentLine is then cleared, so the
            // next nextToken0 rereads this line from the stream with its '\n' appended.
            this.putBackLine();
            this.currentLine = null;

            grabbedHeader = null;  // null -> no header
        }

    }

    public String getTagProperty(String key)
    {
        // Keys are stored lowercase, so lookup ignores case; the stored value is unescaped on each
        // call.
        String s = getTagPropertyEscaped(key);
        return s != null? unescapeString(s) : null;
    }

    protected String getTagPropertyEscaped(String key)
    {
        return tagProperties.getProperty(key.toLowerCase());
    }

    protected Integer getTagPropertyAsInteger(String key)
    {
        String s = getTagPropertyEscaped(key);
        if (s != null)
        {
            try
            {
                // A leading '+' is stripped, so "+12" gives 12; a missing key or non-integer value
                // gives null. The value is not unescaped.
                if (s.startsWith("+")) s = s.substring(1);
                return Integer.valueOf(s);
            }
            catch (NumberFormatException ex)
            {
                // ignore
            }
        }
        return null;
    }

    protected double[] getTagPropertyAsDoubleArray(String key) throws IOException
    {
        String s = getTagPropertyEscaped(key);
        if (s != null)
        {
            // StringTokenizer splits on whitespace, so "1.5 -2 3e2" gives {1.5, -2.0, 300.0}; an
            // empty value gives a zero-length array and a missing key null.
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            try
            {
                double[] x = new double[n];
                for (int i = 0; i < n; i++) x[i] = Double.valueOf(st.nextToken());
                return x;
            }
            catch (NumberFormatException ex)
            {
                throw new MolFormatException("invalid number in floating point array");
            }
        }
        return null;
    }

    protected void addTagProperties(Properties hash)
    {
        // Copies every attribute of the last start tag with its value unescaped; entries in hash
        // with the same key are replaced.
        for(Enumeration en = tagProperties.keys(); en.hasMoreElements();)
        {
            String key = (String)en.nextElement();
            String val = tagProperties.getProperty(key);
            hash.put(key, unescapeString(val));
        }
    }

    protected String getGrabbedHeader()
    {
        return grabbedHeader;
    }

    protected long getCurrentTagFilePos()
    {
        return currentTagFilePos;
    }

    protected int getCurrentTagColumn()
    {
        // This is the column of the last '<' the tokenizer scanned, not a value stored per tag, so
        // it follows the most recent read.
        return lastLessThanColumn;
    }

    public boolean isTagClosing()
    {
        return tagClosing;
    }

    public boolean isTagSingle()
    {
        return tagSingle;
    }

    /**
     * Consumes tags up to and including the closing tag for name, compared ignoring case. Nested
     * start tags recurse, self-closing tags are passed over, and a different closing tag or end of
     * input throws. For skipTag("a") on "<b/><c></c></a>", b is passed, c recurses and returns at
     * </c>, and the call returns after </a>.
     */
    protected void skipTag(String name, StringBuffer grabsb) throws IOException
    {
        name = name.toLowerCase();
        String s;
        while((s = readNextTag(grabsb)) != null)
        {
            s = s.toLowerCase();
            if (!isTagClosing())
            {
                skipTag(s, grabsb);
            }
            else if (!isTagSingle())
            {
                if (s.equals(name))
                {
                    return;
                }
                else
                {
                    throw new MolFormatException("unexpected tag closing");
                }
            }
        }
        throw new MolFormatException("unexpected end of file");
    }

    /**
    * @return the next tag name without the angle brackets, or null at end of input;
    * see isTagClosing() and isTagSingle() for the kind of the tag
    */
    public String readNextTag(StringBuffer grabsb) throws IOException
    {
        // Cleared so that readTillNextTag setting it marks a closing tag; tagSingle is not reset
        // here because each non-null path sets it.
        tagClosing = false;

        String s = readTillNextTag(grabsb, null);

        if (s == null || tagClosing) // end of input or closing tag already treated in readTillNextTag()
        {
            ;
        }
        else   // it is a start tag
        {
            // True when the tag ends with '>', false for "/>" or end of input, so a start tag cut
            // off by the end of the file is reported as closing and single.
            boolean beg = readTagProperties(s, grabsb);
            this.tagClosing = !beg;
            this.tagSingle = !beg;
        }

        return s;
    }

    /**
     * Skips text, CDATA sections, comments and "<!" declarations until a tag, and returns its name
     * without "<" or "</", or null at end of input. For a start tag it stops right after the name
     * so readTagProperties can continue, and restLine, when given, receives the rest of that line.
     */
    protected String readTillNextTag(StringBuffer grabsb, StringBuffer restLine)
                                                                    throws IOException
    {
        String s;
        String ss;
        while((s = nextToken(grabsb)) != null)
        {
            // CDATA content outside a tag is read only to move past it.
            if (s.equals("<![CDATA["))
            {
                ss = readCdata(grabsb);
            }
            else if (s.startsWith("<!--"))   // <!-- ... -->
            {
                // The comment ends at the "-->" token; nextToken00 splits "x-->" into "x" and
                // "-->", so the end is found without surrounding whitespace.
                while((s = nextToken(grabsb)) != null)
                {
                    if (s.equals("-->")) break;
                }
            }
            else if (s.startsWith("<!"))
            {
                // Skips a declaration such as DOCTYPE up to the first ">" token.
                while((s = nextToken(grabsb)) != null)
                {
                    if (s.equals(">")) break;
                }
            }
            else if (s.startsWith("</"))     // </name>
            {
                tagClosing = true;
                tagSingle = false;

                // nextToken00 returns "</name" as one token and stops before '>', so the next
                // token has to be ">".
                ss = nextToken(grabsb);
                if (!ss.equals(">")) throw new MolFormatException("'>' expected");

                // either at the end of the tag or at the start of the next white characters
                currentTagFilePos = currentLineFilePos + currentLine.length();

                // at the first non-white character after the closing '>'
                for(int i=currentColumn; i<currentLine.length(); i++)
                {
                    char c = currentLine.charAt(i);  // lines end with an appended '\n'

                    if (c == ' ' || c == '\t' || c == '\n' || c == '\r') continue;
                    else
                    {
                        // For the line "</a>  <b>\n" at file position 100, the column after '>' is
                        // 4, the scan skips columns 4 and 5 and stops at 6, giving 106. If only
                        // whitespace follows, the position stays at 100 plus the line length.
                        currentTagFilePos = currentLineFilePos + i;
                        break;
                    }
                }

                s = s.substring(2);     // remove the "</"

                return s;
            }
            else if (s.startsWith("<"))
            {
                // The "<name" token started at the '<', so this is the tag's position.
                currentTagFilePos = lastTokenStartPos;
                s = s.substring(1);

                // The text after the name on this line, attributes included, is still unread.
                if (restLine != null) restLine.append(currentLine.substring(currentColumn));

                return s;
            }
        }
        return null;
    }

    protected String getCurrentLine()
    {
        return currentLine;
    }

    /**
     * Reads name=value pairs after a tag name until ">" or "/>". readingTagProperties makes '=' a
     * separator so "x=1" splits into three tokens, and the finally block clears it on every exit,
     * exceptions included. Quoted values come from nextToken without quotes, so id="a1" stores
     * "a1" under "id"; a repeated attribute keeps its last value.
     */
    protected boolean readTagProperties(String tagName, StringBuffer grabsb) throws IOException
    {
        // Cleared first so attributes of an earlier tag never carry over, even to a tag without
        // attributes.
        tagProperties.clear();
        readingTagProperties = true;

        try
        {
            String s;
            while ((s = nextToken(grabsb)) != null)
            {
                if (s.equals(">"))
                {
                    return true;
                }
                else if (s.equals("/>"))
                {
                    readingTagProperties = false;
                    return false;
                }
                String name = s;

                // The next shall be a "="
                s = nextToken(grabsb);
                if (!s.equals("="))
                    throw new MolFormatException("Bad <" + tagName + " " +
                                        name + "=...> syntax" + ", = missing");
                String val = nextToken(grabsb);

                if (val == null)
                {
                    throw new MolFormatException("Bad <" + tagName + " " +
                                        name + "=...> syntax" + ", value missing");
                }

                tagProperties.put(name.toLowerCase(), val);
            }
            // At end of input the tag is reported like "/>".
            return false;	// unexpected EOF
        } finally { readingTagProperties = false; }
    }

    /**
     * Requires the next tokens to be "</key" and ">", else throws; here key is compared with case.
     * readKet consumes the '>' before the name is compared.
     */
    protected void readClosing(String key, StringBuffer grabsb) throws IOException
    {
        String s;
        if ((s = nextToken(grabsb)) == null)
            throw new MolFormatException("Premature end of file");
        if (s.startsWith("</"))
        {
            readKet(key, grabsb);
            if (!s.equals("</" + key))
                throw new MolFormatException("Bad <" + key +
                                        "> closing " + s + ">");

            // currentColumn sits just behind '>', so this points at the character after the
            // closing tag.
            currentTagFilePos = currentLineFilePos + currentColumn;

            return;
        }
        throw new MolFormatException("Closing tag expected for <" + key + ">, " +
                                        "not " + s);
    }

    /**
     * Consumes one token and requires it to be ">".
     */
    protected void readKet(String key, StringBuffer grabsb) throws IOException
    {
        String s;
        if ((s = nextToken(grabsb)) == null)
            throw new MolFormatException("Premature end of file");
        if (!s.equals(">"))
            throw new MolFormatException("Bad <" + key + "> closing");
    }

    /*
    * Returns "" if the next character starts a tag other than a CDATA section,
    * otherwise reads the next token (or the content of a CDATA section) and
    * returns it unescaped.
    */
    protected String readData(StringBuffer grabsb) throws IOException
    {
        // Only the character at currentColumn is tested, and currentLine is used directly, so a
        // line has to be loaded. The nine-character check lets a CDATA section count as data
        // instead of a tag.
        if (currentColumn < currentLine.length() && currentLine.charAt(currentColumn) == '<' &&
                !(
				currentLine.length() >= currentColumn + 9 &&
                currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA["))
            ) return "";

        // Outside CDATA a single token is read, so data ends at whitespace or a separator: "12 34"
        // yields "12".
        String v = nextToken(grabsb);
        if (v.equals("<![CDATA["))
        {
            // The CDATA content is also passed through EncodingUtil.unescape below.
            v = readCdata(grabsb);          // ends with ]]>
        }

        v = EncodingUtil.unescape(v);
        return v;
    }

    /**
     * @return the next token, or null at end of input; a quoted value is
     * returned without its quotes
     */
    protected String nextToken(StringBuffer grabsb) throws IOException
    {
        String s;
        // Empty strings from nextToken0, from a line end or whitespace before any word, are
        // skipped; a quoted value is returned even when empty, so a="" yields "".
        while((s = nextToken0(false, grabsb)) != null)
        {
            if (s.equals("\""))       // process quoted keys and properties
            {
                StringBuffer sbuf = new StringBuffer();
                // Inside quotes, whitespace, '<', '>' and the other quote kind are kept and lines
                // keep loading, so a value can span lines with its '\n' included. If input ends
                // first, the text gathered so far is returned.
                while((s = nextToken0(true, grabsb)) != null)
                {
                    if (s.equals("\"")) break;

                    sbuf.append(s);
                }
                s = sbuf.toString();
                break;
            }
            else if (s.equals("'"))       // process quoted keys and properties
            {
                StringBuffer sbuf = new StringBuffer();
                while((s = nextToken0(true, grabsb)) != null)
                {
                    if (s.equals("'")) break;

                    sbuf.append(s);
                }
                s = sbuf.toString();
                break;
            }
            else if (s.length() != 0) break;          // empty tokens are skipped
        }

        return s;
    }

    // grabsb: grabbed stream buffer, the reading result is put to this buffer
    private String nextToken0(boolean quoted, StringBuffer grabsb) throws IOException
    {
        if ((currentLine == null) || (currentColumn >= currentLine.length()))
        {   // read the next line when the current one is exhausted
            currentColumn = 0;
            // Read before readLine, so it is the file position of the new line's first character.
            currentLineFilePos = inputStream.getFilePointer();
            if ((currentLine = readLine()) == null) return null;
            // The '\n' closes a word at the line end and is copied into grabsb along with the
            // line.
            currentLine += '\n';
        }

        int startcol = currentColumn;

        String s = nextToken00(quoted);
        // grabsb receives exactly the characters consumed, whitespace and quotes included, so the
        // grabs together reproduce the input text with '\n' line ends.
        if (grabsb != null) grabsb.append(currentLine.substring(startcol, currentColumn));
        return s;
    }

    /**
     * Scans one piece from currentColumn and leaves the column just past it, or backs up so a
     * separator starts the next call. In quoted mode only quote characters split; otherwise
     * NEEDS_CDATA characters end words. Returns "" when the line runs out without a word.
     */
    private String nextToken00(boolean quoted) throws IOException
    {
        StringBuffer sbuf = new StringBuffer();

        while(currentColumn < currentLine.length())
        {
            char c = currentLine.charAt(currentColumn++);

            if (quoted)           // ", ' and other characters but handling &xx; sections
            {
                // A quote at the start of a piece is returned alone; met mid-piece, it is pushed
                // back by decrementing currentColumn so the next call returns it.
                if (c == '"')
                {
                    if (sbuf.length() == 0)
                    {   lastTokenStartPos = currentLineFilePos + currentColumn - 1; return "\"";
                    }
                    else
                    {   currentColumn--;
                        return sbuf.toString();
                    }
                }
                else if (c == '\'')
                {
                    if (sbuf.length() == 0)
                    {   lastTokenStartPos = currentLineFilePos + currentColumn - 1; return "'";
                    }
                    else
                    {   currentColumn--;
                        return sbuf.toString();
                    }
                }
                else
                {
                    if (sbuf.length() == 0) lastTokenStartPos = currentLineFilePos + currentColumn - 1;

                    // quoted
                    if (c == '&')
                    {
                        // indexOf from currentColumn gives -1 or a value of at least
                        // currentColumn, so the test is whether a ';' follows on the line; "&lt;"
                        // is then copied whole, and a '&' with no later ';' is kept alone.
                        int j = currentLine.indexOf(';', currentColumn);
                        if (j >= currentColumn)
                        {
                            sbuf.append(currentLine.substring(currentColumn - 1, j + 1));
                                                            // currentColumn is here right behind &
                            currentColumn = j + 1;
                        }
                        else
                        {
                            sbuf.append(c);
                        }
                    }
                    else
                    {
                        sbuf.append(c);
                    }
                }
            }

            else
            {
                // '&' is checked before the separator table, so "a&amp;b" stays one token;
                // everything up to the next ';' on the line joins it, spaces included.
                if (c == '&')           // keep &entity; in the token
                {
                    int j = currentLine.indexOf(';', currentColumn);
                    if (j >= currentColumn)
                    {
                        sbuf.append(currentLine.substring(currentColumn - 1, j + 1));
                                                            // currentColumn is here right behind &
                        currentColumn = j + 1;
                    }
                    else
                    {
                        sbuf.append(c);
                    }
                }
                else if (c == '<')
                {
                    // i is the column after '<'; the CDATA test needs all eight characters
                    // "![CDATA[" on this line.
                    String l = currentLine; int i = currentColumn; lastLessThanColumn = i - 1;
                    if (l.length() > i + 7            &&
                        l.charAt(i + 0) == '!'        &&
                        l.charAt(i + 1) == '['        &&
                        l.charAt(i + 2) == 'C'        &&
                        l.charAt(i + 3) == 'D'        &&
                        l.charAt(i + 4) == 'A'        &&
                        l.charAt(i + 5) == 'T'        &&
                        l.charAt(i + 6) == 'A'        &&
                        l.charAt(i + 7) == '['       )
                    {
                        // Skips the eight characters after '<', leaving the column at the
                        // section's content for readCdata.
                        currentColumn += 8;
                        return "<![CDATA[";
                    }

                    // '<' opens a token, so "</a" or "<atom" come back as one token.
                    if (sbuf.length() == 0)
                    {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        sbuf.append(c);
                    }
                    else
                    {   // the '<' starts the next token
                        currentColumn--;
                        return sbuf.toString();
                    }
                }
                else if (c == '>' && sbuf.toString().endsWith("--"))  // end of a comment <!-- skip -->
                {
                    // For "x-->", sbuf holds "x--" at '>', so the column goes back three and "x"
                    // is returned; the next call builds "--" and returns "-->".
                    if (sbuf.length() == 2)
                    {
                        sbuf.append(c);
                        return sbuf.toString();
                    }
                    else
                    {
                        currentColumn -= 3;         // put back the "-->"
                        return sbuf.toString().substring(0, sbuf.length() - 2);
                    }

                }
                else if (c == '>' && sbuf.length() == 1 && sbuf.charAt(0) == '/')
                {
                    // "/>" is recognised only when '/' began the piece; a pending "br/" is split
                    // at the next branch instead.
                    sbuf.append(c);
                    return sbuf.toString();
                }
                else if ((c < 256 && NEEDS_CDATA[c]) ||
                            (c == '=' && readingTagProperties))
                {
                    // Whitespace ends a pending word; before any word it is skipped.
                    if(" \t\n".indexOf(c) >= 0){
                        if (sbuf.length() != 0) return sbuf.toString();
                    } else {
                        // Other separators such as '>', '=', '"' or ';' come back as one-character
                        // tokens when no word is pending.
                        if (sbuf.length() == 0)
                        {
                            lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                            return String.valueOf(c);
                        }
                        else
                        {
                            currentColumn--;
                            // For "br/>", the pending "br/" loses its '/' and the column goes back
                            // two, so this call returns "br" and the next returns "/>".
                            if (c == '>' && (sbuf.charAt(sbuf.length() - 1) == '/'))
                            {
                                sbuf.deleteCharAt(sbuf.length() - 1);
                                currentColumn--;
                            }
                            return sbuf.toString();
                        }
                    }

                }
                else
                {
                    // A word character; its first occurrence records the piece's start position.
                    if (sbuf.length() == 0) lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                    sbuf.append(c);
                }
            }
        }  // while line.length > count

        // The line ran out; in quoted mode the returned piece includes the '\n'.
        return sbuf.toString();
    }

    /**
     * Replaces decimal character references and the three entities in xmlEscapedChars and copies
     * everything else, so "a&lt;b&#59;" becomes "a<b;". A string without '&' is returned as it is.
     */
    protected static String unescapeString(String str)
    {
        if (str.indexOf('&') < 0) return str;

        StringBuffer sb = new StringBuffer();
        for(int i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);

            if (c == '&')
            {
                int j = str.indexOf(';', i + 1);
                if (j >= 0)
                {
                    // Only decimal references are read. "&#x41;" fails to parse and stays as text,
                    // and the parsed value is cut to a char.
                    if (str.charAt(i + 1) == '#')
                    {   // process &#xxxx;
                        try
                        {
                            // "&#;" gives an empty string, parseInt throws, and the '&' is kept as
                            // text.
                            String s = str.substring(i + 2, j);
                            int k = Integer.parseInt(s);
                            sb.append((char)k);
                            // i moves to the ';', which the loop increment then passes.
                            i = j;
                        }
                        catch (NumberFormatException ex)
                        {
                            sb.append(c);
                        }
                    }
                    else
                    {   // process &text;
                        String s = str.substring(i, j + 1);
                        // Only &gt;, &lt; and &amp; are known. Any other entity keeps its '&', and
                        // the rest is copied as is.
                        String v = xmlEscapedChars.getProperty(s);
                        if (v != null)
                        {
                            sb.append(v);
                            // Skips the rest of the entity. For "&gt;", i moves on by 4-1=3 to the
                            // ';', and the loop increment then passes it.
                            i += s.length() - v.length();         // '&gt;'.length - '>'.length
                        }
                        else
                        {
                            sb.append(c);
                        }
                    }
                }
                else
                {
                    sb.append(c);
                }
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keys are the full entity text including '&' and ';', matching the substring unescapeString
     * cuts from '&' through ';'.
     */
    private static final Properties xmlEscapedChars = new Properties();
    static
    {
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }

    /**
     * Line source for initImport, nextToken0 and readCdata; a null result means end of input.
     */
    protected String readLine() throws IOException
    {
        return inputStream.readLine();
    }

    protected void putBackLine() throws IOException
    {
        putBackLine(0);
    }


    /**
     * The stream's putBackLine handles col; moving currentColumn to the line end makes the next
     * nextToken0 load a line, which is the one put back. currentLine has to be non-null here.
     */
    protected void putBackLine(int col) throws IOException
    {
        if (inputStream != null)
        {
            inputStream.putBackLine(col);
            currentColumn = currentLine.length();   // the current line is finished, the next read gets the put back line
        }
        else
        {
            throw new IOException("cannot put line back into closed " +
                                                        "input stream");
        }
    }

    /*
    * Reads the content of a CDATA section up to its closing "]]>".
    * A "]]&gt;" right after the closing is taken as an escaped "]]>", and a
    * "<![CDATA[" following that continues the section.
    */
    private String readCdata(StringBuffer grabsb) throws IOException
    {
        // startcol marks where grabbing starts on the current line.
        int startcol = currentColumn;

        StringBuffer sbuf = new StringBuffer();
        readLines:
        while(true)
        {
            // Searches from currentColumn; without a "]]>" the whole remainder, its '\n' included,
            // is kept and the next line is read.
            int i = currentLine.indexOf("]]>", currentColumn);
            if (i >= 0)
            {
                sbuf.append(currentLine.substring(currentColumn, i));
                i += 3; currentColumn = i;

                // Each "]]&gt;" right after a closing adds a literal "]]>". A "<![CDATA[" directly
                // after it reopens the section.
                while (currentLine.length() >= i + 6 &&
                        currentLine.substring(i, i + 6).equals("]]&gt;"))
                {
                    sbuf.append("]]>");
                    i += 6; currentColumn = i;

                    if (currentLine.length() >= i + 9 &&
                        currentLine.substring(i, i + 9).equals("<![CDATA["))
                    {   i += 9; currentColumn = i;
                        // Restarts the search after the reopening, joining the sections into one
                        // string: "a]]>]]&gt;<![CDATA[b]]>" yields "a]]>b".
                        continue readLines;
                    }
                }

                if (grabsb != null)
                {
                    grabsb.append(currentLine.substring(startcol, currentColumn));
                }
                return sbuf.toString();
            }

            sbuf.append(currentLine.substring(currentColumn));

            if (grabsb != null)
            {
                grabsb.append(currentLine.substring(startcol));
                // Later lines are grabbed from their start.
                startcol = 0;
            }

            currentLine = readLine();
            // End of input inside a section returns the content gathered so far without an error.
            if (currentLine == null) {
                return sbuf.toString();
            }
            currentLine += '\n';
            currentColumn = 0;
        }
    }
}

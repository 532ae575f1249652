/*
 * Splits CML or Marvin (mrv) XML input into records, one per molecule, reaction, MDocument or
 * propertyList element, and reads an optional MHead or propertyList header that precedes them. The
 * constructor wraps the stream, then initHeader inspects the first tag to find a non-structure
 * root element and, if it is followed by MHead or propertyList, calls searchHeader. nextRecord
 * then reads one element per call, using the root element and header state set up front: on the
 * first call it consumes the root start tag. Each parsed record collects its grabbed XML text, its
 * property values and a line-number map, and advances recordCount. detectRecordPositions instead
 * scans the whole input and returns start and end offsets of every structure element.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Record reader over XmlImport's tag scanner; the fields below carry state from header detection
 * into record reading and into header and footer output.
 */
public class CMLRecordReader extends XmlImport implements MRecordReader, MHeaderReader {

    /**
     * Options part of the constructor's format string, or null when the caller passed a
     * MolInputStream directly.
     */
    private String importOptions;

    /**
     * Line counts at which an XML declaration was grabbed for the current record; endRecord copies
     * them into the record map and clears the list.
     */
    private IntVector lineNumberMap;
    /**
     * True until a header has been found or the first record call has consumed the root start tag;
     * while true, the first nextRecord may still adopt its first tag as the root element.
     */
    private boolean beforeParsing;
    /**
     * Name of the enclosing non-structure element, such as a cml wrapper; null when the input
     * starts directly with a structure tag, in which case the footer falls back to </cml>.
     */
    private String rootElement;
    /**
     * Raw text of the root start tag, replayed by getHeaderAsString.
     */
    private String rootElementString;
    /**
     * Set once any MDocument, MHead or propertyList tag is met; getRecognizedFormat then reports
     * mrv instead of cml.
     */
    private boolean inputIsMrv;
    /**
     * Whether the last element read or skipped was a propertyList rather than a structure.
     */
    private boolean propertyRecord;
    /**
     * Number of records parsed so far; getPosition reports recordCount + 1 as the current record
     * number.
     */
    private int recordCount;

    private MHeader header;
    /**
     * Rest of the line that initHeader read ahead past the root tag; the first later tag read
     * strips it from its grabbed text once, then it is cleared.
     */
    private String trashstr = null;

    public CMLRecordReader(InputStream istr, String opts)
            throws IOException, MRecordParseException {
        MolInputStream mis;
        
        // A MolInputStream already carries its format, so options are not split out.
        if (istr instanceof MolInputStream) {
            mis = (MolInputStream)istr;
            importOptions = null;
        } else {
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);

            mis = new MolInputStream(istr, fmtopts[0]);
            importOptions = fmtopts[1];
        }

        recordCount = 0;
        lineNumberMap = new IntVector(); // line numbers of header istrs
        // The scanner must be initialised on the stream before initHeader can read the first tag.
        initImport(mis);
        beforeParsing = true;
        rootElement = null;
        rootElementString = null;
        inputIsMrv = false;
        propertyRecord = false;
        initHeader();
    }

    private void initHeader()
            throws MolFormatException, IOException, MRecordParseException {
        // Set when the first line holds more than one tag, meaning the document is not laid out
        // one tag per line and the look-ahead for a header is not attempted.
        boolean unformated = false;
        StringBuffer restLineBuf = new StringBuffer();

        String tagname0 = readTillNextTag(null, restLineBuf);
        if (tagname0 == null) {
            throw new MolFormatException("Invalid CML file, starting XML tag not found");
        }
        String line = getCurrentLine();
        int column = getCurrentTagColumn();
        
        // Re-parses the first tag from the raw line to get its exact text, which becomes
        // rootElementString.
        String s = line.substring(column).trim();
        String firsttag = null;
        String tagname = null;
        if(s.startsWith("<")) {
            StringTokenizer stk = new StringTokenizer(s, ">");
            // More than one token split on '>' means another tag follows on the same line, so only
            // the first tag plus its '>' is kept.
            if(stk.countTokens() > 1) {
                unformated = true;
                firsttag = stk.nextToken() + ">";
            } else {
                firsttag = s;
            }
            // Tag name extraction: "<cml xmlns='x'>" gives "cml" from the first space, "<cml/>"
            // gives "cml" up to the last slash, and "<cml>" gives "cml" by dropping the brackets;
            // only the first two cases are lowercased.
            int x = firsttag.indexOf(' ');
            if (x > -1) {
                tagname = firsttag.substring(1, x).toLowerCase();                
            } else if (firsttag.endsWith("/>")) {
                tagname = firsttag.substring(1, firsttag.lastIndexOf('/')).toLowerCase();
            } else {
                tagname = firsttag.substring(1, firsttag.length() - 1);
            }
            if (rootElement == null && !isChemicalStructureTag(tagname)) {
                rootElement = tagname;
                rootElementString = firsttag;
            }
        }
        
        if (isMDocumentTag(tagname)) {
            inputIsMrv = true;
        }

        MRecord rec = null;

        // Reads ahead one tag to see whether a header element follows the root; putBackLine lets
        // the same lines be read again by searchHeader or nextRecord.
        if (!unformated && !isChemicalStructureTag(tagname)) {
            StringBuffer sb = new StringBuffer();
            StringBuffer restLine = new StringBuffer();
            String nt = readTillNextTag(sb, restLine);
            trashstr = restLine.toString();
            putBackLine();

            if (nt.equalsIgnoreCase("MHead") || nt.equalsIgnoreCase("propertyList")) {
                inputIsMrv = true;
                rec = searchHeader();
            } else if (isMDocumentTag(nt)) {
                inputIsMrv = true;
            }
        } else {
            // When the first tag is a structure or shares its line with other tags, the line is
            // pushed back from the tag's column so nextRecord starts at that tag.
            putBackLine(column);
        }

        // Only a found header ends the before-parsing state here; otherwise the first nextRecord
        // call handles the root tag itself.
        if (rec instanceof MHeader) {
            header = (MHeader)rec;
            beforeParsing = false;
        }
    }

    /**
     * Progress reporting is not supported; the monitor is ignored.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * Case-insensitive test for the three elements that form a record; null gives false, which
     * callers rely on before any tag is read.
     */
    private static boolean isChemicalStructureTag(String tagname) {
        return tagname != null && (tagname.equalsIgnoreCase("molecule") || tagname.equalsIgnoreCase("reaction") || tagname.equalsIgnoreCase("MDocument"));
    }

    private static boolean isMDocumentTag(String tagname) {
        return tagname != null && tagname.equalsIgnoreCase("MDocument");
    }

    /**
     * Scans tags from the current position until a structure tag is reached, returning an MHeader
     * for an MHead or propertyList element, a zero-length MHeader when the very first tag is a
     * structure, or null at a closing root tag or end of input.
     */
    private MRecord searchHeader() throws MRecordParseException, IOException {
        StringBuffer grabsb = new StringBuffer();
        String xmlhdr = getGrabbedHeader();
        int xmlhdrlen = 0;

        // An XML declaration is kept in the grabbed text with a closing newline added, and its
        // line count is recorded for the record line map.
        if (xmlhdr != null && xmlhdr.length() != 0) {
            grabsb.append(xmlhdr);
            xmlhdrlen = xmlhdr.length();
            if (xmlhdr.charAt(xmlhdrlen - 1) != '\n') {
                grabsb.append('\n');
                ++xmlhdrlen;
            }
            lineNumberMap.add(inputStream.getLineCount());
        }

        String s = null;
        ByteArrayOutputStream boutstr = new ByteArrayOutputStream();
        long startpos, endpos;
        int startlineno, endlineno;
        MHeader h = null;
        boolean firstIsRootTag = true;
        startlineno = 0;
        // Equivalent to looping while the root element is still undecided or the last tag read is
        // not a structure tag.
        while (!(!firstIsRootTag || rootElement != null) || !isChemicalStructureTag(s)) {
            startpos = getCurrentTagFilePos();
            startlineno = getLineCount();
            grabsb = new StringBuffer();

            s = readNextTag(grabsb);
            // Drops the part of the read-ahead line already seen by initHeader so it is not
            // grabbed twice.
            if (trashstr != null && trashstr.length() > 0 && grabsb.toString().startsWith(trashstr)) {
                grabsb.delete(0, trashstr.length() - 1);
                trashstr = null;
            }
            if (s == null) {
                // End of input is only an error once a root element is open, since its closing tag
                // is then still missing.
                if (rootElement != null) {
                    throw new MRecordParseException(getPosition(), "unexpected end of file");
                }
                return null;
            }
            if (isMDocumentTag(s)) {
                inputIsMrv = true;
            }
            if (isTagClosing()) {
                if (s != null && rootElement != null && s.equals(rootElement)) {
                    return null; // no header
                }
                throw new MRecordParseException(getPosition(), "unexpected </" + s + '>');
            }
            // The first tag seen becomes the root unless it is already a structure; in that case
            // the header has no content and starts and ends at that tag.
            if (firstIsRootTag && rootElement == null) {
                if (!isChemicalStructureTag(s)) {
                    rootElement = s;
                    rootElementString = grabsb.toString();
                } else {
                    firstIsRootTag = false;
                    boutstr.write(grabsb.toString().getBytes());
                    boutstr.close();
                    h = new MHeader(startpos, startpos, startlineno, startlineno, boutstr);
                    // header length is 0
                }
            } else if (s.equalsIgnoreCase("MHead") || s.equalsIgnoreCase("propertyList")) {
                inputIsMrv = true;
                // Header elements are read whole, so their full text goes into the header stream
                // and the end position is just past them.
                skipTag(s, grabsb);
                endpos = getCurrentTagFilePos();
                boutstr.write(grabsb.toString().getBytes());
                h = new MHeader(startpos, endpos, startlineno, getLineCount(), boutstr);
                return h;
            }
        }

        // if header not exists, fall back to the first structure entry position
        if (isChemicalStructureTag(s)) {
            endlineno = getLineCount();
            for (int i = 0; i < endlineno - startlineno; ++i) {
                putBackLine();
            }
        }
        return h;
    }

    /**
     * Reads the next record element; with skip set, only its extent is found and no text or
     * properties are built.
     */
    private MRecord nextRecord(boolean skip)
            throws MRecordParseException, IOException {

        StringBuffer grabsb = new StringBuffer();
        String xmlhdr = getGrabbedHeader();
        int xmlhdrlen = 0;
        
        if (xmlhdr != null && xmlhdr.length() != 0) {
            grabsb.append(xmlhdr);
            xmlhdrlen = xmlhdr.length();
            if (xmlhdr.charAt(xmlhdrlen-1) != '\n') {
                grabsb.append('\n');
                ++xmlhdrlen;
            }
            lineNumberMap.add(inputStream.getLineCount());            
        }

        // Start offset and line of the record; recomputed below when the first call has to step
        // past the root tag.
        long startpos = getCurrentTagFilePos();
        int startlineno = getLineCount();
        StringBuffer tsb = new StringBuffer();
        String s = readNextTag(tsb);
        
        // drop the rest of the line already read while initializing the header
        if (trashstr != null && trashstr.length() >0
            && tsb.toString().startsWith(trashstr)) {
            tsb.delete(0, trashstr.length() - 1);
            trashstr = null;
        }
        grabsb.append(tsb);
        if (s == null) {
            if (rootElement != null) {
                Throwable ex = new EOFException("unexpected end of file");

                throw new MRecordParseException(getPosition(), ex);
            }
            return null;
        }

        // A closing tag matching the root is the normal end of input; any other closing tag at
        // record level means broken nesting.
        if (isTagClosing()) {
            if (s != null && rootElement != null && s.equals(rootElement)) {
                return null;
            }
            throw new MRecordParseException(getPosition(), "unexpected </" + s + '>');
        }
        if (recordCount == 0) {
            // first call
            boolean cml_or_mrv_record = isChemicalStructureTag(s);
            if (cml_or_mrv_record) {
                startpos = getCurrentTagFilePos();
            } else {
                // Without a header, the first non-structure tag is the wrapper, and its text is
                // what follows the XML declaration in grabbed text.
                if (beforeParsing) { // no header found
                    rootElement = s;
                    rootElementString = grabsb.toString().substring(xmlhdrlen);
                }
                // Cuts the root tag out of the grabbed text, keeping only the XML declaration, so
                // the record starts at its own element.
                grabsb.setLength(xmlhdrlen);
                startpos = getCurrentTagFilePos();
                if (s.equals(rootElement)) {
                    // Moves the start past the root tag text and one more character; for "<cml>"
                    // at offset 0 the start becomes 6.
                    startpos += rootElementString.length() + 1;
                }
                startlineno = getLineCount();
                s = readNextTag(skip ? null : grabsb);
                beforeParsing = false;
            }
        }
        if (s == null) {
            return null;
        }
        if (rootElement != null) {
            // An empty root such as <cml></cml> gives no records.
            if (s.equals(rootElement) && isTagClosing() && !isTagSingle()) {
                return null;
            }
        }
        // Skipping still updates the format flags so getRecognizedFormat and isPropertyRecord
        // answer for skipped records too.
        if (skip) {
            if (s.equalsIgnoreCase("MDocument")) {
                inputIsMrv = true;
                propertyRecord = false;
            } else if (s.equalsIgnoreCase("propertyList")) {
                propertyRecord = true;
            }
            skipTag(s, null);
            long endpos = getCurrentTagFilePos();

            return new MRecord(startpos, endpos, startlineno, null, null, null);
        }

        MPropertyContainer props = new MPropertyContainer();

        // Dispatch by element: structures and documents are descended to collect properties, a
        // propertyList fills props directly, and any other element is copied through unchanged.
        if (s.equalsIgnoreCase("molecule") || s.equalsIgnoreCase("reaction")) {
            readMoleculeOrReaction(s, props, grabsb);
        } else if (s.equalsIgnoreCase("MDocument")) {
            inputIsMrv = true;
            propertyRecord = false;
            readMDocument(props, grabsb);
        } else if (s.equalsIgnoreCase("propertyList")) {
            // The propertyList element is read into the record's properties.
            propertyRecord = true;
            if (!isTagSingle()) {
                readPropertyList(props);
            }
        } else {
            skipTag(s, grabsb);
        }

        long endpos = getCurrentTagFilePos();
        // Finalises the line map for this record and advances recordCount, so later positions
        // refer to the next record.
        int[] map = endRecord();

        // Guarantees the record text ends with a newline.
        if (grabsb.length() != 0 && grabsb.charAt(grabsb.length()-1) != '\n') {
            grabsb.append('\n');
        }
        // Skips blank lines between the XML declaration and the record element; for a 20-character
        // declaration followed by two newlines, x becomes 22 and the record text starts at the
        // element.
        int x = xmlhdrlen;
        while (x < grabsb.length() && grabsb.charAt(x) == '\n') ++x;
        String recString = x < grabsb.length() ?
            grabsb.substring(x) : grabsb.substring(xmlhdrlen);

        return new MRecord(startpos, endpos, startlineno, recString, props, map);
    }

    public String getRecognizedFormat() {
        return inputIsMrv ? "mrv" : "cml";
    }

    /**
     * Rebuilds the document head to write before records: XML declaration, root start tag, then
     * any header text and header stream, each ending in a newline; with no root it opens a plain
     * <cml> element.
     */
    public String getHeaderAsString() {
        StringBuffer sb = new StringBuffer();
        String hdr = getGrabbedHeader();
        
        if (hdr != null) {
            sb.append(closeLine(hdr));
        }
        if (rootElementString != null) { // != null only if first tag is not a structure tag
            sb.append(closeLine(rootElementString));
            if (header != null) {
                String mrvH = header.getString();
                if (mrvH != null) {
                    sb.append(closeLine(mrvH));
                }
                if (header.getHeaderStream() != null) {
                    sb.append(closeLine(header.getHeaderStream().toString()));
                }
            }
        } else {
            sb.append("<cml>\n");
        }

        return sb.toString();
    }
    
    /**
     * Adds a trailing newline only when missing; null and empty strings are returned as they are.
     */
    private static String closeLine(String s) {
        return (s == null || s.length() <= 0 || s.endsWith("\n")) ? s :
                    s + '\n';
    }

    /**
     * Closes whatever getHeaderAsString opened, the real root name or the default cml element.
     */
    public String getFooterAsString() {
        return (rootElement != null) ? ("</" + rootElement + ">\n") : "</cml>\n";
    }

    public String getOptions() {
        return importOptions;
    }

    /**
     * Walks an MDocument's children until its end tag, collecting properties from each
     * MChemicalStruct and copying other elements into the grabbed text.
     */
    private void readMDocument(MPropertyContainer props, StringBuffer grabsb)
            throws MRecordParseException, IOException {
        String s;

        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase("MDocument") && isTagClosing() && !isTagSingle()) {
                return;
            }
            // A closing tag not handled above is tolerated only when isTagSingle reports it;
            // otherwise the nesting is invalid.
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
                continue;
            }
            if (s.equalsIgnoreCase("MChemicalStruct")) {
                readMChemicalStruct(props, grabsb);
            } else {
                skipTag(s, grabsb);
            }
        }
    }

    /**
     * Same walk one level deeper: molecules and reactions inside MChemicalStruct are read for
     * properties, other children are skipped while being grabbed.
     */
    private void readMChemicalStruct(MPropertyContainer props, StringBuffer grabsb)
            throws MRecordParseException, IOException {
        String s;

        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase("MChemicalStruct") && isTagClosing() && !isTagSingle()) {
                return;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
                continue;
            }
            if (s.equalsIgnoreCase("molecule") || s.equalsIgnoreCase("reaction")) {
                readMoleculeOrReaction(s, props, grabsb);
            } else {
                skipTag(s, grabsb);
            }
        }
    }

    /**
     * Reads to the matching end tag of the given element; nested propertyList contents go into
     * props and are cut out of the grabbed text, everything else is kept.
     */
    private void readMoleculeOrReaction(String element, MPropertyContainer props, StringBuffer grabsb)
            throws MRecordParseException, IOException {
        String s;
        // Grabbed length before the current tag, so a propertyList start tag can be removed again
        // after it has been appended.
        int prevgrablen = grabsb.length();

        while ((s = readNextTag(grabsb)) != null) {
            if (s.equalsIgnoreCase(element) && isTagClosing() && !isTagSingle()) {
                return;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(getPosition(), "invalid XML");
                }
            } else if (s.equalsIgnoreCase("propertyList") && !isTagSingle()) {
                grabsb.setLength(prevgrablen); // skip property xml
                readPropertyList(props);
            } else {
                skipTag(s, grabsb);
            }
            prevgrablen = grabsb.length();
        }
    }

    /**
     * Reads property elements until the closing propertyList tag, without grabbing text; other
     * children are skipped.
     */
    protected void readPropertyList(MPropertyContainer props)
            throws MRecordParseException, IOException {
        String s;

        while ((s = readNextTag(null)) != null) {
            if (s.equalsIgnoreCase("property")) {
                if (!isTagClosing()) {
                    readProperty(s, props);
                }
            } else if (s.equalsIgnoreCase("propertyList") && isTagClosing() && !isTagSingle()) {
                return;
            } else if (!isTagClosing()) {
                skipTag(s, null);
            }
        }
    }

    /**
     * Stores each scalar or array found at the top level of one property element under its
     * dictRef, or its title when dictRef is absent; with neither, values are read but not stored.
     */
    private void readProperty(String s, MPropertyContainer props)
            throws MRecordParseException, IOException {
        String key = getTagProperty("dictRef");
        if (key == null) {
            key = getTagProperty("title");
        }
        // plevel counts open property elements so nested ones do not end the read early; slevel
        // counts open scalar and array elements, and only a value at level 1 is taken.
        int plevel = 1;
        int slevel = 0;

        while ((s = readNextTag(null)) != null) {
            if (s.equalsIgnoreCase("property")) {
                if (isTagClosing()) {
                    if (--plevel == 0) {
                        return;
                    }
                } else {
                    ++plevel;
                }
            } else if (s.equalsIgnoreCase("scalar")) {
                if (isTagClosing()) {
                    --slevel;
                } else if (++slevel == 1) {
                    String v = readData(null);
                    String xsdtype = getTagProperty("dataType");

                    if (key != null) {
                        props.set(key, stringToScalar(xsdtype, v));
                    }
                }
            } else if (s.equalsIgnoreCase("array")) {
                if (isTagClosing()) {
                    --slevel;
                } else if (++slevel == 1) {
                    String xsdtype = getTagProperty("dataType");
                    String delim = getTagProperty("delimiter");
                    // Data chunks are joined with the declared delimiter, or a space when none is
                    // given.
                    char delimc = (delim == null || delim.length() == 0) ? ' ' : delim.charAt(0);
                    Integer sizeo = getTagPropertyAsInteger("size");
                    int size = (sizeo != null) ? sizeo : -1;
                    StringBuffer sb = new StringBuffer();

                    // Reads data chunks until an empty one, joining them into one string for
                    // parsing.
                    for (String v = readData(null); v.length() != 0;
                            v = readData(null)) {
                        if (sb.length() != 0) {
                            sb.append(delimc);
                        }
                        sb.append(v);
                    }
                    if (key != null) {
                        props.set(key, stringToArray(xsdtype, sb.toString(), size,
                                (delim != null && delim.length() != 0) ? delim.charAt(0) : -1));
                    }
                }
            }
        }
    }

    /**
     * Closes the input stream; an IOException while closing is absorbed and the stream reference
     * dropped.
     */
    public void close() {
        PositionedInputStream is = inputStream;

        if (inputStream != null) {
            try {
                is.close();
            } catch (IOException ex) {
                inputStream = null;
            }
        }
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return (MolInputStream)inputStream;
    }

    /**
     * Random access support depends on the wrapped stream.
     */
    public boolean isSeekable() {
        return inputStream.isSeekable();
    }

    public long getFilePointer() {
        return getCurrentTagFilePos();
    }

    public int getLineCount() {
        return inputStream.getLineCount();
    }

    /**
     * Repositions the stream and sets the record counter to k so record numbers stay consistent
     * with the new position.
     */
    public void seek(long p, int lcount, int k) throws IOException {
        inputStream.seek(p, lcount);
        recordCount = k;
    }

    public boolean isPropertyRecord() {
        return propertyRecord;
    }

    public int getRecordCount() {
        return recordCount;
    }

    private MRecordReader.Position getPosition() {
        return new MRecordReader.Position(recordCount + 1, inputStream.getLineCount());
    }

    /**
     * Converts one scalar text into a property by its XSD type name with any "xsd:" prefix
     * removed; no type gives a string property, and an ENTITY value must read "MProp:type:value",
     * for example "MProp:abc:xyz" gives k = 9, type "abc" and value "xyz".
     */
    protected MProp stringToScalar(String xsdtype, String sval)
            throws MRecordParseException {
        if (xsdtype == null) {
            return new MStringProp(sval);
        }
        if (xsdtype.startsWith("xsd:")) {
            xsdtype = xsdtype.substring(4);
        }
        if (xsdtype.equals("ENTITY")) {
            if (sval.startsWith("MProp:")) {
                int k = sval.indexOf(':', 6);

                if (k >= 0) {
                    try {
                        return MPropFactory.createScalar(sval.substring(6, k), sval.substring(k + 1));
                    } catch (MolFormatException ex) {
                        throw new MRecordParseException(getPosition(), ex);
                    }
                } else {
                    throw new MRecordParseException(getPosition(), "Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
                }
            } else {
                throw new MRecordParseException(getPosition(), "Cannot read ENTITY type property, value does not start with \"MProp:\"");
            }
        }
        try {
            return MPropFactory.createScalarXSD(xsdtype, sval);
        } catch (MolFormatException ex) {
            throw new MRecordParseException(getPosition(), ex);
        }
    }

    /**
     * Converts joined array text into an array property; no type gives a string property holding
     * the joined text.
     */
    protected MProp stringToArray(String xsdtype, String sval, int size, int delim)
            throws MRecordParseException {
        if (xsdtype == null) {
            return new MStringProp(sval);
        }
        if (xsdtype.startsWith("xsd:")) {
            xsdtype = xsdtype.substring(4);
        }
        try {
            return MPropFactory.createArrayXSD(xsdtype, sval, size, delim);
        } catch (MolFormatException ex) {
            throw new MRecordParseException(getPosition(), ex);
        }
    }

    @Override
    protected String readLine() throws IOException {
        if (inputStream != null) {
            String s = super.readLine();

            // Only attribute lines for mrvAlias, mrvPseudo or mrvExtraLabel are rewritten; the
            // doubled backslashes in the replacement yield a literal backslash followed by the
            // escape code.
            if (s != null && s.matches("^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*")) {
                // keep space, dot and zero character references in label
                // attributes as unicode escapes
                s = s.replaceAll("&#32;", "\\\\u0020");
                s = s.replaceAll("&#46;", "\\\\u002e");
                s = s.replaceAll("&#48;", "\\\\u0030");
            }
            return s;
        } else {
            return null;
        }
    }
    
    /**
     * Builds the record's line map: entry 0 is always 0 and the recorded XML declaration line
     * counts follow, so one recorded count of 1 gives {0, 1}.
     */
    protected int[] endRecord() {
        int n = lineNumberMap.size();
        int[] map = new int[n+1];

        map[0] = 0;
        for (int i = 0; i < n; ++i) {
            map[i+1] = lineNumberMap.get(i);
        }
        lineNumberMap.clear();
        ++recordCount;
        return map;
    }

    /**
     * Scans the rest of the input and returns start and end offsets as consecutive pairs, one pair
     * per structure element named like the first one found, adding each start line to linenums
     * when given.
     */
    public LongVector detectRecordPositions(IntVector linenums) throws MolFormatException {
        LongVector positions = new LongVector();

        try {
            String entityName;

            if (isChemicalStructureTag(rootElement)) {
                entityName = rootElement;
            } else {
                // Past a known header, scanning can start right after it when the stream is
                // seekable.
                if (header != null && isSeekable()) {
                    seek(header.getEndPosition(), header.getEndLineCount(), 0);
                }
                String t = null;
                // This loop runs until a structure tag is found. On input with no structure tag,
                // readNextTag returns null and no positions are returned.
                while (!isChemicalStructureTag(t)) {
                    t = readNextTag(null);
                    if (t == null) {
                        return positions;
                    }
                }
                entityName = t;
            }
            String s = entityName;
            long endpos = -1L;
            // Steps over sibling elements until a closing tag, normally the root's end, or end of
            // input.
            while (s != null && !isTagClosing()) {
                long startpos = getCurrentTagFilePos();
                int startlineno = getLineCount();
                try {
                    skipTag(s, null);
                } catch (MolFormatException mfex) {
                    mfex.printStackTrace();
                }
                long endlineno = getLineCount();
                endpos = getCurrentTagFilePos() - 1L; // point to first character after '>';
                boolean store = false;
                if (s.equals(entityName)) {
                    // A start equal to the previous pair's start is not stored twice.
                    if (positions.size() == 0 ||
                            positions.get(positions.size()-2) != startpos) {

                        store = true;
                    }
                }
                s = readNextTag(null);
                if (store) {
                    long nextlineno = getLineCount();

                    // When the next tag starts on the same line the element ended on, the end
                    // offset is raised back by one.
                    if (endlineno == nextlineno) {
                        endpos += 1;
                    }
                    positions.add(startpos);
                    positions.add(endpos);
                    if (linenums != null) {
                        linenums.add(startlineno);
                    }
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        return positions;
    }

    public String getXmlDeclarationHeader() {
        return getGrabbedHeader();
    }

    public String getRootElement() {
        return rootElement;
    }

    /**
     * Properties from the header, or null when there is no header or it holds no properties.
     */
    public MPropertyContainer getMarvinProperties() {
        if (header != null) {
            MPropertyContainer mpc = header.getPropertyContainer();

            if (mpc != null && mpc.size() > 0) {
                return mpc;
            }
        }
        return null;
    }
}

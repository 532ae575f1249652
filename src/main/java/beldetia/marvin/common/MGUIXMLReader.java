package beldetia.marvin.common;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reader of the XML files that configure parts of the GUI (e.g. the
 * graphical object menu of the sketcher): it reads the tags one by one, and
 * object definitions ({@code <MObject id="..." class="..."/>}) as new
 * instances of the named classes.
 */
public class MGUIXMLReader extends XmlImport {

    /**
     * Starts reading a stream.
     * @param is the stream
     * @throws IOException on read error
     */
    public MGUIXMLReader(InputStream is) throws IOException {
        initImport(new PositionedInputStream(is));
    }

    /**
     * The number of lines read so far.
     * @return the line count
     */
    public int getLineCount() {
        return inputStream.getLineCount();
    }

    /**
     * Reads the object definition of the current tag: creates an instance of
     * the class named by its {@code class} property and stores it in a table
     * under its {@code id} property. The content of the tag is skipped.
     * @param tag the name of the current tag
     * @param base the class the object must be an instance of
     * @param grabsb receives the text read, or {@code null}
     * @param table the table of the objects read, by id
     * @return the object
     * @throws IOException if the class is missing or unusable
     */
    public Object readObject(String tag, Class base, StringBuffer grabsb, Hashtable table)
            throws IOException {
        String cname = getTagProperty("class");
        String id = getTagProperty("id");
        boolean single = isTagSingle();
        if (cname == null) {
            throw new IOException("class of " + tag + " unspecified");
        }
        Object o;
        try {
            o = Class.forName(cname).newInstance();
        } catch (Exception ex) {
            IOException ex2 = new IOException("cannot create " + cname);
            ex2.initCause(ex);
            throw ex2;
        }
        if (!base.isInstance(o)) {
            throw new IOException(cname + " is not a " + base.getName());
        }
        if (!single) {
            skipTag(tag, grabsb);
        }
        if (id != null) {
            table.put(id, o);
        }
        return o;
    }
}

package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MRecord;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The header record of a CML or mrv file: the MHead or propertyList element before the first
 * structure. Its text is kept in the header stream, and the properties it lists
 * (property elements with dictRef and a scalar or array value) are parsed into the property
 * container of the record.
 */
public class MHeader extends MRecord {

    private final ByteArrayOutputStream headerStream;
    private final int endLineCount;

    public MHeader(long startpos, long endpos, int startLineCount, int endLineCount,
                   ByteArrayOutputStream headerStream) {
        super(startpos, endpos, startLineCount, null, parseProperties(headerStream), null);
        this.headerStream = headerStream;
        this.endLineCount = endLineCount;
    }

    /** The text of the header element. */
    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    /** The line count at the end of the header. */
    public int getEndLineCount() {
        return endLineCount;
    }

    /**
     * Reads the property elements of the header text. Text that is not a whole XML element
     * (such as the opening tag of the first structure) gives no properties.
     */
    private static MPropertyContainer parseProperties(ByteArrayOutputStream bout) {
        MPropertyContainer pc = new MPropertyContainer();
        if (bout == null || bout.size() == 0) {
            return pc;
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(bout.toByteArray()));
        } catch (Exception ex) {
            return pc;
        }
        NodeList props = doc.getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            String key = p.getAttribute("dictRef");
            if (key.length() == 0) {
                key = p.getAttribute("title");
            }
            if (key.length() == 0) {
                continue;
            }
            NodeList ch = p.getChildNodes();
            for (int j = 0; j < ch.getLength(); j++) {
                Node n = ch.item(j);
                if (!(n instanceof Element)) {
                    continue;
                }
                Element v = (Element) n;
                String type = v.getAttribute("dataType");
                if (type.startsWith("xsd:")) {
                    type = type.substring(4);
                }
                if (type.length() == 0) {
                    type = "string";
                }
                try {
                    MProp prop = null;
                    if (v.getTagName().equals("scalar")) {
                        prop = MPropFactory.createScalarXSD(type, v.getTextContent());
                    } else if (v.getTagName().equals("array")) {
                        int size = Integer.parseInt(v.getAttribute("size"));
                        prop = MPropFactory.createArrayXSD(type, v.getTextContent().trim(), size, ' ');
                    }
                    if (prop != null) {
                        pc.set(key, prop);
                    }
                } catch (Exception ex) {
                    // a value of an unknown type is left out
                }
                break;
            }
        }
        return pc;
    }
}

package beldetia.license;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes licenses in the form that {@link XMLReader} reads, each with its signature.
 */
public class XMLWriter {

    /**
     * @param licenses licenses to write
     * @param os       the license file
     * @throws Exception if the document cannot be built or written
     */
    public void writeXML(ArrayList<License> licenses, OutputStream os) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(License.ROOT);
        doc.appendChild(root);
        root.appendChild(doc.createComment(License.NOTE));
        for (License lic : licenses) {
            Element le = doc.createElement(License.LICENSE_TAG);
            for (int i = 0; i < lic.getFieldCount(); i++) {
                if (lic.getFieldValue(i) != null) {
                    addElement(le, XMLReader.FIELD_TAG, lic.getFieldName(i), lic.getFieldValue(i));
                }
            }
            Iterator ri = lic.getRestrictionNames().iterator();
            while (ri.hasNext()) {
                String r = (String) ri.next();
                addElement(le, License.RESTRICTION, r, lic.getRestriction(r));
            }
            if (lic.getSignature() != null) {
                addElement(le, License.SIGNATURE, null, lic.getSignature());
            }
            root.appendChild(le);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(os));
        os.flush();
    }

    private static void addElement(Element parent, String tag, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(tag);
        if (name != null) {
            e.setAttribute(XMLReader.NAME_ATTRIBUTE, name);
        }
        e.setTextContent(value);
        parent.appendChild(e);
    }
}

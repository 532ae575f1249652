package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads licenses from a license file. The file holds a {@link License#ROOT} element with one
 * {@link License#LICENSE_TAG} element per license; a license holds its fields as
 * <code>&lt;Field name="..."&gt;</code>, its restrictions as
 * <code>&lt;Restriction name="..."&gt;</code> and its signature as
 * <code>&lt;Signature&gt;</code> elements.
 */
public class XMLReader {

    static final String FIELD_TAG = "Field";
    static final String NAME_ATTRIBUTE = "name";

    /**
     * Reads the licenses of the stream. Each license must carry a valid signature.
     *
     * @param is license file contents
     * @return the licenses read
     * @throws Exception if the file is not a license file or a signature is not valid
     */
    public ArrayList<License> readXML(InputStream is) throws Exception {
        return new XMLVerifier().verifyXML(is, Logger.getLogger("cxl.license.verify"));
    }

    /**
     * Parses the licenses of the stream without checking their signatures.
     */
    ArrayList<License> parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        if (!License.ROOT.equals(root.getTagName())) {
            throw new SAXException("Not a license file, the root element is " + root.getTagName());
        }
        ArrayList<License> licenses = new ArrayList<License>();
        NodeList licenseNodes = root.getElementsByTagName(License.LICENSE_TAG);
        for (int i = 0; i < licenseNodes.getLength(); i++) {
            License lic = new License();
            NodeList children = licenseNodes.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) node;
                String name = e.getAttribute(NAME_ATTRIBUTE);
                String value = e.getTextContent();
                if (FIELD_TAG.equals(e.getTagName())) {
                    try {
                        lic.setField(name, value);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new SAXException("Unknown license field: " + name);
                    }
                } else if (License.RESTRICTION.equals(e.getTagName())) {
                    lic.setRestriction(name, value);
                } else if (License.SIGNATURE.equals(e.getTagName())) {
                    lic.setSignature(value.trim());
                }
            }
            licenses.add(lic);
        }
        return licenses;
    }
}

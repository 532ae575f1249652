package beldetia.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple path lookups in DOM trees.
 */
public class XPathUtil {

    private XPathUtil() {
    }

    /**
     * Follows a path of element names separated by '/' from the given
     * element: each step but the last goes to the first child element of
     * that name, the last step gives all child elements of its name.
     * @return the elements of the last step, or null if a step before it has
     * no such child
     */
    public static NodeList getFirstNodeListFromPath(String path, Element root) {
        String[] steps = path.split("/");
        Element e = root;
        for (int i = 0; i < steps.length - 1; i++) {
            e = firstChild(e, steps[i]);
            if (e == null) {
                return null;
            }
        }
        final ArrayList list = new ArrayList();
        String last = steps[steps.length - 1];
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && last.equals(n.getNodeName())) {
                list.add(n);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < list.size() ? (Node) list.get(index) : null;
            }

            public int getLength() {
                return list.size();
            }
        };
    }

    private static Element firstChild(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}

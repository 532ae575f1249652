package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * A configuration descriptor: the list of the elements that a configuration
 * can be built from. Read from an XML document of the form
 * <pre>
 * &lt;Configuration&gt;&lt;ElementList&gt;
 *   &lt;Element id=".." name=".." class=".." editorClass=".." tooltip=".." license=".."/&gt; ...
 * &lt;/ElementList&gt;&lt;/Configuration&gt;
 * </pre>
 */
public class Configuration {

	private final ElementList elementList;

	private Configuration(ElementList elementList) {
		this.elementList = elementList;
	}

	public ElementList getElementList() {
		return elementList;
	}

	/**
	 * Reads a configuration descriptor.
	 * @throws MarshalException if the document cannot be parsed
	 * @throws ValidationException if it has no element list or an element has no id
	 */
	public static Configuration unmarshal(Reader reader) throws MarshalException, ValidationException {
		Document doc;
		try {
			doc = new SAXReader().read(reader);
		} catch (DocumentException e) {
			throw new MarshalException(e);
		}
		org.dom4j.Element list = doc.getRootElement().element("ElementList");
		if (list == null) {
			throw new ValidationException("No ElementList in the configuration");
		}
		ElementList elementList = new ElementList(list.elements("Element"));
		Element[] elements = elementList.getElement();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].getId() == null) {
				throw new ValidationException("Element " + (i + 1) + " has no id");
			}
		}
		return new Configuration(elementList);
	}
}

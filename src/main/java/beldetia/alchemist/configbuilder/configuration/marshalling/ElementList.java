package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.util.List;

/**
 * The element descriptors of a configuration, in their order.
 */
public class ElementList {

	private final Element[] elements;

	ElementList(List<?> nodes) {
		elements = new Element[nodes.size()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = new Element((org.dom4j.Element) nodes.get(i));
		}
	}

	public Element[] getElement() {
		return elements;
	}
}

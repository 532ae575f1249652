/*
 * Configures an ungroup step: the shared handling lives in AbstractSgroupsElement, and store only
 * supplies the Ungroup element name.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

public class UngroupElement extends AbstractSgroupsElement {

    @Override
    public void store(Element root) {
	super.store(root, "Ungroup");
    }

    @Override
    protected Object clone() {
	UngroupElement ue = new UngroupElement();
	ue.copyAttributes(this);
	return ue;
    }
}

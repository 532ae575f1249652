/*
 * Configures removal of R-groups. It has no settable state, so it is always default and valid, and
 * it writes a Removal element whose Method attribute is "rgroups".
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveRGroupsElement extends ConfigElement {
	
	@Override
	public boolean isDefault() {
		return true;
	}
	
	@Override
	public void store(Element root) {
		super.store(root, "Removal").addAttribute("Method", "rgroups");
	}
	
	@Override
	protected void validate() {
		setValid(true);
	}
	
	@Override
	protected Object clone() {
		RemoveRGroupsElement re = new RemoveRGroupsElement();
		re.copyAttributes(this);
		return re;
	}
}

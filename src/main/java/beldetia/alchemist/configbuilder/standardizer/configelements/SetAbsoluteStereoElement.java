/*
 * Configures setting absolute stereo. With no settable state it is always default and valid, store
 * writes an AbsoluteStereo element with Act set to "Set", and clone builds a fresh instance.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class SetAbsoluteStereoElement extends ConfigElement {

    @Override
    public boolean isDefault() {
	return true;
    }

    @Override
    public void store(Element root) {
	super.store(root, "AbsoluteStereo").addAttribute("Act", "Set");
    }

    @Override
    protected void validate() {
	setValid(true);
    }

    @Override
    protected Object clone() {
	SetAbsoluteStereoElement ase = new SetAbsoluteStereoElement();
	ase.copyAttributes(this);
	return ase;
    }
}

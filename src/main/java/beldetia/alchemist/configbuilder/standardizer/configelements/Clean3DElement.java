/*
 * Writes a fixed Clean action with Dim 3 and Type Full; it has no settings, so it is always
 * default and valid, and clone copies only base-class state.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class Clean3DElement extends ConfigElement
{
    public Clean3DElement()
    {
    }

    @Override
    public boolean isDefault()
    {
        return true;
    }

    @Override
    public void store(Element element)
    {
        Element clean = super.store(element, "Clean");
        clean.addAttribute("Dim", "3");
        clean.addAttribute("Type", "Full");
    }

    @Override
    protected void validate()
    {
        setValid(true);
    }

    @Override
    protected Object clone()
    {
        Clean3DElement element = new Clean3DElement();
        element.copyAttributes(this);
        return element;
    }
}

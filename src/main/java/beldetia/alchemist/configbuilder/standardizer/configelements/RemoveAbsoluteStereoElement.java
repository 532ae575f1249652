/*
 * Writes an AbsoluteStereo action with Act set to Clear; it has no settings of its own, so it is
 * always default and valid, and clone carries over only base-class state.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveAbsoluteStereoElement extends ConfigElement
{
    public RemoveAbsoluteStereoElement()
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
        Element removeStereo = super.store(element, "AbsoluteStereo");
        removeStereo.addAttribute("Act", "Clear");
    }

    @Override
    protected void validate()
    {
        setValid(true);
    }

    @Override
    protected Object clone()
    {
        RemoveAbsoluteStereoElement element = new RemoveAbsoluteStereoElement();
        element.copyAttributes(this);
        return element;
    }
}

/*
 * Shared base for the group actions, each of which writes an Sgroups element. A subclass passes
 * its action name, which ends up in the Act attribute. An optional Exclude text travels with it
 * and is carried over by copyAttributes.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public abstract class AbstractSgroupsElement extends ConfigElement
{
    public final static String PROPERTY_KEY_EXCLUDE = "Exclude";

    protected String exclude;

    protected AbstractSgroupsElement()
    {
        exclude = "";
    }

    @Override
    public boolean isDefault()
    {
        // Compares the untrimmed text, so whitespace alone counts as not default, yet store then
        // writes no Exclude attribute.
        return exclude.equals("");
    }

    @Override
    public Element store(Element element, String sgroupName)
    {
        Element sgroups = super.store(element, "Sgroups");
        // Trimming first means blank input adds no Exclude attribute.
        if (exclude.trim().length() > 0)
        {
            sgroups.addAttribute(PROPERTY_KEY_EXCLUDE, exclude.trim());
        }
        sgroups.addAttribute("Act", sgroupName);

        return sgroups;
    }

    @Override
    protected void validate()
    {
        setValid(true);
    }

    public String getExclude()
    {
        return exclude;
    }

    public void setExclude(String exclude)
    {
        String oldValue = this.exclude;
        this.exclude = exclude;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXCLUDE, oldValue, exclude);
        validate();
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        this.exclude = ((AbstractSgroupsElement)configElement).exclude;
    }
}

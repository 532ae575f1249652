/*
 * Holds the aromatization mode for one Aromatize action and writes it as the Type attribute.
 * setType accepts only basic, general or loose, fires a change event and revalidates, and general
 * is the starting value.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class AromatizeElement extends ConfigElement
{
    public final static String PROPERTY_KEY_TYPE = "Type";
    public final static String PROPERTY_VALUE_LOOSE = "loose";
    public final static String PROPERTY_VALUE_GENERAL = "general";
    public final static String PROPERTY_VALUE_BASIC = "basic";

    /**
     * Matching against this list is exact and case-sensitive, so setType rejects "General".
     */
    private final static Collection<String> VALID_TYPE = Arrays.asList(new String[]{"basic", "general", "loose"});
    private String type;

    public AromatizeElement()
    {
        this.type = PROPERTY_VALUE_GENERAL;
    }

    @Override
    public boolean isDefault()
    {
        return type.equals(PROPERTY_VALUE_GENERAL);
    }

    @Override
    public void store(Element element)
    {
        Element aromatize = super.store(element, "Aromatize");
        aromatize.addAttribute(PROPERTY_KEY_TYPE, type);
    }

    @Override
    protected void validate()
    {
        // Uses the same list as setType; a type set through setType passes this check.
        setValid(VALID_TYPE.contains(type));
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type) throws IllegalArgumentException
    {
        if (!VALID_TYPE.contains(type))
        {
            // Throws before any state changes or any event fires, so a rejected value leaves the
            // old type in place.
            throw new IllegalArgumentException("Allowed values: " + VALID_TYPE.toString());
        }
        String type2 = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, type2, type);
        validate();
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        this.type = ((AromatizeElement)configElement).type;
    }

    @Override
    protected Object clone()
    {
        // The clone starts from a fresh element and gets the base-class state and then the type
        // through copyAttributes.
        AromatizeElement element = new AromatizeElement();
        element.copyAttributes(this);
        return element;
    }

    @Override
    public boolean isLicensed()
    {
        return true;
    }
}

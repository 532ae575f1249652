/*
 * Chooses whether a ConvertDoubleBonds action uses Wiggly or Crossed and writes the choice as the
 * Type attribute; Wiggly is the starting value.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class ConvertDoubleBondsElement extends ConfigElement
{
    public final static String PROPERTY_KEY_TYPE = "Type";
    public final static String PROPERTY_VALUE_WIGGLY = "Wiggly";
    public final static String PROPERTY_VALUE_CROSSED = "Crossed";

    /**
     * Lowercase entries let setType accept the names in any case.
     */
    private final static Collection<String> VALID_TYPE;
    static
    {
        String[] allowedValuesArray = new String[]{ PROPERTY_VALUE_WIGGLY.toLowerCase(), PROPERTY_VALUE_CROSSED.toLowerCase() };
        VALID_TYPE = Arrays.asList(allowedValuesArray);
    }

    private String type;

    public ConvertDoubleBondsElement()
    {
        this.type = PROPERTY_VALUE_WIGGLY;
    }

    @Override
    public boolean isDefault()
    {
        // Compares with case, so setType("wiggly") is accepted but then not reported as default,
        // and the lowercase text is written as given.
        return type.equals(PROPERTY_VALUE_WIGGLY);
    }

    @Override
    public void store(Element element)
    {
        Element convertStereoBonds = super.store(element, "ConvertDoubleBonds");
        convertStereoBonds.addAttribute(PROPERTY_KEY_TYPE, type);
    }

    @Override
    protected void validate()
    {
        // setType rejects other values before storing them, so no recheck is made here.
        setValid(true);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type) throws IllegalArgumentException
    {
        // A null type throws NullPointerException from toLowerCase instead of
        // IllegalArgumentException.
        if (!VALID_TYPE.contains(type.toLowerCase()))
        {
            throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPE.toString());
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
        this.type = ((ConvertDoubleBondsElement)configElement).type;
    }

    @Override
    protected Object clone()
    {
        // The clone gets the base-class state and then the type through copyAttributes.
        ConvertDoubleBondsElement element = new ConvertDoubleBondsElement();
        element.copyAttributes(this);
        return element;
    }
}

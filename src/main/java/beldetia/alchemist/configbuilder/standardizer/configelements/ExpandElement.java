/*
 * Controls which data field an Expand action uses. The Stoichiometry field is written unless
 * custom is set, in which case customData, COEFF at first, is written instead. Both setters report
 * changes under the Data key.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class ExpandElement extends ConfigElement
{
    public final static String PROPERTY_KEY_DATA = "Data";
    public final static String PROPERTY_VALUE_STOICHIOMETRY = "Stoichiometry";

    /**
     * Kept while custom is false, so turning custom back on brings back the earlier text.
     */
    private String customData;
    private boolean custom;

    public ExpandElement()
    {
        customData = "COEFF";
        custom = false;
    }

    @Override
    public boolean isDefault()
    {
        return !custom;
    }

    @Override
    public void store(Element element)
    {
        Element expand = super.store(element, "Expand");
        // With custom false this writes Data="Stoichiometry", whatever customData holds.
        expand.addAttribute(PROPERTY_KEY_DATA, custom ? customData : PROPERTY_VALUE_STOICHIOMETRY);
    }

    @Override
    protected void validate()
    {
        setValid(true);
    }

    public String getCustomData()
    {
        return customData;
    }

    public void setCustomData(String customData)
    {
        String customData2 = this.customData;
        this.customData = customData;
        // The event fires under Data even when custom is false and the written value therefore
        // stays the same.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DATA, customData2, customData);
        validate();
    }

    public boolean isCustom()
    {
        return custom;
    }

    public void setCustom(boolean custom)
    {
        // The change is reported as the change of the written Data value.
        String data2 = this.custom ? customData : PROPERTY_VALUE_STOICHIOMETRY;
        this.custom = custom;
        // With custom false and customData COEFF, setCustom(true) reports a change from
        // Stoichiometry to COEFF.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DATA, data2, custom ? customData : PROPERTY_VALUE_STOICHIOMETRY);
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        this.customData = ((ExpandElement)configElement).customData;
        this.custom = ((ExpandElement)configElement).custom;
    }

    @Override
    protected Object clone()
    {
        ExpandElement element = new ExpandElement();
        element.copyAttributes(this);
        return element;
    }
}

/*
 * Selects which kinds of explicit hydrogens a RemoveExplicitH action covers, as six flags that all
 * start true. store writes each set flag as an attribute with the value true and leaves cleared
 * flags out. Each setter fires a change under that same attribute name and then revalidates.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveExplicitHElement extends ConfigElement
{
    public final static String PROPERTY_KEY_LONELY = "Lonely";
    public final static String PROPERTY_KEY_CHARGED = "Charged";
    public final static String PROPERTY_KEY_MAPPED = "Mapped";
    public final static String PROPERTY_KEY_ISOTOPIC = "Isotopic";
    public final static String PROPERTY_KEY_RADICAL = "Radical";
    public final static String PROPERTY_KEY_WEDGED = "Wedged";

    private boolean lonely;
    private boolean charged;
    private boolean mapped;
    private boolean isotopic;
    private boolean radical;
    private boolean wedged;

    public RemoveExplicitHElement()
    {
        // Starting all true makes a new element default, and such an element writes all six
        // attributes.
        lonely = true;
        charged = true;
        mapped = true;
        isotopic = true;
        radical = true;
        wedged = true;
    }

    @Override
    public boolean isDefault()
    {
        // Default only while every flag is still true; clearing any one makes the element
        // non-default.
        return lonely && charged && mapped && isotopic && radical && wedged;
    }

    @Override
    public void store(Element element)
    {
        Element removeExplicitH = super.store(element, "RemoveExplicitH");
        // Cleared flags are left out rather than written as false; with only mapped cleared, the
        // element carries Lonely, Charged, Isotopic, Radical and Wedged.
        if (lonely)
        {
            removeExplicitH.addAttribute(PROPERTY_KEY_LONELY, "true");
        }
        if (charged)
        {
            removeExplicitH.addAttribute(PROPERTY_KEY_CHARGED, "true");
        }
        if (mapped)
        {
            removeExplicitH.addAttribute(PROPERTY_KEY_MAPPED, "true");
        }
        if (isotopic)
        {
            removeExplicitH.addAttribute(PROPERTY_KEY_ISOTOPIC, "true");
        }
        if (radical)
        {
            removeExplicitH.addAttribute(PROPERTY_KEY_RADICAL, "true");
        }
        if (wedged)
        {
            // With every flag cleared, the element is written with no attributes from this class.
            removeExplicitH.addAttribute(PROPERTY_KEY_WEDGED, "true");
        }
    }

    @Override
    protected void validate()
    {
        // No combination of flags is rejected, so the element is always valid.
        setValid(true);
    }

    public boolean isLonely()
    {
        return lonely;
    }

    public void setLonely(boolean lonely)
    {
        // The old value is captured before the assignment so the event carries both; every setter
        // below repeats this order.
        boolean lonely2 = this.lonely;
        this.lonely = lonely;
        // The event key is the same constant used as the attribute name, so a listener can match
        // events to output attributes.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONELY, lonely2, lonely);
        validate();
    }

    public boolean isCharged()
    {
        return charged;
    }

    public void setCharged(boolean charged)
    {
        boolean charged2 = this.charged;
        this.charged = charged;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CHARGED, charged2, charged);
        validate();
    }

    public boolean isMapped()
    {
        return mapped;
    }

    public void setMapped(boolean mapped)
    {
        boolean mapped2 = this.mapped;
        this.mapped = mapped;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MAPPED, mapped2, mapped);
        validate();
    }

    public boolean isIsotopic()
    {
        return isotopic;
    }

    public void setIsotopic(boolean isotopic)
    {
        boolean isotopic2 = this.isotopic;
        this.isotopic = isotopic;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ISOTOPIC, isotopic2, isotopic);
        validate();
    }

    public boolean isRadical()
    {
        return radical;
    }

    public void setRadical(boolean radical)
    {
        boolean radical2 = this.radical;
        this.radical = radical;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RADICAL, radical2, radical);
        validate();
    }

    public boolean isWedged()
    {
        return wedged;
    }

    public void setWedged(boolean wedged)
    {
        boolean wedged2 = this.wedged;
        this.wedged = wedged;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_WEDGED, wedged2, wedged);
        validate();
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        // Copies every flag after the base-class state; clone builds a fresh element and fills it
        // through this method, so a new flag must be added here too.
        this.lonely = ((RemoveExplicitHElement)configElement).lonely;
        this.charged = ((RemoveExplicitHElement)configElement).charged;
        this.mapped = ((RemoveExplicitHElement)configElement).mapped;
        this.isotopic = ((RemoveExplicitHElement)configElement).isotopic;
        this.radical = ((RemoveExplicitHElement)configElement).radical;
        this.wedged = ((RemoveExplicitHElement)configElement).wedged;
    }

    @Override
    protected Object clone()
    {
        RemoveExplicitHElement element = new RemoveExplicitHElement();
        element.copyAttributes(this);
        return element;
    }
}

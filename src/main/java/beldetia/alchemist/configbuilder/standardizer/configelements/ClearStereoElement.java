/*
 * Chooses which kinds of stereo information a ClearStereo action removes: tetrahedral chirality,
 * double-bond stereo and single up-or-down bonds. Each setter fires a change under the matching
 * key, which is also the token written into the Type list, and then revalidates. The flags start
 * as true, true and false.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class ClearStereoElement extends ConfigElement
{
    private static final String PROPERTY_KEY_TYPE = "Type";
    public final static String PROPERTY_KEY_TETRAHEDRAL = "Chirality";
    public final static String PROPERTY_KEY_DOUBLEBOND = "DoubleBond";
    public final static String PROPERTY_KEY_SINGLEUPORDOWNBOND = "SingleUpOrDownBond";

    private boolean tetrahedral;
    private boolean doubleBond;
    private boolean singleUpOrDownBond;

    public ClearStereoElement()
    {
        tetrahedral = true;
        doubleBond = true;
        singleUpOrDownBond = false;
    }

    @Override
    public boolean isDefault()
    {
        // Ignores singleUpOrDownBond, so both the starting state (true, true, false) and the state
        // with all three true count as default.
        return tetrahedral && doubleBond;
    }

    @Override
    public void store(Element element)
    {
        Element clearStereo = super.store(element, "ClearStereo");
        // Type is left out only when all three flags are set. The starting state writes
        // Type="Chirality,DoubleBond", and clearing only doubleBond from there writes "Chirality".
        if (!tetrahedral || !doubleBond || !singleUpOrDownBond)
        {
            StringBuffer types = new StringBuffer();
            if (tetrahedral)
            {
                types.append(PROPERTY_KEY_TETRAHEDRAL);
            }
            if (doubleBond)
            {
                // A comma is added only when a token is already present, so the list never starts
                // with a comma.
                if (types.length() > 0)
                {
                    types.append(",");
                }
                types.append(PROPERTY_KEY_DOUBLEBOND);
            }
            if (singleUpOrDownBond)
            {
                if (types.length() > 0)
                {
                    types.append(",");
                }
                types.append(PROPERTY_KEY_SINGLEUPORDOWNBOND);
            }
            // With all three flags cleared this writes an empty Type, and validate then marks the
            // element invalid.
            clearStereo.addAttribute(PROPERTY_KEY_TYPE, types.toString());
        }
    }

    @Override
    protected void validate()
    {
        setValid(tetrahedral || doubleBond || singleUpOrDownBond);
    }

    public boolean isTetrahedral()
    {
        return tetrahedral;
    }

    public void setTetrahedral(boolean tetrahedral)
    {
        boolean tetrahedral2 = this.tetrahedral;
        this.tetrahedral = tetrahedral;
        // The old value is captured before the assignment so listeners get both values; the other
        // two setters follow the same order.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TETRAHEDRAL, tetrahedral2, tetrahedral);
        validate();
    }

    public boolean isDoubleBond()
    {
        return doubleBond;
    }

    public void setDoubleBond(boolean doubleBond)
    {
        boolean doubleBond2 = this.doubleBond;
        this.doubleBond = doubleBond;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DOUBLEBOND, doubleBond2, doubleBond);
        validate();
    }

    public boolean isSingleUpOrDownBond()
    {
        return singleUpOrDownBond;
    }

    public void setSingleUpOrDownBond(boolean singleUpOrDownBond)
    {
        boolean singleUpOrDownBond2 = this.singleUpOrDownBond;
        this.singleUpOrDownBond = singleUpOrDownBond;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SINGLEUPORDOWNBOND, singleUpOrDownBond2, singleUpOrDownBond);
        validate();
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        this.tetrahedral = ((ClearStereoElement)configElement).tetrahedral;
        this.doubleBond = ((ClearStereoElement)configElement).doubleBond;
        this.singleUpOrDownBond = ((ClearStereoElement)configElement).singleUpOrDownBond;
    }

    @Override
    protected Object clone()
    {
        // The clone starts with the constructor's flags, and copyAttributes then overwrites all
        // three along with the base-class state.
        ClearStereoElement element = new ClearStereoElement();
        element.copyAttributes(this);
        return element;
    }
}

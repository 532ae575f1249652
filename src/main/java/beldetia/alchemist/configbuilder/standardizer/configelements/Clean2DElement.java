/*
 * Configures a two-dimensional Clean action of type Partial, Full or TemplateBased; the last one
 * carries a list of template molecules. Templates are edited through the sketch support of the
 * base class: addTemplateMolecule() or editTemplateMolecule records a slot in selectedTemplate and
 * opens the external editor, and accepted then appends or replaces that template. Every list
 * change fires a TemplateMoleculeListChanged event and revalidates.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

public class Clean2DElement extends AbstractSketchConfigElement
{
    private final static int DEFAULT_DISPLAY_OPTS = 209720644;

    public final static String PROPERTY_KEY_TYPE = "Type";
    public final static String PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED = "TemplateMoleculeListChanged";
    public final static String PROPERTY_VALUE_PARTIAL = "Partial";
    public final static String PROPERTY_VALUE_FULL = "Full";
    public final static String PROPERTY_VALUE_TEMPLATEBASED = "TemplateBased";

    /**
     * Holds lowercase entries so that setType and validate can compare without regard to case.
     */
    final static private Collection<String> VALID_TYPE;
    static
    {
        String[] type = new String[]{ PROPERTY_VALUE_FULL.toLowerCase(), PROPERTY_VALUE_PARTIAL.toLowerCase(),
                PROPERTY_VALUE_TEMPLATEBASED.toLowerCase() };
        VALID_TYPE = Arrays.asList(type);
    }

    private String type;
    private List<Molecule> templateMoleculeList;
    /**
     * -1 means the next molecule accepted from the editor is appended; any other value is the
     * index it replaces.
     */
    private int selectedTemplate = -1;

    public Clean2DElement()
    {
        type = PROPERTY_VALUE_PARTIAL;
        templateMoleculeList = new ArrayList<Molecule>();
    }

    @Override
    public boolean isDefault()
    {
        return type.equalsIgnoreCase(PROPERTY_VALUE_PARTIAL);
    }

    @Override
    public void store(Element element)
    {
        Element clean = super.store(element, "Clean");
        clean.addAttribute("Dim", "2");
        clean.addAttribute(PROPERTY_KEY_TYPE, type);
        // Templates are written only for TemplateBased; a Partial or Full element leaves the list
        // out of the output, though the list stays in memory.
        if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED))
        {
            StringBuffer sb = new StringBuffer();
            Molecule[] templateMoleculeArray = templateMoleculeList.toArray(new Molecule[templateMoleculeList.size()]);
            for (int i = 0; i < templateMoleculeArray.length; i++)
            {
                // append template as extended SMARTS
                sb.append(templateMoleculeArray[i].toFormat("cxsmarts:c"));
                // Appends a backslash followed by n, two characters and not a line break, after
                // each template; templates A and B give A\nB\n in the attribute.
                sb.append("\\n");
            }
            clean.addAttribute("Templates", sb.toString());
        }
    }

    @Override
    protected void validate()
    {
        boolean valid = VALID_TYPE.contains(type.toLowerCase());
        if (type.equalsIgnoreCase(PROPERTY_VALUE_TEMPLATEBASED))
        {
            // For TemplateBased the type check is replaced: the element is valid only while at
            // least one template exists.
            valid = templateMoleculeList.size() > 0;
        }
        setValid(valid);
    }

    @Override
    protected void copyAttributes(ConfigElement configElement)
    {
        super.copyAttributes(configElement);
        this.type = ((Clean2DElement)configElement).type;
        // With an empty source list this element keeps its own list; otherwise it gets a new list
        // holding cloned molecules rather than the source's objects.
        if (((Clean2DElement)configElement).templateMoleculeList.size() > 0)
        {
            Molecule[] originalTemplateArray = ((Clean2DElement)configElement).templateMoleculeList
                    .toArray(new Molecule[this.templateMoleculeList.size()]);
            Molecule[] clonedTemplates = new Molecule[originalTemplateArray.length];
            for (int i = 0; i < originalTemplateArray.length; i++)
            {
                clonedTemplates[i] = originalTemplateArray[i].cloneMolecule();
            }
            this.templateMoleculeList = new ArrayList<Molecule>(Arrays.asList(clonedTemplates));
        }
    }

    @Override
    protected Object clone()
    {
        Clean2DElement element = new Clean2DElement();
        element.copyAttributes(this);
        return element;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        // The check ignores case, but the value is stored as given, so "full" stays lowercase and
        // isDefault also ignores case.
        if (!VALID_TYPE.contains(type.toLowerCase()))
        {
            throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPE.toString());
        }
        String type2 = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, type2, type);
        validate();
    }

    public List<Molecule> getTemplateMoleculeList()
    {
        // Returns the live list; changes made through it fire no event and skip validate.
        return templateMoleculeList;
    }

    public void addTemplateMolecule()
    {
        // Reset so that the molecule accepted from the editor is appended instead of replacing an
        // earlier slot.
        selectedTemplate = -1;
        setMolecule(new Molecule());
        setEditorMode("external");
    }

    public void addTemplateMolecule(Molecule selectedMolecule)
    {
        templateMoleculeList.add(selectedMolecule);
        // false and true always differ, so the event carries a list change that has no single old
        // and new value.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }

    public void editTemplateMolecule(int moleculeIndex)
    {
        selectedTemplate = moleculeIndex;
        // Puts the template at that index into the editor; an index outside the list throws from
        // List.get.
        setMolecule(templateMoleculeList.get(moleculeIndex));
        setEditorMode("external");
    }

    public void setTemplateMolecule(int moleculeIndex, Molecule selectedMolecule)
    {
        templateMoleculeList.set(moleculeIndex, selectedMolecule);
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }

    public void removeTemplateMolecule(int index)
    {
        templateMoleculeList.remove(index);
        // Reset because the index stored before the removal may now point at a different template.
        selectedTemplate = -1;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }

    public int getTemplateMoleculeCount()
    {
        return templateMoleculeList.size();
    }

    @Override
    protected void accepted(Molecule mol2D)
    {
        super.accepted(mol2D);
        if (selectedTemplate == -1)
        {
            // Stores a clone so the template does not share the molecule object that the editor
            // handed back.
            templateMoleculeList.add(mol2D.cloneMolecule());
        }
        else
        {
            templateMoleculeList.set(selectedTemplate, mol2D.cloneMolecule());
        }
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
        validate();
    }

    @Override
    protected void canceled()
    {
        super.canceled();
        // Still fires the list event so listeners refresh after the editor closes with no change.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TEMPLATEMOLECULELISTCHANGED, false, true);
    }

    @Override
    protected int getDefaultDispOpts()
    {
        return DEFAULT_DISPLAY_OPTS;
    }
}

/*
 * Emits the shared Sgroups element with Act set to Expand; the group base class supplies the
 * Exclude setting, the default test and validation.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

public class ExpandGroupsElement extends AbstractSgroupsElement
{
    @Override
    public void store(Element element)
    {
        super.store(element, "Expand");
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        ExpandGroupsElement element = new ExpandGroupsElement();
        element.copyAttributes(this);
        return element;
    }
}

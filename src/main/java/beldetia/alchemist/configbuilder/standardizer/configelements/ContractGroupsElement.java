/*
 * Emits the shared Sgroups element with Act set to Contract; the group base class supplies all
 * settings and validation.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

public class ContractGroupsElement extends AbstractSgroupsElement
{
    @Override
    public void store(Element element)
    {
        super.store(element, "Contract");
    }

    @Override
    protected Object clone()
    {
        ContractGroupsElement element = new ContractGroupsElement();
        element.copyAttributes(this);
        return element;
    }
}

package beldetia.marvin.calculations;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Enumerates the structures of a Markush molecule (R-groups, atom and bond lists, link nodes,
 * repeating units). The result is the array of enumerated structures, at most the maximum
 * structure count of them (all if it is not positive).
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {

    private static final Object[] TYPES = {"structures"};

    private int maxStructureCount = 0;

    private Molecule mol = null;

    private Molecule[] structures = null;

    /**
     * @param count the maximum number of structures enumerated, not positive for all
     */
    public void setMaxStructureCount(int count) {
        maxStructureCount = count;
    }

    /**
     * Markush features (R-groups, atom lists, link nodes, repeating units) make a query molecule,
     * and they are what this plugin enumerates, so no molecule is refused.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        structures = null;
    }

    public boolean run() throws PluginException {
        MolEnumerator en = EnumeratorFactory.createMarkushEnumerator(mol);
        ArrayList list = new ArrayList();
        while (en.hasMoreElements() && (maxStructureCount <= 0 || list.size() < maxStructureCount)) {
            list.add(en.nextElement());
        }
        structures = (Molecule[])list.toArray(new Molecule[list.size()]);
        return true;
    }

    public String getProductName() {
        return "Markush Enumeration Plugin";
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    public Object getResult(Object type, int index) throws PluginException {
        return structures;
    }
}

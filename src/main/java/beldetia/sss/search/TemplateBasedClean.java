package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Cleans molecules in 2D so that a part matching a template keeps the layout of the template:
 * the first template found in the molecule is used.
 */
public class TemplateBasedClean {

    private final Molecule[] templates;

    /**
     * @param templates the templates (with 2D coordinates), in the order they are tried
     */
    public TemplateBasedClean(Molecule[] templates) {
        this.templates = templates;
    }

    /**
     * Cleans the molecule along the first template it contains.
     * @param mol the molecule
     * @return the template used, or null if the molecule contains none (it is left unchanged)
     */
    public Molecule clean(Molecule mol) throws SearchException {
        StructureSearch s = new StructureSearch();
        s.setTarget(mol);
        for (int i = 0; i < templates.length; i++) {
            s.setQuery(templates[i]);
            int[] hit = s.findFirst();
            if (hit != null && mol.partialClean(templates[i], hit, null)) {
                return templates[i];
            }
        }
        return null;
    }
}

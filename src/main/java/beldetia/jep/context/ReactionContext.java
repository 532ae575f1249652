package beldetia.jep.context;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Evaluation context of a reaction rule: it gives the reactants and products of the current
 * reaction ("reactant", "product" by index, "reactants", "products" as arrays) and their atoms by
 * atom map number ("ratom", "patom").
 */
public class ReactionContext implements CallbackIface {

    private final boolean copy;

    private Molecule[] reactants = null;

    private Molecule[] products = null;

    private MolAtom[] reactantAtomsByMap = null;

    private MolAtom[] productAtomsByMap = null;

    public ReactionContext() {
        this(false);
    }

    /**
     * @param copy keep own copies of the given arrays, for a context shared by the steps of a
     *        reaction sequence, where a step reuses its arrays while a later step still reads them
     */
    public ReactionContext(boolean copy) {
        this.copy = copy;
    }

    public void setReactants(Molecule[] reactants) {
        this.reactants = copy && reactants != null ? reactants.clone() : reactants;
    }

    public void setProducts(Molecule[] products) {
        this.products = copy && products != null ? products.clone() : products;
    }

    /**
     * @param atoms reactant atoms indexed by atom map number
     */
    public void setReactantAtomsByMap(MolAtom[] atoms) {
        this.reactantAtomsByMap = copy && atoms != null ? atoms.clone() : atoms;
    }

    /**
     * @param atoms product atoms indexed by atom map number
     */
    public void setProductAtomsByMap(MolAtom[] atoms) {
        this.productAtomsByMap = copy && atoms != null ? atoms.clone() : atoms;
    }

    public void clear() {
        reactants = null;
        products = null;
        reactantAtomsByMap = null;
        productAtomsByMap = null;
    }

    /**
     * Tells if neither side is set.
     */
    public boolean isEmpty() {
        return reactants == null && products == null;
    }

    public Object callback(String method, Object arg) {
        if ("reactants".equals(method)) {
            return reactants;
        }
        if ("products".equals(method)) {
            return products;
        }
        if ("reactant".equals(method)) {
            return item(reactants, arg);
        }
        if ("product".equals(method)) {
            return item(products, arg);
        }
        if ("ratom".equals(method)) {
            return item(reactantAtomsByMap, arg);
        }
        if ("patom".equals(method)) {
            return item(productAtomsByMap, arg);
        }
        return null;
    }

    private static Object item(Object[] array, Object index) {
        if (array == null || !(index instanceof Number)) {
            return null;
        }
        int i = ((Number) index).intValue();
        return i >= 0 && i < array.length ? array[i] : null;
    }
}

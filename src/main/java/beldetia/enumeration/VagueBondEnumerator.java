package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

/**
 * Returns a molecule having more vague bonds than the original molecule. 
 *
 * @see ChemicalEnumerator
 * @see MolEnumerator
 */
public class VagueBondEnumerator extends MolEnumerator {
    Molecule mol = null; // the stored parent. Maintained for linear behavior.
    Molecule outMol = null; // new molecule created as results
    boolean first = true; // first element unreturned
    /**
     * The default, 320, rewrites every bond to type 0.
     */
    int mode = 320; // the type of enumeration
    
    /**
     * 448 = 64 + 128 + 256, so only those bits of a features value survive as mode.
     */
    private static final int MASK = 448;

    /**
     * Creates the class with the default mode.
     */
    public VagueBondEnumerator() {
        super();
    }
    
    /**
     * Creates the class with given mode.
     * 
     * @param modeP given mode. Can be 64 (ring bonds only), 192 or 320
     */
    public VagueBondEnumerator(int modeP) {
        // No molecule is set here, so setMol must follow.
        mode = modeP;
    }
    
    /**
     * Associates the class with molecule.
     */
    public VagueBondEnumerator(Molecule molP) {
        setMol(molP);
    }
    
    /**
     * Sets the molecule to enumerate. Currently it is the only good way to do 
     * that.
     * 
     * @param molP the molecule to enumerate.
     */
    public void setMol(Molecule molP) {
        mol = molP;
        init();
    }
    
    /**
     * Clones the enumerator. "stores" the reference to parent molecule.
     */
    public Object clone() {
        VagueBondEnumerator vbe = (VagueBondEnumerator)super.clone();
        vbe.mol = this.mol;
        vbe.mode = this.mode;
        // The copy builds its own outMol, so copies never share an output molecule.
        vbe.init();
        return vbe;
    }
    
    /**
     * Intializes the enumerator.
     */
    private void init() {
        first = true;
        if (mol == null) {
            return;
        }
        // work on a copy of the molecule
        outMol = (Molecule)mol.clone(); 
        // outMol is built once per init. A later setFeatures does not change it until setMol or
        // clone runs init again.
        BondClassifier bc = null;
        // The classifier is needed only for mode 64, the only case that checks rings.
        if (mode == 64) {
            bc = new BondClassifier();
            bc.classify(outMol);
        }
        
        // enumerate vague bonds 
        for (int i = 0; i < outMol.getBondCount(); i++) {
            MolBond b = outMol.getBond(i);
            
            // A mode matching no case, such as 448 or 128, leaves every bond type unchanged.
            switch (mode) {
                case 64 : {
                    // only ring bonds
                    int a1 = outMol.indexOf(b.getAtom1());
                    int a2 = outMol.indexOf(b.getAtom2());
                    if (bc.isRingBond(a1, a2)) {
                        toOrAromatic(b);
                    }
                    
                    break;
                }
                case 192 : {
                    // all bonds
                    toOrAromatic(b);
                    break;
                }
                case 320 : {
                    // all bonds to any
                    toAny(b);
                    break;
                }
                
            }
        }
    }
    
    /**
     * Returns <code>true</code> until the generation of the molecule is done.
     * 
     * @return <code>true</code> if a molecule was not yet returned.
     */
    protected boolean hasMoreElements0() {
        return first;
    }
    
    /**
     * Returns the generated molecule once, then null.
     */
    protected Molecule nextElement0() {
        // The same outMol object is returned, not a copy, and only once per init.
        Molecule next = (hasMoreElements0() ? outMol : null);
        first = false;
        return next;
    }
    
    /**
     * @see beldetia.enumeration.MolEnumerator#nextElement(boolean)
     */
    protected Molecule nextElement0(boolean random) {
        return nextElement0();
    }

    /*
     * Sets a bond to be vague types.
     */
    private void toOrAromatic(MolBond b) {
        // The low four bits of the flags are treated as the bond type and the other bits are kept.
        // For example, flags 0x21 hold type 1, which becomes 6, giving 0x26.
        int flags = b.getFlags();
        int newType = addArom(flags & 0xf);
        int otherFlags = (flags & ~0xf);
        b.setFlags(otherFlags | newType);
    }
    
    /*
     * Sets a bond to be vague type.
     */
    private void toAny(MolBond b) {
        int flags = b.getFlags();
        int newType = 0;
        int otherFlags = (flags & ~0xf);
        b.setFlags(otherFlags | newType);
    }
    
    /**
     * Returns a vague bond type from a given one
     * 
     * @param bondType one of the MolBond types
     * @return the vague one
     */
    private int addArom(int bondType) {
        int newBt = bondType;
        // 1 becomes 6, 2 becomes 7, and 3 and 5 become 0. Any other type is returned as is.
        switch (bondType) {
            case 1 :
                newBt = 6;
                break;

            case 2 :
                newBt = 7;
                break;

            case 3 :
                newBt = 0;
                break;
                
            case 5 :
                newBt = 0;  
                break;
        }
        return newBt;
    }
    
    /**
     * Sets the enumeration type.
     * 
     * @param features only the bits of MASK are used as mode.
     */
    public void setFeatures(int features) {
        mode = features & MASK;
    }

}

/*
 * Pairs a reactant molecule with the id of its source, which may be null. ReactProcessor reads
 * both to tag molecules with their ids before reacting. clone copies the molecule with
 * cloneMolecule and keeps the same id string.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.struc.Molecule;

/**
 * Stores a reactant molecule with its origin id.
 * 
 */
public class Reactant implements Cloneable {
    private Molecule molecule;
    private String reactantId;
    
    public Reactant(Molecule molecule, String reactantId) {
        this.molecule = molecule;
        this.reactantId = reactantId;
    }
    
    public Molecule getMolecule() {
        return molecule;
    }
    
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }
    
    public String getReactantId() {
        return reactantId;
    }
    
    public void setReactantId(String reactantId) {
        this.reactantId = reactantId;
    }
    
    @Override
    public Object clone() {
        return new Reactant(molecule.cloneMolecule(), reactantId);
    }
    
}

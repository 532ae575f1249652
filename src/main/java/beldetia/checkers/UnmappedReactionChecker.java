/*
 * Flags reactants and products that carry too few atom maps. Every atom of a failing component is
 * marked 1 in atomStatus, indexed by its position in the whole reaction, and every atom of a
 * passing component is marked -1. Repair runs AutoMapper on the whole reaction and reports success
 * unless it throws AutoMapperException.
 */
package beldetia.checkers;

import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.Molecule;

public class UnmappedReactionChecker extends ReactionChecker {

    @Override
    public boolean check() {
        boolean result = true;
        for(int i = 0; i < reaction.getReactantCount(); i++) {
            // The &= operator does not short-circuit, so every component is still visited and
            // marked after one has failed.
            result &= checkComponent(reaction.getReactant(i),2);
        }
        for(int i = 0; i < reaction.getProductCount(); i++) {
            result &= checkComponent(reaction.getProduct(i),2);
        }
        return result;
    }
    
    private boolean checkComponent(Molecule component, int requiredMapCount) {
        int c = 0;
        for(int j = 0; j < component.getAtomCount(); j++) {
            if (component.getAtom(j).getAtomMap() > 0) c++;
        }
        // A component fails only if some atom is unmapped and fewer than requiredMapCount atoms
        // are mapped. With 2 required, a 5-atom component with 1 mapped atom fails, while a 1-atom
        // component whose atom is mapped passes.
        if (component.getAtomCount() > c && c < requiredMapCount) {
            for(int j = 0; j < component.getAtomCount(); j++) {
                this.atomStatus[reaction.indexOf(component.getAtom(j))] = 1;
            }
            return false;
        } else {
            for(int j = 0; j < component.getAtomCount(); j++) {
                this.atomStatus[reaction.indexOf(component.getAtom(j))] = -1;
            }
            return true;
        }
    }

    @Override
    public String description() {
        int c = 0;
        for(int i = 0; i < atomStatus.length; i++) {
            if (atomStatus[i] > 0) {
                c++;
                break;
            }
        }
        if (c == 0) return "No unmapped reaction components detected.";
        else return "Unmapped reaction components detected.";
    }
    
    @Override
    public boolean repair() {
        AutoMapper mapper = new AutoMapper();
        try {
            mapper.map(reaction);
            return true;
        } catch (AutoMapperException ame) {
            return false;
        }
    }

}

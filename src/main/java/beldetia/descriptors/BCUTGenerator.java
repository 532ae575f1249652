/*
 * Builds a symmetric matrix for a standardized molecule, then writes the matrix's smallest and
 * largest eigenvalues into the BCUT descriptor. Bond-derived weights fill the off-diagonal
 * entries, and a per-atom property chosen by the parameter Type fills the diagonal. The eigenvalue
 * solver and the calculators are created once and reused on every call, so one instance carries
 * state between molecules. The method always returns null, and an empty molecule yields all-zero
 * eigenvalues.
 */
package beldetia.descriptors;

import beldetia.calculations.Charge;
import beldetia.calculations.Interaction;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.SymEigenValues;

public class BCUTGenerator extends MDGenerator {

    /**
     * Reused for each molecule through setSymMatr.
     */
    private SymEigenValues ev = null;
    private Charge chargeCalculator = null;
    private Interaction hBondCalculator = null;
    

    /** Creates a new instance of BCUTGenerator */
    public BCUTGenerator() {
        ev = new SymEigenValues();
        chargeCalculator = new Charge();
        hBondCalculator = new Interaction();
    }
    
    
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        BCUTParameters params = (BCUTParameters)d.getParameters();
        BCUT b = (BCUT)d;

        // All atom and bond indices below refer to this standardized copy, not to m.
        Molecule stdMol = params.standardize(m);
  
        int atomCount = stdMol.getAtomCount();
        if (atomCount == 0) {
            // With no atoms there is no matrix to solve, so every eigenvalue is set to zero.
            generateEmpty(d);
            return null;
        }
        double[][] burden = new double[atomCount][atomCount];
        int[][] conn = stdMol.getBtab();
        
        for (int i=0 ; i<atomCount ; i++) {
            for (int j=0 ; j<i ; j++) {
                // An entry of -1 gets the fixed weight 0.001; any other value is used as a bond
                // index.
                if (conn[i][j] == -1) {
                    burden[i][j] = 0.001;
                } else {
                    MolBond bond = stdMol.getBond(conn[i][j]);
                    // When flag bit 4 is set the weight is 0.15; otherwise it is the bond type
                    // times 0.1, so type 2 gives 0.2, and 0.21 when either atom has only one bond.
                    burden[i][j] = 
                            (bond.getFlags() & 4) != 0 ?
                                0.15 :
                                bond.getType() * 0.1;
                    if (bond.getAtom1().getBondCount() == 1 || bond.getAtom2().getBondCount() == 1) {
                        burden[i][j] += 0.01;
                    }
                }
                // Mirroring keeps the matrix symmetric, which the symmetric eigenvalue solver
                // needs. The diagonal is filled below.
                burden[j][i] = burden[i][j];
            }
        }

        // Type is matched exactly and case-sensitively; any other value throws
        // MDGeneratorException.
        if (params.getType().equals("Burden")) {
            for (int i=0 ; i<atomCount ; i++) {
                burden[i][i] = stdMol.getAtom(i).getAtno();
            }
        } else if (params.getType().equals("Charge")) {
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i=0 ; i<atomCount ; i++) {
                burden[i][i] = chargeCalculator.getAccumulatedCharge(i);
            }
        } else if (params.getType().equals("Polarizability")) {
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i=0 ; i<atomCount ; i++) {
                burden[i][i] = chargeCalculator.getAtomPol(i)[2];
            }
        } else if (params.getType().equals("HBond")) {
            hBondCalculator.setMolecule(stdMol);
            hBondCalculator.calcAcceptorDonorCount();
            for (int i=0 ; i<atomCount ; i++) {
                burden[i][i] = 
                        hBondCalculator.getDonorSiteCountListOfMacroState()[i] + 
                        hBondCalculator.getAcceptorSiteCountListOfMacroState()[i];
            }
        } else {
            throw new MDGeneratorException("Unknown BCUT descriptor type: " + params.getType());
        }
        
        ev.setSymMatr(burden);

        // Index 0 is taken as the lowest eigenvalue. The highest are counted back from size()-1,
        // so with 5 atoms and Highest=2 they come from indices 4 and 3.
        for (int i=0 ; i<params.getLowestEigenvaluesCount() ; i++) {
            b.setLowestEigenvalue(i, (float)ev.getRealEigenvalue(i));
        }
        for (int i=0 ; i<params.getHighestEigenvaluesCount() ; i++) {
            b.setHighestEigenvalue(i, (float)ev.getRealEigenvalue(ev.size() - 1 - i));
        }

        return null;
    }
    
    private void generateEmpty(MolecularDescriptor d) {
        BCUTParameters params = (BCUTParameters)d.getParameters();
        BCUT b = (BCUT)d;
        for (int i=0 ; i<params.getLowestEigenvaluesCount() ; i++) {
            b.setLowestEigenvalue(i, 0F);
        }
        for (int i=0 ; i<params.getHighestEigenvaluesCount() ; i++) {
            b.setHighestEigenvalue(i, 0F);
        }
    }
}

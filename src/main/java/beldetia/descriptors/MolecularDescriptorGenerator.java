package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * generates molecular/structure descriptor information based on
 * a MolecularDescriptor and its MDParameters objects content
 * the parameters define the range of the desired information
 */
public interface MolecularDescriptorGenerator {
    /**
     * generates structure descriptor information of the given type
     * @param m                  molecule to calculate the descriptor for
     * @param md                 descriptor object that defines the parameters
     *                                and stores the result
     * @return                  generation result
     * @exception MDGeneratorException
     */
    public String[] generate(Molecule m, MolecularDescriptor md)
            throws MDGeneratorException;
}

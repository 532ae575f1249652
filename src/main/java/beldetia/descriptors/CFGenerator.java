/*
 * Fills a ChemicalFingerprint from the bytes ScreenMol produces, and optionally counts how often
 * each bit is set so that statistics can be updated.
 */
package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;

/**
 * A generator class for chemical fingerprints
 */
public class CFGenerator extends MDGenerator{

    public CFGenerator( Standardizer s, int length ) {
        
    }
    
    public CFGenerator( int length ) {
        
    }
    
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        CFParameters params = (CFParameters)d.getParameters();
        ChemicalFingerprint fp = (ChemicalFingerprint)d;
        fp.clear();

        // The length is given in bits and the call takes bytes, so 1024 bits becomes 128.
        byte[] fpr = ScreenMol.fingerprint(m, params.getLength()/8, params.getBondCount(), params.getBitCount(), 2, true);
        fp.fromData( fpr );
        
        // Per-bit statistics are gathered only when createStatistics is set.
        if (createStatistics) {
            updateStatistics(d);
        }
        
        return null;
    }

    protected int calcFreqCount( MolecularDescriptor d ) {
        ChemicalFingerprint cf = (ChemicalFingerprint)d;
        
        for (int i=0 ; i<cf.fp.length ; i++) {
            int bi = 1;
            // The mask starts at the least significant bit while b counts down, so bit 0 of word i
            // is counted at 32*i+31. For example, the low bit of word 1 goes to position 63.
            for (int b=31; b>=0 ; b--) {
                if ((cf.fp[i] & bi) != 0) {
                    freqCount[32*i + b]++;
                }
                bi <<= 1;
            }
        }
        
        return cf.getBrightness();
    }
}

package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

/**
 * An element that represent a hetero atom
 *
 */
public class HeteroAtom
        extends SimpleStructure {
    /**
     * Construct a new HeteroAtom object
     *
     * @param value hetero atom
     */
    public HeteroAtom(String value) {
        super(value, value);
    }

    /**
     * printValue
     *
     * @return atom
     */
    @Override
    protected String printValue() {
        // Prints the raw atom value without the quoting that other structures add.
        return value;
    }


    /**
     * checkSyntax
     *
     * @param tokenlist tokenlist
     *
     * @return true
     */
    @Override
    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        // Only the locant and the space separation flag are copied; nonstandard valence and other
        // properties are not.
        HeteroAtom newStructure = new HeteroAtom(value);
        newStructure.locantInParent = locantInParent;
        newStructure.spaceSeparated = spaceSeparated;
        return newStructure;
    }

    /**
     * Stores the nonstandard valence of the atom, or drops it if it equals the actual valence.
     */
    @Override
    protected void storeNonStandardValence() {
        if (nonStdValence.size() > 0) {
            NonStdValenceLocant loc = (NonStdValenceLocant)nonStdValence.getLocant(0);
            // The molecule is built once to read the valence and again to set the property; both
            // reads use atom 0, the hetero atom itself.
            int val = buildMolecule().getAtom(0).getValence();
            // For arsenic the valence property is kept even when it matches the computed valence.
            if (loc.getValence() == val && value.indexOf("As") <= -1) {
                // the valence is already the given one, so no valence property is needed (except for As)
                nonStdValence.removeLocant(0);
            }
            else {
                buildMolecule().getAtom(0).setValenceProp(loc.getValence());
            }
        }
    }

	@Override
	public int getRadicalMultiplicity() {
		return 0;
	}

}

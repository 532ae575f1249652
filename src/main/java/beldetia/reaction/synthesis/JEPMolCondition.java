/*
 * Evaluates a parsed ChemJEP expression as a true-or-false test on a molecule, reusing one
 * MolContext for every call.
 */
package beldetia.reaction.synthesis;

import beldetia.jep.ChemJEP;
import beldetia.jep.ConditionException;
import beldetia.jep.MolCondition;
import beldetia.jep.context.MolContext;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

public class JEPMolCondition implements MolCondition
{
    private ChemJEP jep = null;
    private MolContext context = null;

    public JEPMolCondition(ChemJEP jep)
    {
        this.jep = jep;
        this.context = new MolContext();
    }

    /**
     * Parameters are ignored; the expression is fixed by the ChemJEP instance.
     */
    public void setParameters(String params) throws ConditionException
        {  }

    public boolean check(Molecule mol) throws ConditionException
    {
        // The molecule is bound only during evaluation and cleared in finally, so the context
        // keeps no reference between calls.
        context.setMolecule(mol);
        try
            { return jep.evaluate_boolean(context); }
        catch (ParseException e)
            { throw new ConditionException(e); }
        finally
            { context.setMolecule(null); }
    }
}

/*
 * Holds one calculation outcome fixed at construction and hands it back unchanged through the
 * CalculatorResultAccess getters.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

public class CalculatorPluginCachedResults implements CalculatorResultAccess
{
    private String header = null;

    private String resultString = null;

    private Molecule[] resultMols = null;
    private Molecule resultMol = null;

    private String resultMessage = null;

    private String remark = null;

    private Throwable throwable = null;

    private boolean ok = true;


    /**
     * Stores the arrays and molecules by reference, so later changes to them show through the
     * getters.
     */
    public CalculatorPluginCachedResults(String header, String resultString, Molecule[] resultMols, Molecule resultMol,
            String resultMessage, String remark, Throwable throwable, boolean ok)
    {
        this.header = header;
        this.resultString = resultString;
        this.resultMols = resultMols;
        this.resultMol = resultMol;
        this.resultMessage = resultMessage;
        this.remark = remark;
        this.throwable = throwable;
        this.ok = ok;
    }

    public String getHeader()
    {
        return header;
    }

    /**
     * The target is ignored, so every molecule receives the same cached string; the molecule
     * getters behave the same way.
     */
    public String getResult(Molecule target) throws PluginException
    {
        return resultString;
    }

    public Molecule[] getResultMolecules(Molecule target) throws PluginException
    {
        return resultMols;
    }

    public Molecule getResultMolecule(Molecule target) throws PluginException
    {
        return resultMol;
    }

    public String getResultMessage()
    {
        return resultMessage;
    }

    public String getRemark()
    {
        return remark;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public boolean isOK()
    {
        return ok;
    }
}

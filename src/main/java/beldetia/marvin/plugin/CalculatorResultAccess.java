package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Access to the results of a calculator plugin for one target molecule, either read from a
 * live plugin or from results cached after the run.
 */
public interface CalculatorResultAccess {

    public String getHeader();

    public String getResult(Molecule target) throws PluginException;

    public Molecule[] getResultMolecules(Molecule target) throws PluginException;

    public Molecule getResultMolecule(Molecule target) throws PluginException;

    public String getResultMessage();

    public String getRemark();

    public Throwable getThrowable();

    public boolean isOK();
}

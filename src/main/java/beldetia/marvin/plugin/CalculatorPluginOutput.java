package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * <code>CalculatorPluginOutput</code> gives access to the results of a calculator plugin
 * as separated text or as molecules.
 */
public class CalculatorPluginOutput implements CalculatorResultAccess {

    protected CalculatorPlugin plugin = null;
    protected Properties params = null;
    /**
     * Tab is the default separator between result columns in getHeader and getResult.
     */
    protected String separator = "\t";
    private Throwable throwable = null;
    
    
    public CalculatorPluginOutput() {}
    public CalculatorPluginOutput(CalculatorPlugin plugin) {
        setPlugin(plugin);
    }

    public final void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public final CalculatorPlugin getPlugin() {
        return plugin;
    }

    public final void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public final Throwable getThrowable() {
        return throwable;
    }

    /**
     * Sets separator string. Default is tab.
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Sets plugin parameters.
     */
    public void setParameters(Properties params) throws PluginException {
        this.params = params;
    }

    /**
     * Returns plugin parameters.
     */
    public Properties getPluginParameters() throws PluginException {
        return params;
    }
    
    /**
     * For two level output types, this method returns the parameters passed.
     */
    public void setOutputParameters(Object[] types) throws PluginException {}

    /**
     * Returns an indication whether the output contains molecules.
     */
    public boolean isMolecular() {
        return false;
    }

    /**
     * Returns an indication whether the output uses static output stream
     * or throughput stream. In static output stream the actual output is not generated
     * until a formatting method of this interface is called (last output provides
     * available data for querying methods), in throughput stream output each output
     * generation request generates output immediately to the actual output stream.
     * For the latter, <code>setOutputStream</code> and <code>close</code>
     * must be used.
     *
     * @see #setOutputStream
     * @see #close
     */
    public boolean isStreamOutput() {
        return false;
    }

    /**
     * Sets output stream.
     *
     * Should be called before any other output-generating method of this interface.
     *
     * @see #close
     */
    public void setOutputStream(OutputStream os) throws IOException {}

    public void close() throws IOException {
    	// The no-argument close always passes option 1. In this class both close variants do
    	// nothing.
    	close(1);
    }

    /**
     * Flushes any bufferings and closes output stream according to
     * the given <code>options</code>.
     * A new output stream must be set to be able to continue using this instance.
     *
     * In case of static output stream, this method does nothing.
     *
     * @see #setOutputStream
     * @see #isStreamOutput
     */
	public void close(int options) throws IOException {}


	public final CalculatorPluginCachedResults getCachedResults(Molecule target, boolean stringResult) throws PluginException {
        // A string result carries the header, the text and the molecule array but no single
        // molecule. A non-string result carries only the single molecule. Message, remark,
        // throwable and OK status are always included.
        return new CalculatorPluginCachedResults(stringResult ? getHeader() : null,
                stringResult ? getResult(target) : null,
                stringResult ? getResultMolecules(target) : null,
                stringResult ? null : getResultMolecule(target),
                getResultMessage(), getRemark(), getThrowable(),
                isOK());
    }
    
	/**
     * Returns plugin's result message.
     * @see beldetia.marvin.plugin.CalculatorPlugin#getResultMessage
     */
    public final String getResultMessage() {
        return plugin.getResultMessage();
    }

    /**
     * Returns plugin's remark.
     * @see beldetia.marvin.plugin.CalculatorPlugin#getRemark
     */
    public String getRemark() {
        return plugin.getRemark();
    }

    /**
     * Returns plugin's OK status. 
     * @see beldetia.marvin.plugin.CalculatorPlugin#isOK
     */
    public final boolean isOK() {
        return plugin.isOK();
    }

	/**
	 * Returns plugin type names, separated with separator string of this processor.
	 */
    public String getHeader() {
        StringBuffer s = new StringBuffer();
        Object[] types = plugin.getResultTypes();

        // Type names are joined in result-type order; types A and B give "A" + separator + "B".
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(plugin.getTypeString(types[i]));
        }

        return new String(s);
    }

    public String getResult(Molecule target) throws PluginException {
        StringBuffer s = new StringBuffer();
        Object[] types = plugin.getResultTypes();

        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(getResults(types[i]));
        }
        return new String(s).trim(); // removing last separator in case of empty last result
    }

    /**
     * Returns the results of the given type as strings separated with ';'.
     */
    protected String getResults(Object type) throws PluginException {
        StringBuffer s = new StringBuffer();
        // The values of one type are joined with ';'; three values give "a;b;c", and zero values
        // give an empty string.
        int r = plugin.getResultCount(type);
        for (int j = 0; j < r; j++) {
            if (j > 0) {
                s.append(";");
            }
            Object result = plugin.getResult(type, j);
            String rtext = plugin.getResultAsString(type, j, result);
            s.append(rtext);
        }
        return new String(s);
    }

    // molecule output
    public Molecule getResultMolecule(Molecule target) throws PluginException {
        return plugin.getResultMolecule();
    }

    public Molecule[] getResultMolecules(Molecule target) throws PluginException {
        return null;
    }

    public int getResultDomain() {
        return plugin.getResultDomain();
    }

    /**
     * Specific query with argument string. Possible strings are:
     * <ul>
     * <li>numeric: single-fragment atom numbering</li>
     * </ul>
     */
    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // A null argument means atom index 0. Text that is not an integer raises a
        // PluginException.
        int index = 0;
        if (arg != null) {
            try {
                index = Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                throw new PluginException("Argument string format error: " + arg);
            }
        }

        // if atom, it might be neccessary to separate fragments because atom indices start from zero.
        // (result domain bit 1: atom results)
        if ((getResultDomain() & CalculatorPlugin.ATOM) != 0 &&
            !plugin.handlesMultiFragmentMolecules() && target.getFragCount() > 1) {
            // The target is cloned so the caller's molecule is not changed. The atom is found by
            // its whole-molecule index, its fragment is extracted, and the index is remapped to
            // the atom's position inside that fragment.
            target = target.cloneMoleculeWithDocument();
            MolAtom atom = target.getAtom(index);
            Molecule mol = new Molecule();
            target.findFrag(index, mol);
            target = mol;
            index = target.indexOf(atom);
        }

        // The plugin is run here on the target, which may now be the single extracted fragment
        // rather than the whole molecule.
        Calculator.runPlugin(plugin, target);

        Object result = plugin.getResult(index);
        try {
            // Only Number results are accepted; anything else becomes a PluginException.
            return ((Number)result).doubleValue();
        } catch (ClassCastException e) {
            throw new PluginException("Result is not a number: " + result);
        }
    }
}

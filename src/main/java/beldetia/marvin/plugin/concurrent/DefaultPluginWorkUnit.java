package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Work unit with its own plugin output: runs the output's plugin on the input molecule and
 * returns the results cached, so the plugin can go on with the next molecule. A failure is
 * returned as cached results whose throwable is a PluginExecutionException.
 */
public class DefaultPluginWorkUnit implements WorkUnit {

    private CalculatorPluginOutput output = null;

    private boolean stringResult = true;

    private Molecule target = null;

    public DefaultPluginWorkUnit(CalculatorPluginOutput output, boolean stringResult) {
        this.output = output;
        this.stringResult = stringResult;
    }

    public void setInput(Object input) throws ExecutionException {
        target = (Molecule)input;
    }

    public Object call() throws Exception {
        CalculatorPlugin plugin = output.getPlugin();
        try {
            Calculator.runPlugin(plugin, target);
            return output.getCachedResults(target, stringResult);
        } catch (Exception e) {
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null,
                    getResultMessage(plugin), getRemark(plugin),
                    new PluginExecutionException(plugin, e), false);
        }
    }

    /**
     * The message of a plugin whose run failed; null if the plugin cannot tell it, e.g. because
     * it stopped before its calculation was set up.
     */
    static String getResultMessage(CalculatorPlugin plugin) {
        try {
            return plugin.getResultMessage();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String getRemark(CalculatorPlugin plugin) {
        try {
            return plugin.getRemark();
        } catch (RuntimeException e) {
            return null;
        }
    }
}

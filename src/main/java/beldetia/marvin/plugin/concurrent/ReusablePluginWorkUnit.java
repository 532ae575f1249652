package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Work unit that receives a pooled plugin with each molecule, as {plugin, target}. On success
 * it returns the plugin itself, whose results are then read through the shared output; on
 * failure it returns cached results whose throwable is a PluginExecutionException holding the
 * plugin, so the plugin still goes back to the pool.
 */
public class ReusablePluginWorkUnit implements WorkUnit {

    private CalculatorPlugin plugin = null;

    private Molecule target = null;

    public void setInput(Object input) throws ExecutionException {
        if (!(input instanceof Object[])) {
            throw new ExecutionException(new IllegalStateException("No plugin for the molecule."));
        }
        Object[] pair = (Object[])input;
        plugin = (CalculatorPlugin)pair[0];
        target = (Molecule)pair[1];
    }

    public Object call() throws Exception {
        try {
            Calculator.runPlugin(plugin, target);
            return plugin;
        } catch (Exception e) {
            return new CalculatorPluginCachedResults(null, null, null, null,
                    DefaultPluginWorkUnit.getResultMessage(plugin), DefaultPluginWorkUnit.getRemark(plugin),
                    new PluginExecutionException(plugin, e), false);
        }
    }
}

package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * Carries the error of a plugin run together with the plugin that failed, so that the plugin
 * can still be handed back for reuse. The cause is the original error.
 */
public class PluginExecutionException extends Exception {

    private CalculatorPlugin plugin = null;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable cause) {
        super(cause);
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}

package beldetia.marvin.util.codeassist.toolbar.actions;

/**
 * Marks the toolbar actions which need the code assist factory: the factory
 * puts itself into them as the "AlchemistCodeAssistFactory_Instance" value.
 */
public interface CodeAssistAction {
}

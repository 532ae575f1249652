package beldetia.marvin.common.swing.modules;

/**
 * Base of the modules that open and save files through a file chooser.
 */
public abstract class LoadSaveBase {
}

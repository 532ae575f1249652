package beldetia.alchemist.utils;

/**
 * An Alchemist program that the launcher can start by name.
 */
public interface AlchemistLaunchable {

	/**
	 * Opens the program's window.
	 */
	void launch();
}

package beldetia.marvin.uif.component;

/**
 * MenuMode enumeration for frequently used menu modes.
 */
public final class MenuMode {

	/**
	 * The normal menu mode.
	 */
	public static final MenuMode NORMAL = new MenuMode("Normal");

	/**
	 * The menu item is hidden if the associated content is inactive.
	 */
	public static final MenuMode HIDE_ON_INACTIVE_CONTENT = new MenuMode("HideOnInactiveContent");

	/**
	 * The menu item is disabled if the associated content is inactive.
	 */
	public static final MenuMode DISABLE_ON_INACTIVE_CONTENT = new MenuMode("DisableOnInactiveContent");

	/**
	 * Instances are compared by identity; the name is only for display.
	 */
	private final String name;

	private MenuMode(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

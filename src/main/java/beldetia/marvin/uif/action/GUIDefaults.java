package beldetia.marvin.uif.action;

/**
 * Platform defaults of the menus and toolbars.
 */
public final class GUIDefaults {

    private GUIDefaults() {
    }

    public static boolean getDefaultMenuIconVisible() {
        return true;
    }

    /**
     * Mnemonics are not used by Mac OS menus.
     */
    public static boolean getDefaultMnemonicVisible() {
        String os = System.getProperty("os.name", "");
        return !os.startsWith("Mac");
    }

    public static boolean getDefaultUseLargeToolBarIcons() {
        return true;
    }
}

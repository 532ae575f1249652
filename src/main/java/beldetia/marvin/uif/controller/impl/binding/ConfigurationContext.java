package beldetia.marvin.uif.controller.impl.binding;

/**
 * How bound components are shown: menu icons and mnemonics, toolbar icons and texts, large
 * toolbar icons, and whether the components are enabled at all. Immutable.
 */
public final class ConfigurationContext {

    private final boolean menuIconsEnabled;

    private final boolean menuMnemonicEnabled;

    private final boolean toolbarIconsEnabled;

    private final boolean toolbarTextEnabled;

    private final boolean useLargeToolBarIcons;

    private final boolean enabled;

    /**
     * Menu icons and mnemonics shown, toolbar icons only, small icons, enabled.
     */
    public ConfigurationContext() {
        this(true, true);
    }

    public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicEnabled) {
        this(menuIconsEnabled, menuMnemonicEnabled, true, false, false, true);
    }

    public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicEnabled,
                                boolean toolbarIconsEnabled, boolean toolbarTextEnabled,
                                boolean useLargeToolBarIcons, boolean enabled) {
        this.menuIconsEnabled = menuIconsEnabled;
        this.menuMnemonicEnabled = menuMnemonicEnabled;
        this.toolbarIconsEnabled = toolbarIconsEnabled;
        this.toolbarTextEnabled = toolbarTextEnabled;
        this.useLargeToolBarIcons = useLargeToolBarIcons;
        this.enabled = enabled;
    }

    public boolean isMenuIconsEnabled() {
        return menuIconsEnabled;
    }

    public boolean isMenuMnemonicEnabled() {
        return menuMnemonicEnabled;
    }

    public boolean isToolbarIconsEnabled() {
        return toolbarIconsEnabled;
    }

    public boolean isToolbarTextEnabled() {
        return toolbarTextEnabled;
    }

    public boolean getUseLargeToolBarIcons() {
        return useLargeToolBarIcons;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigurationContext)) {
            return false;
        }
        ConfigurationContext c = (ConfigurationContext) obj;
        return menuIconsEnabled == c.menuIconsEnabled
            && menuMnemonicEnabled == c.menuMnemonicEnabled
            && toolbarIconsEnabled == c.toolbarIconsEnabled
            && toolbarTextEnabled == c.toolbarTextEnabled
            && useLargeToolBarIcons == c.useLargeToolBarIcons
            && enabled == c.enabled;
    }

    public int hashCode() {
        return (menuIconsEnabled ? 1 : 0) | (menuMnemonicEnabled ? 2 : 0)
            | (toolbarIconsEnabled ? 4 : 0) | (toolbarTextEnabled ? 8 : 0)
            | (useLargeToolBarIcons ? 16 : 0) | (enabled ? 32 : 0);
    }
}

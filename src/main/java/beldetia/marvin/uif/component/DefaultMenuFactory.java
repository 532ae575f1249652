package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A MenuFactory implementation that creates the default
 * menu components.
 */
public final class DefaultMenuFactory implements MenuFactory {

	/**
	 * Shared instance created with lightweight popups on; setUseLightWeight on it affects every
	 * user of getInstance.
	 */
	private static MenuFactory INSTANCE = new DefaultMenuFactory();
	private boolean useLightWeight;

	/**
	 * Gets a default MenuFactory.
	 * @return the default menu factory
	 */
	public static MenuFactory getInstance() {
		return INSTANCE;
	}

	public DefaultMenuFactory() {
		this(true);
	}

	public DefaultMenuFactory(boolean useLWMenu) {
		useLightWeight = useLWMenu;
	}

	public JCheckBoxMenuItem createCheckBoxMenuItem() {
		return new JCheckBoxMenuItem();
	}
	
	public JMenu createMenu() {
		// Captured when the menu is created, so later setUseLightWeight calls do not affect menus
		// that already exist.
		final boolean lightWeight = useLightWeight;
		JMenu result = new JMenu() {
			@Override
			protected WinListener createWinListener(JPopupMenu popup) {
				// The popup is created lazily, so the setting is applied at the moment Swing
				// builds its window listener.
				popup.setLightWeightPopupEnabled(lightWeight);
				return super.createWinListener(popup);
			}			
		};
		return result;
	}
	
	public JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
        return menuBar;
	}
	
	public JMenuItem createMenuItem() {
		return new JMenuItem();
	}
	
	public JPopupMenu createPopupMenu() {
		JPopupMenu result = new JPopupMenu();
		result.setLightWeightPopupEnabled(useLightWeight);
		return result;
	}
	
	public JRadioButtonMenuItem createRadioButtonMenuItem() {
		return new JRadioButtonMenuItem();
	}
	
	/**
	 * Determines if lightweight popups are used by the created menus.
	 * Default value is true.
     * @see #setUseLightWeight
	 * @return true if lightweight popups are to be used
	 */
	public boolean isUseLightWeight() {
		return useLightWeight;
	}

	/**
     * Sets whether to use lightweight popups. You have to set this to false if
     * you want to mix heavy and lightweight components on the GUI, e.g.
     * a heavyweight canvas overlaps with a lightweight button.
     * @param useLightWeight true to use lightweight popups
     * @see #isUseLightWeight
     */
    public void setUseLightWeight(boolean useLightWeight) {
        this.useLightWeight = useLightWeight;
    }
}

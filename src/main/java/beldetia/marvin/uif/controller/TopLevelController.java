package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Top level item controller. Top level controllers have a root component.
 * @param <E> the root component type
 */
public interface TopLevelController<E extends JComponent> {

	/**
	 * Returns the GUI component associated with this controller.
	 * @return the component
	 */
	public E getComponent();

	/**
	 * Must the controller show menu icons? Default is the
	 * <code>GUIDefaults.getDefaultMenuIconVisible</code> value.
	 * @return true if icons are visible
	 * @see #setShowMenuIcons
	 */
	public boolean getShowMenuIcons();

	/**
	 * Sets whether this controller should show menu icons.
	 * @param showMenuIcons true if menu icons are to be shown
	 * @see #getShowMenuIcons
	 */
	public void setShowMenuIcons(boolean showMenuIcons);

	/**
	 * Must the controller show mnemonics? Default is the
	 * <code>GUIDefaults.getDefaultMnemonicVisible</code> value.
	 * @return true if mnemonics should be displayed
	 * @see #setShowMnemonic
	 */
	public boolean getShowMnemonic();

	/**
	 * Sets whether this controller should show mnemonics.
	 * @param showMnemonic true if mnemonics should be visible
	 * @see #getShowMnemonic
	 */
	public void setShowMnemonic(boolean showMnemonic);

	/**
	 * Called when this controller is not used anymore and all the resources
          * it holds may be cleared.
	 */
	public void dispose();
}

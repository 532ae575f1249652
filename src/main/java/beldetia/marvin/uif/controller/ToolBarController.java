package beldetia.marvin.uif.controller;

import javax.swing.JToolBar;

/**
 * Controller that manages a toolbar of a {@link beldetia.marvin.uif.model.ToolBarGroup}.
 */
public interface ToolBarController extends TopLevelController<JToolBar> {

	/**
	 * Shows the label in the toolbar item.
	 */
	public static final int SHOW_LABEL_ONLY = 0;

	/**
	 * Shows the icon in the toolbar item.
	 */
	public static final int SHOW_ICON_ONLY = 1;

	/**
	 * Shows both label and icon in the toolbar item.
	 */
	public static final int SHOW_LABEL_AND_ICON = 2;

	/**
	 * Sets the toolbar mode for this controller.
	 * @param toolBarMode the toolbar mode
	 * @see #getToolBarMode
	 */
	public void setToolBarMode(int toolBarMode);

	/**
	 * Returns the current toolbar mode.
	 * @return the toolbar mode
	 * @see #setToolBarMode
	 */
	public int getToolBarMode();

	/**
	 * Must this controller show large icons?
	 * @return true if large icon should be used.
	 * @see #setUseLargeIcons
	 */
	public boolean getUseLargeIcons();

	/**
	 * Sets whether this controller should show large icons.
	 * @param useLargeIcons if large icons should be used
     * @see #getUseLargeIcons
	 */
	public void setUseLargeIcons(boolean useLargeIcons);

	/**
	 * Returns the enabled state of this controller.
	 * @return the enabled state of this controller
	 * @see #setEnabled
	 */
	public boolean isEnabled();

	/**
	 * Sets the enabled state of this controller.
	 * @param enabled the enable state
	 * @see #isEnabled
	 */
	public void setEnabled(boolean enabled);
}

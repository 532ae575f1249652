package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * <p>Configurer for applying ActionProperties to tool bar buttons.
 * Sets the 'text', 'toolTip' properties and icons according to the 
 * display options, and also sets the 'helpID' client property.</p>
 */
class ToolBarButtonConfigurer implements Configurer {
	
	/**
	 * One stateless instance is shared by every tool bar button.
	 */
	private static Configurer INSTANCE = new ToolBarButtonConfigurer();
	
	private ToolBarButtonConfigurer() {}
	
	public static Configurer getInstance() {
		return INSTANCE;
	}
	
    /**
     * Applies the properties to a button. Does not set 'id' and 'preferredSize', 
     * but sets all the other essential properties.
     * 
     * @param component the button instance
     * 
     * @param properties the properties
     * 
     * @param context the state of the application
     */
    public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
        // The component must be an AbstractButton, or the cast throws ClassCastException.
        AbstractButton button = (AbstractButton)component;
        
        if (context.isToolbarTextEnabled()) {
            button.setText(properties.getName());
        } else {
            button.setText(null);
        }

        // A drop-down toggle button keeps its icon even when tool bar icons are off, since it
        // would otherwise be hard to spot.
        if (!context.isToolbarIconsEnabled() && !(button instanceof DropDownToggleButton)) {
            button.setIcon(null);
        } else {
            Icon icon;
            // Large icons fall back to the small icon when the properties have none.
            if (context.getUseLargeToolBarIcons() && properties.getLargeIcon() != null) {
                icon = properties.getLargeIcon();
            } else {
                icon = properties.getSmallIcon();
            }
            button.setIcon(icon);

            // With no icon the name is shown, even when tool bar text is turned off, so the button
            // is never blank.
            if (icon == null) {
                button.setText(properties.getName());
            }

        }

        // Tool bar buttons never get a keyboard mnemonic.
        button.setMnemonic('\0');

        // The name serves as the tool tip when there is no short description.
        if (properties.getShortDescription() != null) {
            button.setToolTipText(properties.getShortDescription());
        } else {
            button.setToolTipText(properties.getName());
        }
        
        // A null help ID leaves any earlier client property in place.
        if (properties.getHelpID() != null) {
            button.putClientProperty("helpID", properties.getHelpID());
        }
        
    }

}

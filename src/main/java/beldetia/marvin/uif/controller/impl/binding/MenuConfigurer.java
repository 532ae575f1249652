/*
 * Configures menu buttons from action properties under a configuration context, through one shared
 * instance. The button text is always set. The mnemonic and icon are applied only when the context
 * enables them and are cleared otherwise, and a non-null help ID is stored as a client property.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

class MenuConfigurer implements Configurer {

    /**
     * Keeps no per-call state, so one instance is shared by every caller of getInstance.
     */
    private static Configurer INSTANCE = new MenuConfigurer();
    
    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
        // The cast fails with ClassCastException for components that are not buttons.
        AbstractButton button = (AbstractButton)component;

        button.setText(properties.getName());

        if(context.isMenuMnemonicEnabled()) {
            if(properties.getMnemonicKey() != null) {
                button.setMnemonic(properties.getMnemonicKey());
            } else {
                // A mnemonic left over from an earlier configuration is cleared when the
                // properties have none.
                button.setMnemonic((char)0);
            }
            if(properties.getDisplayedMnemonicIndex() != null) {
                // With no index given, Swing's own displayed index for the mnemonic is left as it
                // is.
                button.setDisplayedMnemonicIndex(properties.getDisplayedMnemonicIndex());
            }
        } else {
            button.setMnemonic((char)0);
        }
        
        if(context.isMenuIconsEnabled()) {
            button.setIcon(properties.getSmallIcon());
        } else {
            button.setIcon(null);
        }
        
        if(properties.getHelpID() != null) {
            // A null help ID leaves any earlier client property in place instead of clearing it.
            button.putClientProperty("helpID", properties.getHelpID());
        }
    }

}

/*
 * Makes toolbar-style Swing buttons, toggle buttons, split toggle buttons and toolbars through one
 * shared instance. Every button goes through configure, which centres the text under the icon,
 * turns off focus and rollover-enables it, then sets its margin for the current look-and-feel. A
 * shared listener on the "UI" property reruns the margin step, so buttons keep the right insets
 * after a look-and-feel switch.
 */
package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * ButtonFactory to create default toolbar-style buttons.
 */
public final class DefaultButtonFactory implements ButtonFactory {

	private static final ButtonFactory INSTANCE = new DefaultButtonFactory();
	/**
	 * Stateless, so one listener instance serves every configured button; it learns the button
	 * from the event source.
	 */
	private static final PropertyChangeListener LISTENER = new UIListener();

	/**
	 * Gets a default ButtonFactory.
	 * @return the default button factory
	 */
	public static ButtonFactory getInstance() {
		return INSTANCE;
	}

	private DefaultButtonFactory() {
	}

	public JButton createButton() {
		JButton result = new JButton();
		configure(result);
		return result;
	}

	public JToggleButton createToggleButton() {
		JToggleButton result = new JToggleButton();
		configure(result);
		return result;
	}
	
	public JToolBar createToolBar() {
		ExtendedToolBar result = new ExtendedToolBar();
		// The toolbar's overflow component is cast to AbstractButton and styled like any other
		// toolbar button.
		configure((AbstractButton) result.getMoreComponent());
		result.setMargin(new Insets(0, 0, 0, 0));
		result.setRollover(true);
		return result;
	}
	
	public JToggleButton createSplitToggleButton(JPopupMenu popupMenu) {
		DropDownToggleButton result = new DropDownToggleButton(null, popupMenu);
		configure(result);
		return result;
	}

	/**
	 * Outside Aqua the margin is forced to zero. Under Aqua, a margin the look-and-feel installed
	 * (a UIResource) stays, while a plain Insets set earlier, such as the zero margin from another
	 * look-and-feel, is cleared.
	 */
	private static void updateInsets(AbstractButton button) {
		if (!Utils.isLafAqua()) {
			button.setMargin(new Insets(0, 0, 0, 0));			
		} else if (!(button.getMargin() instanceof UIResource)) {
			button.setMargin(null);			
		}
	}

	private void configure(AbstractButton button) {
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setAlignmentX(0f);
		button.putClientProperty("JButton.buttonType", "toolbar");
		button.setAlignmentY(0.5f);
		button.setFocusable(false);
		updateInsets(button);
		// A look-and-feel change fires "UI", and the listener then reapplies updateInsets to this
		// button.
		button.addPropertyChangeListener("UI", LISTENER);
		button.setRolloverEnabled(true);
	}
	
	private static class UIListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			updateInsets((AbstractButton) evt.getSource());
		}
	}
}

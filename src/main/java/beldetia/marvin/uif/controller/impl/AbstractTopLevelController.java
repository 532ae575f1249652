/*
 * Base for controllers that own one top-level Swing container built from an item group. The
 * container is created lazily by getContainer, which then fills it through contentChanged.
 * contentChanged calls the subclass's fillContainer for each normalized child controller. The
 * menu-icon and mnemonic flags are pushed to the binding manager as a ConfigurationContext by
 * updateBindings. A weak listener on the container calls updateUI when its UI changes, and dispose
 * releases bindings and detaches that listener.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Base <code>TopLevelController</code> implementation.
 * 
 * <p>Extensions should implement the createContainer and fillContainer methods.
 * The <code>createContainer</code> method must return a <code>new</code> component
 * on each call, while the <code>fillContainer</code> method must add a <code>Component</code>
 * to the container that represents the specified controller.</p>
 * 
 * <p>If you have updated a setting, call the <code>updateBindings</code> method
 * to assure that the properties are properly updated.</p>
 * 
 */
abstract class AbstractTopLevelController<E extends JComponent> extends AbstractGroupController implements TopLevelController<E> {

	/**
	 * Both flags start from GUIDefaults in init and reach the bindings only through
	 * updateBindings.
	 */
	private boolean showMenuIcons;
	private boolean showMnemonic;
	/**
	 * The button and menu factories are set after construction through the package-private
	 * setters; createContainer in subclasses may rely on them.
	 */
	private ButtonFactory buttonFactory;
	private MenuFactory menuFactory;
	private BindingManager manager;
	/**
	 * Stays null until the first getContainer call, and is reset to null by dispose.
	 */
	private JComponent container;
	private PropertyChangeListener uiHandler;

	public AbstractTopLevelController(ItemGroup cmd, ItemControllerFactory factory, BindingManager manager) {
		this(cmd, factory, manager, null);
	}

	public AbstractTopLevelController(ItemGroup cmd, ItemControllerFactory factory,
		BindingManager bindingFactory, DisplayProperties props)
	{
		super(cmd, factory);
		manager = bindingFactory;
		init();
	}
	
	private void init() {
		showMenuIcons = GUIDefaults.getDefaultMenuIconVisible();
		showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
	}

	protected final boolean hasComponent() {
		return container != null;
	}

	protected abstract JComponent createContainer();

	protected ConfigurationContext getContext() {
		return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic());
	}

	/**
	 * Can run before the container exists; the manager still gets the new context, and only the
	 * revalidate and repaint steps are skipped.
	 */
	protected final void updateBindings() {
		manager.setContext(getContext());
		if (container != null) {
			container.revalidate();
			container.repaint();
		}
	}

	public boolean getShowMenuIcons() {
		return showMenuIcons;
	}

	public boolean getShowMnemonic() {
		return showMnemonic;
	}

	/**
	 * Rebinding happens only on a real change, so setting the current value again costs nothing.
	 */
	public void setShowMenuIcons(boolean menuIcons) {
		if (menuIcons != getShowMenuIcons()) {
			showMenuIcons = menuIcons;
			updateBindings();
		}
	}

	public void setShowMnemonic(boolean mnemonic) {
		if (mnemonic != getShowMnemonic()) {
			showMnemonic = mnemonic;
			updateBindings();
		}
	}

	/**
	 * The container is assigned before contentChanged runs. Its hasComponent check and its own
	 * getContainer calls then see the existing container instead of recursing into creation again.
	 */
	protected JComponent getContainer() {
		if (!hasComponent()) {			
			container = createContainer();
			uiHandler = new UIHandler(this, container);
			container.addPropertyChangeListener(uiHandler);
			contentChanged();
		}
		return container;
	}

	/**
	 * Before any container exists there is nothing to fill; the contents are built on the first
	 * getContainer call instead.
	 */
	protected void contentChanged() {
		if (!hasComponent()) {
			return;
		}
		// The container is cleared and rebuilt in list order, so removed or reordered controllers
		// are reflected and nothing is added twice.
		getContainer().removeAll();
		Iterator it = getNormalizedControllerList().iterator();
		while (it.hasNext()) {
			ItemController controller = (ItemController) it.next();
			fillContainer(controller);
		}

		getContainer().revalidate();
		getContainer().repaint();
	}
	
	protected void shouldBindVisibility() {
	}

	protected abstract void fillContainer(ItemController cmd);
	
	ButtonFactory getButtonFactory() {
		return buttonFactory;
	}

	void setButtonFactory(ButtonFactory buttonFactory) {
		this.buttonFactory = buttonFactory;
	}

	MenuFactory getMenuFactory() {
		return menuFactory;
	}

	void setMenuFactory(MenuFactory menuFactory) {
		this.menuFactory = menuFactory;
	}
	
	private void uiChanged() {
		updateUI();
	}
	
	/**
	 * Bindings are released first, then the UI listener is detached and the container dropped, so
	 * a later getContainer would build a fresh one.
	 */
	public void dispose() {
		manager.releaseAll();
		if (container != null) {
			container.removePropertyChangeListener(uiHandler);
			container = null;
		}
		super.dispose();
	}
	
	/**
	 * Holds the controller weakly, so a container that outlives its controller does not keep it
	 * reachable.
	 */
	private static class UIHandler extends WeakPropertyChangeListener {

		private UIHandler(AbstractTopLevelController target, Object source) {
			super(target, source);
		}

		protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
			// A null property name means unspecified properties changed, so it is treated like a
			// "UI" change.
			if (evt.getPropertyName() == null || "UI".equals(evt.getPropertyName())) {
				((AbstractTopLevelController) target).uiChanged();
			}
		}		
	}
}

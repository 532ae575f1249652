package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistGlassPage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A page shown by an {@link AlchemistApplication} in place of its content: a
 * main component with an optional help text on top and two buttons below.
 * The first button (OK, unless its action has a name) runs its action only while
 * {@link #isCorrect()} holds, the second (Cancel) only while {@link #isClosable()}
 * holds; both then hide the dialog.
 */
public abstract class AlchemistApplicationInnerDialog extends AlchemistGlassPage {

	private static final long serialVersionUID = 1L;

	private final AlchemistApplication app;
	private final JButton okButton;
	private final JButton cancelButton;
	private final JPanel body = new JPanel(new BorderLayout());
	private JComponent mainComponent = null;
	private AlchemistLabel messageLabel = null;

	public AlchemistApplicationInnerDialog(AlchemistApplication app, Action okAction, Action cancelAction) {
		this.app = app;
		setLayout(new BorderLayout());
		okButton = new JButton(wrap(okAction, true));
		cancelButton = new JButton(wrap(cancelAction, false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (okAction != null) {
			buttons.add(okButton);
		}
		if (cancelAction != null) {
			buttons.add(cancelButton);
		}
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(getMessageLabel(), BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.EAST);
		// The buttons stay with the main component, so a page's top and bottom texts (north and
		// south of the page) do not take their place.
		body.setOpaque(false);
		body.add(bottom, BorderLayout.SOUTH);
		add(body, BorderLayout.CENTER);
	}

	/** A label left of the buttons for messages about the dialog's input; hidden at first. */
	protected AlchemistLabel getMessageLabel() {
		if (messageLabel == null) {
			messageLabel = new AlchemistLabel("");
			messageLabel.setVisible(false);
		}
		return messageLabel;
	}

	private Action wrap(final Action action, final boolean needsCorrect) {
		String name = action == null ? null : (String) action.getValue(Action.NAME);
		// Actions without a name of their own get the usual OK and Cancel labels.
		AbstractAction a = new AbstractAction(name != null ? name : needsCorrect ? "OK" : "Cancel") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (needsCorrect ? !isCorrect() : !isClosable()) {
					return;
				}
				app.hideInnerDialog();
				if (action != null) {
					action.actionPerformed(e);
				}
			}
		};
		return a;
	}

	/** Sets the component shown in the middle of the dialog. */
	public void setMainComponent(JComponent component) {
		if (mainComponent != null) {
			body.remove(mainComponent);
		}
		mainComponent = component;
		body.add(component, BorderLayout.CENTER);
		revalidate();
	}

	/** Enables the buttons according to {@link #isCorrect()} and {@link #isClosable()}. */
	public void updateButtons() {
		okButton.setEnabled(isCorrect());
		cancelButton.setEnabled(isClosable());
	}

	public boolean isCorrect() {
		return true;
	}

	/** Whether the dialog may be left by its second button. */
	protected boolean isClosable() {
		return true;
	}

	/** Called by the application when the dialog is put on screen. */
	public void virtualShow() {
		updateButtons();
		setVisible(true);
	}

	/** Called by the application when the dialog is taken off the screen. */
	public void virtualHide() {
		setVisible(false);
	}

	public void enterPage(AlchemistState state) {
	}

	public void leavePage(AlchemistState state) {
	}
}

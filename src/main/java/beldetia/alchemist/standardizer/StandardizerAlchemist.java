/*
 * Wraps a StandardizerAlchemistController so the Standardizer wizard can be embedded in other code
 * or started on its own. The constructors build the controller, defaulting the title and the
 * configuration resource path, and the accessors expose the controller's frame. main and launch
 * instead build a fresh default controller on the Swing event thread and show its frame.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.utils.AlchemistLaunchable;

import javax.swing.SwingUtilities;

/**
 * A runnable Standardizer GUI. Contains methods, so can be run from a jar file.
 *
 */
public class StandardizerAlchemist implements AlchemistLaunchable {
	private StandardizerAlchemistController controller = null;

	public StandardizerAlchemist() {
		this(StandardizerAlchemistController.DEFAULT_TITLE);
	}

	public StandardizerAlchemist(String title) {
		this(title, "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
	}

	public StandardizerAlchemist(String title, String configPath) {
		controller = new StandardizerAlchemistController(title, configPath);
	}
	
	/**
	 * Sets visibility of the main frame.
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		controller.getAlchemist().setVisible(visible);
	}
	
	public boolean isVisible() {
		return controller.getAlchemist().isVisible();
	}

	public Alchemist getAlchemist() {
		return controller.getAlchemist();
	}

	public StandardizerAlchemistController getController() {
		return controller;
	}

	/**
	 * Builds Swing components, so main and launch run it through invokeLater on the event dispatch
	 * thread.
	 */
	private static void createAndShowGUI() {
		new StandardizerAlchemistController().getAlchemist().setVisible(true);
	}

	public static void main(String[] args) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	@Override
	public void launch() {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

}

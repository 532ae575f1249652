package beldetia.alchemist.reactor;

import beldetia.alchemist.utils.AlchemistLaunchable;

import javax.swing.SwingUtilities;

/**
 * Entry point for Reactor; both main and launch defer window creation to the Swing event thread.
 */
public class ReactorAlchemist implements AlchemistLaunchable {

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    public static void createAndShowGUI() {
        final ReactorAlchemistController alch = new ReactorAlchemistController();
        alch.getAlchemist().setVisible(true);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createAndShowGUI();
            }

        });
    }

    /**
     * Queues creation on the event thread, so it can be called from any thread and returns before
     * the window appears.
     */
    public void launch() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createAndShowGUI();
            }

        });
    }
}

package beldetia.alchemist.utils;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a thread of its own and then
 * {@link #finished()} on the event dispatching thread.
 */
public abstract class SwingWorker {

	private final Thread thread;

	public SwingWorker() {
		this(Thread.NORM_PRIORITY);
	}

	/**
	 * @param priority the priority of the worker thread
	 */
	public SwingWorker(int priority) {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					construct();
				} finally {
					SwingUtilities.invokeLater(doFinished);
				}
			}
		});
		thread.setPriority(priority);
	}

	/**
	 * The work, run on the worker thread.
	 * @return the result
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatching thread after {@link #construct()} returns.
	 */
	public void finished() {
	}

	/**
	 * Starts the worker thread.
	 */
	public void start() {
		thread.start();
	}
}

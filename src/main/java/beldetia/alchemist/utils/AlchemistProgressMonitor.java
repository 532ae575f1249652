package beldetia.alchemist.utils;

import beldetia.marvin.modelling.util.ProgressMonitor;

/**
 * Progress of an Alchemist task: a task length, the value reached so far,
 * a message to show, and the done and canceled flags. Also serves as the
 * progress monitor of the calculations started by the task.
 */
public class AlchemistProgressMonitor implements ProgressMonitor {

	private long taskLength;
	private long taskValue = 0;
	private String message = null;
	private boolean done = false;
	private boolean canceled = false;

	public AlchemistProgressMonitor() {
		this(100L);
	}

	public AlchemistProgressMonitor(long taskLength) {
		this.taskLength = taskLength;
	}

	/** Clears the value and the done and canceled flags. */
	public synchronized void reset() {
		taskValue = 0;
		done = false;
		canceled = false;
	}

	public synchronized void setTaskLength(long taskLength) {
		this.taskLength = taskLength;
	}

	public synchronized void setTaskValue(long taskValue) {
		this.taskValue = taskValue;
	}

	/** The value reached as a percent of the task length (100 when done). */
	public synchronized int getProgressPercent() {
		if (done) {
			return 100;
		}
		if (taskLength <= 0) {
			return 0;
		}
		return (int) Math.max(0, Math.min(100, taskValue * 100 / taskLength));
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized void setMessage(String message) {
		this.message = message;
	}

	public synchronized void setDone(boolean done) {
		this.done = done;
	}

	public synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void init(int max) {
		reset();
		setTaskLength(max);
	}

	public void set(int value) {
		setTaskValue(value);
	}

	public void close() {
		setDone(true);
	}
}

/*
 * Holds callback jobs in FIFO order and runs them on the calling thread or on threads created per
 * invokeWorks call, each pulling jobs through the synchronized getNextWork until the queue is
 * empty. state is 1 while invokeWorks runs, and addWork and invokeWorks refuse to act during that
 * time.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

import java.util.LinkedList;

public class WorkQueue {
	private LinkedList q = new LinkedList();
	private int wtc = 0;
	private int state = 0;

	public WorkQueue(int workerThreadCount) {
		this.wtc = workerThreadCount;
	}

	public WorkQueue() { }

	/**
	 * Synchronized so competing workers each remove a distinct job; null once the queue is empty
	 * ends a worker's loop.
	 */
	synchronized CallbackIface getNextWork() {
		if (q.isEmpty()) {
			return null;
		}
		return (CallbackIface) q.removeFirst();
	}

	public void addWork(CallbackIface work) {
		if (state == 1) {
			System.err.println("ERROR: Work cannot be added while worker threads running");
			return;
		}
		q.addLast(work);
	}

	/**
	 * Blocks until every queued job has run, each receiving null for both callback arguments; a
	 * count of zero or less runs them here in order.
	 */
	public void invokeWorks(int workerThreadCount) {
		if (state == 1) {
			System.err.println("ERROR: Worker threads already running.");
			return;
		}

		if (workerThreadCount <= 0) {
			state = 1;
			while (!q.isEmpty()) {
				CallbackIface work = (CallbackIface)q.removeFirst();
				work.callback(null, null);
			}
			state = 0;
		} else {
			state = 1;
			Thread[] threads = new Thread[workerThreadCount];
			int i;
			for (i = 0; i < workerThreadCount; i++) {
				threads[i] = new Thread() {
					public void run() {
						CallbackIface work = null;
						while ((work = getNextWork()) != null) {
							work.callback(null, null);
						}
					}
				};
				threads[i].start();
			}
			for (i = 0; i < workerThreadCount; i++) {
				try {
					threads[i].join();
				} catch (InterruptedException e) {
					System.err.println("InterruptedException caught.");
					i = 0;
				}
			}
			state = 0;

		}
	}

}

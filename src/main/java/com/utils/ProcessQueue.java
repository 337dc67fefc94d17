/*
 * addEvent may be called from any thread, while a single worker started in the constructor takes
 * events in the order they were added and runs the listener on each, so two events are never
 * handled at once.
 */
package com.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands each event added to it, one at a time and in the order added, to the listener's
 * {@link ProcessQueueListener#execute(Object)} on a worker (daemon) thread that it starts itself.
 * */
public class ProcessQueue<T> implements Runnable {

	private BlockingQueue<T> mEvents = new LinkedBlockingQueue<T>();
	private ProcessQueueListener<T> mListener;

	public ProcessQueue(ProcessQueueListener<T> listener) {
		mListener = listener;
		Thread worker = new Thread(this, ProcessQueue.class.getSimpleName());
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Add an event to the end of the queue
	 * @param event
	 */
	public void addEvent(T event) {
		// The queue is unbounded, so this never blocks; a null event throws NullPointerException.
		mEvents.add(event);
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks while the queue is empty; a runtime exception from execute leaves
				// run and ends the worker.
				mListener.execute(mEvents.take());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

package com.utils;

/**
 * Receives the events of a {@link ProcessQueue}, one at a time, on the queue's worker thread
 * */
public interface ProcessQueueListener<T> {

	/**
	 * Handle the next event of the queue
	 * @param event the event, in the order it was added
	 */
	void execute(T event);
}

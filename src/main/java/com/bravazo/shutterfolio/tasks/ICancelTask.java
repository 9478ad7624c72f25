/*
 * Declares the operations for checking cancellation, requesting it, and starting a task.
 */
package com.bravazo.shutterfolio.tasks;

public interface ICancelTask {
	boolean isCancelled();
	boolean cancel(boolean mayInterruptIfRunning);
	void execute();
}

package com.bravazo.shutterfolio.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * An AsyncTask that callers can start and cancel through ICancelTask. Tasks run on the shared
 * thread pool, so a long save or move does not hold up the image loads.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask {

	protected Executor getExecutor() {
		return AsyncTask.THREAD_POOL_EXECUTOR;
	}

	@Override
	public void execute() {
		executeOnExecutor(getExecutor());
	}
}

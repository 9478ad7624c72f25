package com.bravazo.shutterfolio.tasks;

import java.util.concurrent.Executor;

/**
 * Image loads for thumbnails and buddy icons in the grids and lists. They have a pool of their own, newest first, so
 * one kind of image does not starve another and the views on screen load before those scrolled
 * past.
 */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {
	private static final Executor EXECUTOR = LifoPool.create();

	@Override
	protected Executor getExecutor() {
		return EXECUTOR;
	}
}

package com.cms.vsaas;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * AsyncTaskCust on a pool of its own for the frame downloads, each of which runs until it is
 * cancelled: six grid tiles and a single view stream at once, with room for the ones ending.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTaskCust<Params, Progress, Result> {

	private static final ThreadPoolExecutor EXECUTOR = newExecutor(12);

	@Override
	ThreadPoolExecutor executor() {
		return EXECUTOR;
	}

	public static void clearQueue() {
		EXECUTOR.getQueue().clear();
	}

	@Override
	public AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
		super.execute(params);
		return this;
	}
}

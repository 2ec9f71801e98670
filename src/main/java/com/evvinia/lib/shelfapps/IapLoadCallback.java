package com.evvinia.lib.shelfapps;

/**
 * Run by the billing set-up of an IapLoadTask after the store's first load: hands the task's
 * runnable on.
 */
class IapLoadCallback implements Runnable {
	private final IapLoadTask task;

	IapLoadCallback(IapLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		CloudSync.onIapLoaded(task.context, task.runnable);
	}
}

package com.evvinia.lib.shelfapps;

/**
 * Run by the billing set-up of an IapLoadTask once it has initialised: loads the receipts.
 */
class IapInitCallback implements Runnable {
	private final IapLoadTask task;

	IapInitCallback(IapLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		CloudSync.onIapInitialised(task.context, task.runnable);
	}
}

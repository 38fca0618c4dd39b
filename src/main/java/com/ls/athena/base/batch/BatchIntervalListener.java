/*
 * Flushes all of a manager's queues on a fixed period: start schedules a task that calls the
 * manager's dispose after one period and then once per period, and wake does nothing.
 */
package com.ls.athena.base.batch;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 批处理时间周期监听器
 */
public class BatchIntervalListener implements BatchListener {

	private TimerTask task;

	private Timer timer = new Timer();

	private long period;

	class BatchTimeTask extends TimerTask {

		private BasicBatchQueueManager manager;

		public BatchTimeTask(final BasicBatchQueueManager manager) {
			this.manager = manager;
		}

		@Override
		public void run() {
			// Catching here keeps an exception from ending the Timer's thread, which would stop
			// all later flushes.
			try {
				this.manager.dispose();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

	}

	public BatchIntervalListener(final BasicBatchQueueManager manager, final long period) {
		this.task = new BatchTimeTask(manager);
		this.period = period;
	}

	@Override
	public void start() {
		this.timer.schedule(this.task, this.period, this.period);
	}

	@Override
	public void stop() {
		// A cancelled Timer cannot schedule again, so calling start after stop throws
		// IllegalStateException.
		this.timer.cancel();
	}

	@Override
	public void wake(final BasicBatchQueue queue, final int size) throws Exception {
	}

}

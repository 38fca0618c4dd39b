/*
 * Flushes a queue once a put reports a size at or above the configured count; a count of zero or
 * less disables it.
 */
package com.ls.athena.base.batch;

/**
 * 批处理个数监听器
 */
public class BatchCountListener implements BatchListener {

	private int count;

	public BatchCountListener(final int count) {
		this.count = count;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void wake(final BasicBatchQueue queue, final int size) throws Exception {
		if (this.count > 0) {
			if (size >= this.count) {
				// The flush runs on the thread that called put.
				queue.dispose();
			}
		}
	}

}

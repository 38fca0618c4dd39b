/*
 * Buffers objects in one FIFO queue per inline key and flushes them as batches. put appends to the
 * key's queue, computes a size and passes it to the listeners through wake; dispose drains every
 * queue and hands each non-empty batch, with its inline key, to the subclass's doDispose. The key
 * map is shared by all callers, so each queue is created once under a double-checked lock.
 */
package com.ls.athena.base.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BasicBatchListQueue extends BasicBatchQueue {

	private Map<String, BlockingQueue<Object>> map;

	public BasicBatchListQueue(final BatchListener[] listeners) {
		super(listeners);
		this.map = new ConcurrentHashMap<String, BlockingQueue<Object>>();
	}

	@Override
	public final int put(final String inlineKey, final String objectKey, final Object obj) throws Exception {
		BlockingQueue<Object> queue = this.map.get(inlineKey);
		if (queue == null) {
			synchronized (this.map) {
				queue = this.map.get(inlineKey);
				if (queue == null) {
					queue = new LinkedBlockingQueue<Object>();
					this.map.put(inlineKey, queue);
				}
			}
		}
		queue.add(obj);

		int objSize = 1;
		if (obj instanceof DataObject) {
			objSize = ((DataObject) obj).getData().length;
		}
		// The size is the queue length times the item count of the object just added, e.g. 3
		// queued entries where the new one is a DataObject holding 4 items gives 12.
		final int size = queue.size() * objSize;
		this.wake(size);
		return size;
	}

	/**
	 * Lets a concurrent dispose return at once while another is draining; it is reset in the
	 * finally block so later flushes still run.
	 */
	private boolean isDisposed = false;
	private Object disposeLock = new Object();

	@Override
	public final void dispose() throws Exception {
		if (this.isDisposed) {
			return;
		} else {
			synchronized (this.disposeLock) {
				if (this.isDisposed) {
					return;
				}
				this.isDisposed = true;
			}
		}
		try {
			for (final Map.Entry<String, BlockingQueue<Object>> e : this.map.entrySet()) {
				final BlockingQueue<Object> queue = e.getValue();
				final List<Object> list = new ArrayList<Object>(queue.size());
				// drainTo removes only what it copies, so objects put during the flush stay queued
				// for the next one.
				final int count = queue.drainTo(list);
				if (count > 0) {
					this.doDispose(e.getKey(), list);
				}
			}
		} finally {
			this.isDisposed = false;
		}
	}

	protected abstract void doDispose(final String inlineKey, final List<Object> objects) throws Exception;

}

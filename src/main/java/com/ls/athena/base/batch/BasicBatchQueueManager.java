/*
 * Routes incoming objects to batch queues and owns the listeners that trigger flushes. put picks a
 * queue by doGetQueueKey, creating it once with doGetQueue, then splits the object with
 * doGetInlineObjects and stores each part under its own inline key. A count listener flushes a
 * queue when its reported size reaches the limit; an interval listener, run by start and ended by
 * stop, disposes every queue on a fixed period.
 */
package com.ls.athena.base.batch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础批处理队列管理器，控制器
 * 
 */
public abstract class BasicBatchQueueManager {

	/**
	 * Queue key to queue; entries are created once under a double-checked lock and never removed.
	 */
	protected Map<String, BasicBatchQueue> map = new ConcurrentHashMap<String, BasicBatchQueue>();

	private BatchListener[] listeners;

	public BasicBatchQueueManager(final int count, final long interval) {
		this.listeners = new BatchListener[] { new BatchIntervalListener(this, interval), new BatchCountListener(count) };
	}

	protected BatchListener[] getListeners() {
		return this.listeners;
	}

	/**
	 * 实例化缓冲区队列
	 */
	protected abstract BasicBatchQueue doGetQueue(final Object obj);

	/**
	 * 获取任务组
	 */
	protected abstract String doGetQueueKey(final Object obj);

	/**
	 * 获取对象的内嵌任务组
	 */
	protected abstract String doGetInlineKey(final Object obj, final Object inlineObj);

	/**
	 * 获取对象的内嵌对象
	 */
	protected abstract Object[] doGetInlineObjects(final Object obj);

	/**
	 * 获取任务唯一标识
	 */
	protected abstract String doGetObjectKey(final Object obj);

	public void start() {
		for (int i = 0; i < this.listeners.length; i++) {
			this.listeners[i].start();
		}
	}

	public void stop() {
		for (int i = 0; i < this.listeners.length; i++) {
			this.listeners[i].stop();
		}
	}

	public int put(final Object obj) throws Exception {
		final String key = this.doGetQueueKey(obj);
		BasicBatchQueue queue = this.map.get(key);
		if (queue == null) {
			synchronized (this.map) {
				queue = this.map.get(key);
				if (queue == null) {
					queue = this.doGetQueue(obj);
					this.map.put(key, queue);
				}
			}
		}

		// Returns the size from the last inline put, or -1 when doGetInlineObjects returns an
		// empty array.
		int size = -1;
		final Object[] objs = this.doGetInlineObjects(obj);
		for (int i = 0; i < objs.length; i++) {
			// Every inline part is stored under the parent object's key from doGetObjectKey(obj),
			// not a key of its own.
			size = queue.put(this.doGetInlineKey(obj, objs[i]), this.doGetObjectKey(obj), objs[i]);
		}
		return size;
	}

	public void dispose() throws Exception {
		for (final Map.Entry<String, BasicBatchQueue> e : this.map.entrySet()) {
			final BasicBatchQueue queue = e.getValue();
			queue.dispose();
		}
	}

}

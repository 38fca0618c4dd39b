/*
 * Base for batch queues: it keeps the listener array it is given and, through wake, passes each
 * size reported by put to every listener, which may then call dispose.
 */
package com.ls.athena.base.batch;

/**
 * 基础批处理队列
 */
public abstract class BasicBatchQueue {

	private BatchListener[] listeners;

	public BasicBatchQueue(final BatchListener[] listeners) {
		this.listeners = listeners;
	}

	protected void wake(final int size) throws Exception {
		for (int i = 0; i < this.listeners.length; i++) {
			this.listeners[i].wake(this, size);
		}
	}

	public abstract int put(String inlineKey, String objectKey, Object obj) throws Exception;

	public abstract void dispose() throws Exception;

}

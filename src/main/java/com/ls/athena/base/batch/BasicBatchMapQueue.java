/*
 * Buffers objects in one map per inline key, keyed by object key, so a later object with the same
 * key merges with the earlier one through doReplace. put reports the map's entry count to the
 * listeners. dispose copies and clears each non-empty map under that map's lock, converts the copy
 * with doConvert and passes any non-null result to doDispose.
 */
package com.ls.athena.base.batch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 基于批处理队列
 */
public abstract class BasicBatchMapQueue extends BasicBatchQueue {

	private Map<String, ConcurrentMap<String, Object>> map;

	public BasicBatchMapQueue(final BatchListener[] listeners) {
		super(listeners);
		this.map = new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();
	}

	@Override
	public final int put(final String inlineKey, final String objectKey, final Object obj) throws Exception {
		ConcurrentMap<String, Object> m = this.map.get(inlineKey);
		if (m == null) {
			synchronized (this.map) {
				m = this.map.get(inlineKey);
				if (m == null) {
					m = new ConcurrentHashMap<String, Object>();
					this.map.put(inlineKey, m);
				}
			}
		}
		// Locking the inner map keeps this get-then-put merge and dispose's copy-and-clear from
		// interleaving, which could otherwise lose an update made between the copy and the clear.
		synchronized (m) {
			final Object oldObj = m.get(objectKey);
			m.put(objectKey, oldObj == null ? obj : this.doReplace(oldObj, obj));
		}
		// This counts distinct object keys, so repeated puts for one key do not raise it.
		final int msize = m.size();
		this.wake(msize);
		return msize;
	}

	@Override
	public final void dispose() throws Exception {
		for (final Map.Entry<String, ConcurrentMap<String, Object>> e : this.map.entrySet()) {
			final String mapKey = e.getKey();
			final ConcurrentMap<String, Object> m = e.getValue();
			Map<String, Object> copiedMap = null;
			// The check outside the lock skips locking empty maps; it is repeated inside because
			// another dispose may have cleared the map meanwhile.
			if (m.size() > 0) {
				synchronized (m) {
					if (m.size() > 0) {
						copiedMap = new HashMap<String, Object>(m);
						m.clear();
					}
				}
			}
			if (copiedMap != null) {
				final Object obj = this.doConvert(mapKey, copiedMap);
				if (obj != null) {
					this.doDispose(obj);
				}
			}
		}
	}

	protected abstract Object doConvert(final String key, final Map<String, Object> map) throws Exception;

	/**
	 * By default the newest object replaces the older one.
	 */
	protected Object doReplace(final Object oldObj, final Object newObj) throws Exception {
		return newObj;
	}

	protected abstract void doDispose(Object obj) throws Exception;

}

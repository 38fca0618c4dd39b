/*
 * JUnit 4 tests of BasicBatchQueueManager through TestManager. TestManager reads each put array as
 * {queue key, object key, inline objects...} and records every disposed batch in out. Queue keys
 * that start with m get a map queue, which merges repeated object keys. All other keys get a list
 * queue grouped by inline key. Batches under inline key r put new arrays during disposal, which
 * checks that dispose still reaches them.
 */
package com.ls.athena.base.batch;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/**
 * 批处理队列管理器测试
 */
public class BatchQueueManagerTest {

	/**
	 * 测试用管理器：对象为 {队列键, 对象键, 内嵌对象...}，队列键以 m 开头时用映射队列，内嵌键 r 的批次处理时再放入新键
	 */
	static class TestManager extends BasicBatchQueueManager {

		/**
		 * It is synchronized because in startFlushesEachPeriodUntilStop, batches are disposed off
		 * the test thread while the test polls this list.
		 */
		final List<Object> out = Collections.synchronizedList(new ArrayList<Object>());

		TestManager(final int count, final long interval) {
			super(count, interval);
		}

		@Override
		protected BasicBatchQueue doGetQueue(final Object obj) {
			// For example, "m1" selects the map queue and "q1" selects the list queue.
			if (this.doGetQueueKey(obj).startsWith("m")) {
				return new BasicBatchMapQueue(this.getListeners()) {
					@Override
					protected Object doConvert(final String key, final Map<String, Object> map) {
						// The TreeMap sorts entries so the string is stable. For example, key "a"
						// with p2=a20 and p1=a10+a11 gives "a{p1=a10+a11, p2=a20}".
						return key + new TreeMap<String, Object>(map);
					}

					@Override
					protected Object doReplace(final Object oldObj, final Object newObj) {
						// When p1 repeats, "a10" followed by "a11" becomes "a10+a11".
						return oldObj + "+" + newObj;
					}

					@Override
					protected void doDispose(final Object obj) throws Exception {
						TestManager.this.out.add(obj);
						// Converted strings begin with the inline key, so an r batch puts s1 back
						// into m1.
						if (((String) obj).startsWith("r")) {
							TestManager.this.put(new Object[] { "m1", "p", "s1" });
						}
					}
				};
			}
			return new BasicBatchListQueue(this.getListeners()) {
				@Override
				protected void doDispose(final String inlineKey, final List<Object> objects) throws Exception {
					TestManager.this.out.add(inlineKey + "=" + objects.size());
					if ("r".equals(inlineKey)) {
						// This reuses queue q1 and opens new queue q9 from inside disposal.
						TestManager.this.put(new Object[] { "q1", "k", "s1" });
						TestManager.this.put(new Object[] { "q9", "k", "t1" });
					}
				}
			};
		}

		@Override
		protected String doGetQueueKey(final Object obj) {
			return (String) ((Object[]) obj)[0];
		}

		@Override
		protected String doGetInlineKey(final Object obj, final Object inlineObj) {
			// The key is the first character, so "a10" gives "a", and any DataObject gives "d".
			// Any other type throws ClassCastException.
			return inlineObj instanceof DataObject ? "d" : ((String) inlineObj).substring(0, 1);
		}

		@Override
		protected Object[] doGetInlineObjects(final Object obj) {
			final Object[] objs = (Object[]) obj;
			// The queue key and object key are dropped, so {"q2","k"} yields an empty array.
			return Arrays.copyOfRange(objs, 2, objs.length);
		}

		@Override
		protected String doGetObjectKey(final Object obj) {
			return (String) ((Object[]) obj)[1];
		}

	}

	/**
	 * tearDown uses this field, so every test must assign it.
	 */
	private TestManager manager;

	@After
	public void tearDown() {
		this.manager.stop();
	}

	@Test
	public void countFlushesTheQueueGroupedByInlineKey() throws Exception {
		this.manager = new TestManager(3, 3600000L);
		this.manager.put(new Object[] { "q1", "k", "a1", "b1" });
		this.manager.put(new Object[] { "q2", "k", "a9" });
		// With count 3, the expected value is the two puts held in q1, not its three inline
		// objects.
		assertEquals(2, this.manager.put(new Object[] { "q1", "k", "a2" }));
		assertEquals(0, this.manager.out.size());
		// The third put reaches the count and flushes q1 as a=3 and b=1. q2's a9 stays pending.
		this.manager.put(new Object[] { "q1", "k", "a3" });
		assertEquals(Arrays.asList("a=3", "b=1"), new ArrayList<Object>(new TreeSet<Object>(this.manager.out)));
		this.manager.out.clear();
		// A DataObject holding three elements is expected to count as 3, yet it is disposed as one
		// d object.
		assertEquals(3, this.manager.put(new Object[] { "q3", "k", new DataObject(new Object[] { 1, 2, 3 }) }));
		assertEquals(Arrays.asList("d=1"), this.manager.out);
	}

	@Test
	public void zeroCountNeverFlushesAndNoInlineObjectsQueuesNothing() throws Exception {
		// With count 0, puts only accumulate and return 1 through 5.
		this.manager = new TestManager(0, 3600000L);
		for (int i = 1; i <= 5; i++) {
			assertEquals(i, this.manager.put(new Object[] { "q1", "k", "a" + i }));
		}
		// With no inline objects, put is expected to return -1 and queue nothing.
		assertEquals(-1, this.manager.put(new Object[] { "q2", "k" }));
		assertEquals(0, this.manager.out.size());
		// Only dispose empties the queue here, and it yields a=5.
		this.manager.dispose();
		assertEquals(Arrays.asList("a=5"), this.manager.out);
	}

	@Test
	public void mapQueueMergesRepeatedObjectKeys() throws Exception {
		this.manager = new TestManager(2, 3600000L);
		assertEquals(1, this.manager.put(new Object[] { "m1", "p1", "a10" }));
		// The repeated key p1 merges, so the count stays at 1.
		assertEquals(1, this.manager.put(new Object[] { "m1", "p1", "a11" }));
		assertEquals(0, this.manager.out.size());
		// The new key p2 brings the count to 2, which flushes the merged map.
		assertEquals(2, this.manager.put(new Object[] { "m1", "p2", "a20" }));
		assertEquals(Arrays.asList("a{p1=a10+a11, p2=a20}"), this.manager.out);
	}

	@Test
	public void disposeHandsOnEveryPendingBatchOnce() throws Exception {
		this.manager = new TestManager(0, 3600000L);
		this.manager.put(new Object[] { "q1", "k", "a1", "b1" });
		this.manager.put(new Object[] { "q2", "k", "c1" });
		this.manager.put(new Object[] { "m1", "p1", "a1" });
		this.manager.dispose();
		assertEquals(Arrays.asList("a=1", "a{p1=a1}", "b=1", "c=1"), new ArrayList<Object>(new TreeSet<Object>(this.manager.out)));
		// The second call finds nothing pending, so out keeps exactly four entries.
		this.manager.dispose();
		assertEquals(4, this.manager.out.size());
	}

	@Test
	public void disposeFlushesEveryBatchWhileNewKeysArePut() throws Exception {
		this.manager = new TestManager(0, 3600000L);
		this.manager.put(new Object[] { "q1", "k", "r1", "z1" });
		this.manager.put(new Object[] { "q2", "k", "c1" });
		this.manager.put(new Object[] { "m1", "p1", "r1", "z1" });
		this.manager.dispose();
		// The r batches put s1 and t1 during disposal. After two dispose calls, the eight distinct
		// batches appear exactly once each.
		this.manager.dispose();
		assertEquals(Arrays.asList("c=1", "r=1", "r{p1=r1}", "s=1", "s{p=s1}", "t=1", "z=1", "z{p1=z1}"), new ArrayList<Object>(new TreeSet<Object>(this.manager.out)));
		assertEquals(8, this.manager.out.size());
	}

	@Test
	public void startFlushesEachPeriodUntilStop() throws Exception {
		// Count 0 means only the 50 ms periodic flush can empty q1 before dispose.
		this.manager = new TestManager(0, 50L);
		this.manager.start();
		this.manager.put(new Object[] { "q1", "k", "a1" });
		final long deadline = System.currentTimeMillis() + 10000L;
		// The loop polls for up to 10 seconds instead of relying on one fixed sleep.
		while (this.manager.out.isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10L);
		}
		assertEquals(Arrays.asList("a=1"), this.manager.out);
		this.manager.stop();
		this.manager.put(new Object[] { "q1", "k", "a2" });
		// 300 ms spans six periods, so a2 staying queued shows that stop ended the periodic flush.
		Thread.sleep(300L);
		assertEquals(1, this.manager.out.size());
		// dispose still flushes a2, which adds a second "a=1".
		this.manager.dispose();
		assertEquals(Arrays.asList("a=1", "a=1"), this.manager.out);
	}

}

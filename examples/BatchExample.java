/*
 * Runs a small demo of the batch queue manager. OrderManager sends every put array to one queue
 * key, "orders", and one inline key, "lines". LineQueue prints each batch it is given. main starts
 * the manager, puts two arrays and then stops it.
 */
import java.util.List;

import com.ls.athena.base.batch.BasicBatchListQueue;
import com.ls.athena.base.batch.BasicBatchQueue;
import com.ls.athena.base.batch.BasicBatchQueueManager;
import com.ls.athena.base.batch.BatchListener;

/**
 * 批处理示例：每 3 个订单行一批
 */
public class BatchExample {

	/**
	 * 订单行队列：打印每一批
	 */
	static class LineQueue extends BasicBatchListQueue {

		LineQueue(final BatchListener[] listeners) {
			super(listeners);
		}

		@Override
		protected void doDispose(final String inlineKey, final List<Object> objects) {
			System.out.println("batch " + inlineKey + ": " + objects);
		}

	}

	/**
	 * 订单管理器：对象为 {订单号, 订单行...}
	 */
	static class OrderManager extends BasicBatchQueueManager {

		OrderManager() {
			// The test class passes the same two arguments and treats them as the count that
			// triggers a flush and the flush period in milliseconds.
			super(3, 1000L);
		}

		@Override
		protected BasicBatchQueue doGetQueue(final Object obj) {
			// A new LineQueue is built on each call, and it shares the manager's listeners.
			return new LineQueue(this.getListeners());
		}

		@Override
		protected String doGetQueueKey(final Object obj) {
			return "orders";
		}

		@Override
		protected String doGetInlineKey(final Object obj, final Object inlineObj) {
			return "lines";
		}

		@Override
		protected Object[] doGetInlineObjects(final Object obj) {
			// The whole array is returned, element 0 included, so {"o1:apple","o1:pear"} adds two
			// lines.
			return (Object[]) obj;
		}

		@Override
		protected String doGetObjectKey(final Object obj) {
			// Element 0 is also the object key, for example "o1:apple". An empty array throws
			// ArrayIndexOutOfBoundsException here.
			return String.valueOf(((Object[]) obj)[0]);
		}

	}

	public static void main(final String[] args) throws Exception {
		final OrderManager manager = new OrderManager();
		manager.start();
		manager.put(new Object[] { "o1:apple", "o1:pear" });
		manager.put(new Object[] { "o2:plum" });
		manager.stop();
	}

}

/*
 * Contract for flush triggers: start and stop bracket their lifetime, and wake receives a queue's
 * size after each put.
 */
package com.ls.athena.base.batch;

/**
 * 批处理监听器接口
 */
public interface BatchListener {

	void start();

	void stop();

	void wake(final BasicBatchQueue queue, final int size) throws Exception;

}

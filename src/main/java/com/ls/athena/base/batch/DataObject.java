/*
 * Carries an Object array as one value, and getData returns that same reference.
 */
package com.ls.athena.base.batch;

/**
 * 批处理数据对象
 */
public class DataObject {

	private Object[] data;

	public DataObject(final Object[] data) {
		this.data = data;
	}

	public Object[] getData() {
		return this.data;
	}

}

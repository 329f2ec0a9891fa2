// Stand-in for the maker's data storage (not available): a named value with its encoding (the value's class name unless given).
package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;

public class DataStoreElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;
	private final String encoding;

	public DataStoreElement(String name, Object value) {
		this(name, value, null);
	}

	public DataStoreElement(String name, Object value, String encoding) {
		this.name = name;
		this.value = value;
		this.encoding = encoding;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/** @return the given encoding, else the class name of the value (java.lang.String for no value) */
	public String getEncoding() {
		if (encoding != null) {
			return encoding;
		}
		return value == null ? String.class.getName() : value.getClass().getName();
	}

	public String toString() {
		return "DataStoreElement[" + name + ", " + getEncoding() + "]";
	}
}

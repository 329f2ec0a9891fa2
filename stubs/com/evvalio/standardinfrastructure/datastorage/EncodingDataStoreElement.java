// Stand-in for the maker's data storage (not available): a data element whose encoding is the class name of its value.
package com.evvalio.standardinfrastructure.datastorage;

public class EncodingDataStoreElement extends DataStoreElement {
	private static final long serialVersionUID = 1L;

	public EncodingDataStoreElement(String name, Object value) {
		super(name, value);
	}
}

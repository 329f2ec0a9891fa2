// Stand-in for the maker's data storage (not available): an ordered collection of named data elements.
package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataStore implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<DataStoreElement> elements = new ArrayList<DataStoreElement>();

	public void addElement(DataStoreElement element) {
		elements.add(element);
	}

	/** @return the first element of that name, or null */
	public DataStoreElement getElement(String name) {
		for (DataStoreElement element : elements) {
			if (name == null ? element.getName() == null : name.equals(element.getName())) {
				return element;
			}
		}
		return null;
	}

	public Iterator<DataStoreElement> getElements() {
		return elements.iterator();
	}

	/** @return a new store holding the same elements */
	public DataStore copy() {
		DataStore copy = new DataStore();
		copy.elements.addAll(elements);
		return copy;
	}
}

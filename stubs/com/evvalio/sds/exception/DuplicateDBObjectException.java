// Stand-in for the maker's SDS core (not available): a database object that should be unique exists more than once.
package com.evvalio.sds.exception;

public class DuplicateDBObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicateDBObjectException(String message) {
		super(message);
	}
}

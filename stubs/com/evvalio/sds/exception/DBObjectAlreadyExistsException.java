// Stand-in for the maker's SDS core (not available): a database object already exists.
package com.evvalio.sds.exception;

public class DBObjectAlreadyExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBObjectAlreadyExistsException(String message) {
		super(message);
	}
}

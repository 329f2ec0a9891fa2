// Stand-in for the maker's SDS core (not available): an argument is not valid.
package com.evvalio.sds.exception;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}

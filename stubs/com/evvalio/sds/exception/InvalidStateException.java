// Stand-in for the maker's SDS core (not available): an object is not in a state that allows the request.
package com.evvalio.sds.exception;

public class InvalidStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core destinations (not available): no destination has the given id.
package com.evvalio.sds.destination.exception;

public class InvalidDestinationIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDestinationIdException(String message) {
		super(message);
	}
}

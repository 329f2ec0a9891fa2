// Stand-in for the maker's SDS core destinations (not available): more than one destination has the given id.
package com.evvalio.sds.destination.exception;

public class MultipleDestinationIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public MultipleDestinationIdException(String message) {
		super(message);
	}
}

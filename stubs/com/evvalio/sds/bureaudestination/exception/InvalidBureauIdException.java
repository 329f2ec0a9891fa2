// Stand-in for the maker's SDS core bureau destinations (not available): no bureau has the given id.
package com.evvalio.sds.bureaudestination.exception;

public class InvalidBureauIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidBureauIdException(String message) {
		super(message);
	}
}

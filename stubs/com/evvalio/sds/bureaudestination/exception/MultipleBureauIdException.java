// Stand-in for the maker's SDS core bureau destinations (not available): more than one bureau has the given id.
package com.evvalio.sds.bureaudestination.exception;

public class MultipleBureauIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public MultipleBureauIdException(String message) {
		super(message);
	}
}

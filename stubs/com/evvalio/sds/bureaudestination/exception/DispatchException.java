// Stand-in for the maker's SDS core bureau destinations (not available): a batch or its images cannot be built or dispatched.
package com.evvalio.sds.bureaudestination.exception;

public class DispatchException extends Exception {
	private static final long serialVersionUID = 1L;

	public DispatchException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core bureau destinations (not available): processing a bureau return failed and may be retried.
package com.evvalio.sds.bureaudestination.exception;

public class ReturnProcessingFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReturnProcessingFailedException(String message) {
		super(message);
	}
}

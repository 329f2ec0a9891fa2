// Stand-in for the maker's SDS core bureau destinations (not available): a bureau return file is not valid.
package com.evvalio.sds.bureaudestination.exception;

public class InvalidBatchReturnException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidBatchReturnException(String message) {
		super(message);
	}
}

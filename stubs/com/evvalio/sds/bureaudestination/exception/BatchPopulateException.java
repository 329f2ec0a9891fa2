// Stand-in for the maker's SDS core bureau destinations (not available): a delivery package cannot be added to a batch.
package com.evvalio.sds.bureaudestination.exception;

public class BatchPopulateException extends Exception {
	private static final long serialVersionUID = 1L;

	public BatchPopulateException(String message) {
		super(message);
	}
}

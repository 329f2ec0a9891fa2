// Stand-in for the maker's SDS core bureau destinations (not available): a bureau return file cannot be retrieved.
package com.evvalio.sds.bureaudestination.exception;

public class RetrieveException extends Exception {
	private static final long serialVersionUID = 1L;

	public RetrieveException(String message) {
		super(message);
	}
}

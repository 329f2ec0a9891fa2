// Stand-in for the maker's SDS core bureau destinations (not available): a key a bureau needs is not configured or not usable.
package com.evvalio.sds.bureaudestination.exception;

public class BadKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadKeyException(String message) {
		super(message);
	}
}

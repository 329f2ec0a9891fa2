// Stand-in for the maker's SDS core bureau destinations (not available): the transport to or from the bureau failed.
package com.evvalio.sds.bureaudestination.exception;

public class TransportException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}
}

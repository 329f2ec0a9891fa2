// Stand-in for the maker's SDS core delivery packages (not available): visiting a delivery package (building its delivery) failed.
package com.evvalio.sds.deliverypackage.exception;

public class VisitFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public VisitFailedException(String message) {
		super(message);
	}

	public VisitFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for the maker's SDS core delivery packages (not available): an argument given for a delivery package is not valid.
package com.evvalio.sds.deliverypackage.exception;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}

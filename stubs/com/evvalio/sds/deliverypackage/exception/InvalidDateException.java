// Stand-in for the maker's SDS core delivery packages (not available): a date of a delivery package is not valid.
package com.evvalio.sds.deliverypackage.exception;

public class InvalidDateException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDateException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core delivery packages (not available): a delivery package is not valid.
package com.evvalio.sds.deliverypackage.exception;

public class InvalidDeliveryPackageException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDeliveryPackageException(String message) {
		super(message);
	}
}

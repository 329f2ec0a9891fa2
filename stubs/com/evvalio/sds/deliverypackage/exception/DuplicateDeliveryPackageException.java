// Stand-in for the maker's SDS core delivery packages (not available): a delivery package already exists (or exists twice).
package com.evvalio.sds.deliverypackage.exception;

public class DuplicateDeliveryPackageException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicateDeliveryPackageException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core delivery packages (not available): a package cannot be cancelled.
package com.evvalio.sds.deliverypackage.exception;

public class CancelPackageException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelPackageException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core bureau destinations (not available): a package cannot be sent to a direct bureau.
package com.evvalio.sds.bureaudestination.exception;

public class PackageSendException extends Exception {
	private static final long serialVersionUID = 1L;

	public PackageSendException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core delivery packages (not available): a problem outside the package (configuration, keys, services) stops its delivery.
package com.evvalio.sds.deliverypackage.exception;

public class ExternalProblemException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExternalProblemException(String message) {
		super(message);
	}
}

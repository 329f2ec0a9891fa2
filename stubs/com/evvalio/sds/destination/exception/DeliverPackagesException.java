// Stand-in for the maker's SDS core destinations (not available): the packages of a destination cannot be delivered.
package com.evvalio.sds.destination.exception;

public class DeliverPackagesException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeliverPackagesException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core card destinations (not available): there are no packages to deliver to the card.
package com.evvalio.sds.carddestination.exception;

public class NoPackagesException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoPackagesException(String message) {
		super(message);
	}
}

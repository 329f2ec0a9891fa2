// Stand-in for the maker's SDS core card destinations (not available): more than one card destination has the given card id.
package com.evvalio.sds.carddestination.exception;

public class DuplicateCardDestinationException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicateCardDestinationException(String message) {
		super(message);
	}
}

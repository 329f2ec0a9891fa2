// Stand-in for the maker's SDS online delivery types (not available): there is nothing (more) to deliver to the card.
package com.evvalio.sds.ejb.online.exception;

public class NoDeliveryRequiredException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoDeliveryRequiredException(String message) {
		super(message);
	}
}

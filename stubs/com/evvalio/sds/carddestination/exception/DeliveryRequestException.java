// Stand-in for the maker's SDS core card destinations (not available): a delivery to a card was refused.
package com.evvalio.sds.carddestination.exception;

public class DeliveryRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeliveryRequestException(String message) {
		super(message);
	}
}

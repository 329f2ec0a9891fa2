// Stand-in for the maker's SDS online delivery types (not available): another delivery to the card or terminal is in progress.
package com.evvalio.sds.ejb.online.exception;

public class DeliveryInProgressException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeliveryInProgressException(String message) {
		super(message);
	}
}

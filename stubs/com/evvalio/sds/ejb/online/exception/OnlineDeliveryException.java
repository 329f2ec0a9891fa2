// Stand-in for the maker's SDS online delivery types (not available): an online delivery failed.
package com.evvalio.sds.ejb.online.exception;

public class OnlineDeliveryException extends Exception {
	private static final long serialVersionUID = 1L;

	public OnlineDeliveryException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core destinations (not available): a delivery to the destination is already in progress.
package com.evvalio.sds.destination.exception;

public class DeliveryInProgressException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeliveryInProgressException(String message) {
		super(message);
	}
}

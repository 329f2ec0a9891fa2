// Stand-in for the maker's SDS online delivery types (not available): the online delivery proxy cannot be made.
package com.evvalio.sds.ejb.online.exception;

public class OnlineDeliveryProxyFactoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public OnlineDeliveryProxyFactoryException(String message) {
		super(message);
	}
}

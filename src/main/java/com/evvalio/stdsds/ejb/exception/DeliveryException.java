package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when a delivery to a destination fails.
 */
public class DeliveryException extends Exception {
	/**
	 * Checked: code that delivers must declare or catch this.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public DeliveryException(String msg) {
		super(msg);
	}
}

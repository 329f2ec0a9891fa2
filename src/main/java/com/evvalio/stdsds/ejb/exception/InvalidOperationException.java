package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when a delivery package operation is missing or not supported.
 */
public class InvalidOperationException extends Exception {
	/**
	 * Checked; carries only a message, no cause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public InvalidOperationException(String msg) {
		super(msg);
	}
}

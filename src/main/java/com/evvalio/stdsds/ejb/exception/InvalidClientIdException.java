package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when a client id is not valid (it must be a positive integer).
 */
public class InvalidClientIdException extends Exception {
	/**
	 * Checked; only the message text describes which id was rejected.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public InvalidClientIdException(String msg) {
		super(msg);
	}
}

package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when a destination id is missing, incomplete or unknown.
 */
public class InvalidDestinationException extends Exception {
	/**
	 * Checked; the message alone says whether the id was missing, incomplete or unknown.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public InvalidDestinationException(String msg) {
		super(msg);
	}
}

package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when a card id is not valid.
 */
public class InvalidCardIdException extends Exception {
	/**
	 * Checked exception carrying only a message, no cause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public InvalidCardIdException(String msg) {
		super(msg);
	}
}

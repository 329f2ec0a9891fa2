package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown by the client delegates when the remote bean cannot be reached or fails.
 */
public class DelegateException extends Exception {
	/**
	 * Checked exception; delegate callers must handle it along with the remote failure.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public DelegateException(String msg) {
		super(msg);
	}
}

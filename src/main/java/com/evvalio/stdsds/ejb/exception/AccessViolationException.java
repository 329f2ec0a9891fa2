package com.evvalio.stdsds.ejb.exception;

/**
 * Thrown when the caller may not access the requested scope, area or data.
 */
public class AccessViolationException extends Exception {
	/**
	 * Checked: extends Exception, so every thrower must declare or catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public AccessViolationException(String msg) {
		super(msg);
	}
}

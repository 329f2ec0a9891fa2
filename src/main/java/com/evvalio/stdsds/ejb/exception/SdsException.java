package com.evvalio.stdsds.ejb.exception;

/**
 * General SDS failure reported to clients. It carries an error code, which is 0 unless
 * another code is set.
 */
public class SdsException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The error code; 0 when none was given. */
	private int code = 0;

	/**
	 * @param msg the reason for the failure
	 */
	public SdsException(String msg) {
		super(msg);
	}

	/**
	 * @return the error code (0 when none was given)
	 */
	public int getCode() {
		return code;
	}
}

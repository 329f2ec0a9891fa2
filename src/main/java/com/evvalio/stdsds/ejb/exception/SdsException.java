package com.evvalio.stdsds.ejb.exception;

/**
 * General SDS failure reported to clients. Its error code is always 0.
 */
public class SdsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public SdsException(String msg) {
		super(msg);
	}

	/**
	 * @return the error code: always 0
	 */
	public int getCode() {
		// Constant 0, so callers cannot tell failures apart by code, only by message.
		return 0;
	}
}

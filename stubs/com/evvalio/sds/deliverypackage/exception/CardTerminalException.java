// Stand-in for the maker's SDS core delivery packages (not available): the card terminal reported a failure, with its fail code.
package com.evvalio.sds.deliverypackage.exception;

public class CardTerminalException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int failCode;

	public CardTerminalException() {
		this(null, 0);
	}

	public CardTerminalException(String message) {
		this(message, 0);
	}

	public CardTerminalException(String message, int failCode) {
		super(message);
		this.failCode = failCode;
	}

	/** @return the terminal's fail code (0 if none was given) */
	public int getFailCode() {
		return failCode;
	}
}

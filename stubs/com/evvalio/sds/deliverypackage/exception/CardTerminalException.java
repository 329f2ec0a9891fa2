// Stand-in for the maker's SDS core delivery packages (not available): the card terminal reported a failure, with its fail code.
package com.evvalio.sds.deliverypackage.exception;

public class CardTerminalException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @return the terminal's fail code (always 0: the stand-in never gives one) */
	public int getFailCode() {
		return 0;
	}
}

// Stand-in for the maker's SDS online delivery types (not available): the terminal is not supported.
package com.evvalio.sds.ejb.online.exception;

public class InvalidTerminalException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidTerminalException(String message) {
		super(message);
	}
}

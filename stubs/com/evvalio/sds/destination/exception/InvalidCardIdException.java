// Stand-in for the maker's SDS core destinations (not available): a card id is not valid.
package com.evvalio.sds.destination.exception;

public class InvalidCardIdException extends Exception {
	private static final long serialVersionUID = 1L;
}

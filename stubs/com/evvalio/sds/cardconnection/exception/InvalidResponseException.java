// Stand-in for the maker's SDS core card connections (not available): the card's response to a card script is not valid.
package com.evvalio.sds.cardconnection.exception;

public class InvalidResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidResponseException(String message) {
		super(message);
	}
}

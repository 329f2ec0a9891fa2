// Stand-in for the maker's SDS core destinations (not available): the card to deliver to is not available.
package com.evvalio.sds.destination.exception;

public class CardNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
}

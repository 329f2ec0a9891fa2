// Stand-in for the maker's SDS core destinations (not available): the destination is not of the type the request needs.
package com.evvalio.sds.destination.exception;

public class InvalidDestinationTypeException extends Exception {
	private static final long serialVersionUID = 1L;
}

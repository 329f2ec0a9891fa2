// Stand-in for the maker's SDS core bureau destinations (not available): the bureau could not be notified.
package com.evvalio.sds.bureaudestination.exception;

public class BureauNotificationFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public BureauNotificationFailedException(String message) {
		super(message);
	}
}

package com.evvalio.stdsds.jmsimpl.bureaudelivery;

/**
 * Thrown when tests on the return message indicate the message is not what we expect.
 */
@SuppressWarnings("serial")
public class MalformedBRFException extends Exception {

	/**
	 * Thrown by MessageReader when an incoming bureau return message cannot be parsed.
	 */
	public MalformedBRFException() {
		super();
	}

	public MalformedBRFException(String reason) {
		super(reason);
	}
}

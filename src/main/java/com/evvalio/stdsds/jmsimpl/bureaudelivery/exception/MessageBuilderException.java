package com.evvalio.stdsds.jmsimpl.bureaudelivery.exception;

/**
 * Thrown by MessageBuilder when a message to or from the bureau cannot be built.
 */
public class MessageBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg the reason for the failure
	 */
	public MessageBuilderException(String msg) {
		super(msg);
	}
}

package com.evvalio.stdsds.ejb.destinationdelivery;

import java.io.Serializable;

/*******************************************************************************
 * The result of one card operation of a delivered package.
 * 
 */
public class OperationResult implements Serializable
{
	/**
	 * Kept at 1L; changing it stops results serialized by the other side from being read.
	 */
	private static final long serialVersionUID = 1L;

	/** The operation id. */
	public String operationId;

	/** True if the operation succeeded. */
	public boolean successful;

	/** The failure code (0 when successful). */
	public int resultCode;

	/** The result message. */
	public String resultMessage;

	/** The business application id of the operation. */
	public String businessApp;

	/** The card operation type. */
	public String cardOpr;
}

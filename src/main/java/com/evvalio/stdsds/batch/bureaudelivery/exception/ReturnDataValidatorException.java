/*
 * Checked exception for failures reported by return-data validation, built either with no detail
 * or with a message string.
 */
package com.evvalio.stdsds.batch.bureaudelivery.exception;

/**************************************************************************
 * Exception type raised by the ReturnDataValidator class 
 * 
 */
public class ReturnDataValidatorException extends Exception
{
	public ReturnDataValidatorException()
	{
	    super();
	}

	public ReturnDataValidatorException(String msg)
	{
	    super(msg);
	}
}

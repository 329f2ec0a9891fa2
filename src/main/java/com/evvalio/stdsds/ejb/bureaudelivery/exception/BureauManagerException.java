/*
 * Checked exception for the BureauManager bean, created bare or with a message that getMessage
 * later returns.
 */
package com.evvalio.stdsds.ejb.bureaudelivery.exception;

/*****************************************************************************
 * Exception type for the BureauManager SBB
 * 
 *
 */

public class BureauManagerException extends Exception
{
	public BureauManagerException()
	{
	    super();
	}

	public BureauManagerException(String msg)
	{
	    super(msg);
	}
}

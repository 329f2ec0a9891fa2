package com.evvalio.stdsds.batch.bureaudelivery.exception;

/***********************************************************************************
 * Exception thrown from encryption builder if it cannot locate the Data Transport key 
 *
 */
public class KeyNotFoundException extends Exception
{
	public KeyNotFoundException()
	{
	    super();
	}

	/**
	 * TlvDPItemBuilder throws this, with a message, when its Data Transport Key is null.
	 */
	public KeyNotFoundException(String msg)
	{
	    super(msg);
	}
}

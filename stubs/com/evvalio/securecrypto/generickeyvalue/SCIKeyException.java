/* Stand-in for the maker's secure crypto library (not available): an unusable SCI key value. */
package com.evvalio.securecrypto.generickeyvalue;

public class SCIKeyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SCIKeyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

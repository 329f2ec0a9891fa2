/* Stand-in for the maker's secure crypto library (not available): failure of an SCI cipher operation. */
package com.evvalio.securecrypto;

public class SecureCryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SecureCryptoException(String message)
	{
		super(message);
	}

	public SecureCryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

/* Stand-in for the maker's infrastructure security library (not available): failure to decrypt or re-encrypt a protected element. */
package com.evvalio.standardinfrastructure.security;

public class EncryptedElementException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncryptedElementException(String message)
	{
		super(message);
	}

	public EncryptedElementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

/* Stand-in for the maker's infrastructure encryption utilities (not available): failure to encrypt or decrypt a message or file. */
package com.evvalio.standardinfrastructure.utilities.encryption.exception;

public class EncryptionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message)
	{
		super(message);
	}

	public EncryptionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

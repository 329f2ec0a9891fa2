/* Stand-in for the maker's infrastructure security library (not available): a key under which data was encrypted (here its DES-EDE value in clear; HSM-wrapped in production). */
package com.evvalio.standardinfrastructure.security;

import java.io.Serializable;

public class EncryptedKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] keyValue;

	/** @param key the DES-EDE key value in clear (8, 16 or 24 bytes) */
	public EncryptedKey(byte[] key)
	{
		this.keyValue = key == null ? null : key.clone();
	}

	/** @return the key value in clear, or null if none was given */
	public byte[] getKeyValue()
	{
		return keyValue == null ? null : keyValue.clone();
	}
}

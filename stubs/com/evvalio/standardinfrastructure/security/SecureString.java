/* Stand-in for the maker's infrastructure security library (not available): a secret string kept encrypted under a key (DES-EDE with the JCE). */
package com.evvalio.standardinfrastructure.security;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import com.evvalio.securecrypto.CipherMode;

public class SecureString implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] encryptedString;
	private final EncryptedKey key;
	private final int offset;
	private final int length;
	private final byte[] clearData;

	/**
	 * @param encryptedString the secret, DES-EDE ECB encrypted under key
	 * @param key the key it is encrypted under
	 * @param offset where the secret starts in the decrypted data
	 * @param length the secret's length in the decrypted data (0 or less: all of it)
	 * @param clearData the secret in clear, if known (then encryptedString is not needed)
	 */
	public SecureString(byte[] encryptedString, EncryptedKey key, int offset, int length, byte[] clearData)
	{
		this.encryptedString = encryptedString;
		this.key = key;
		this.offset = offset;
		this.length = length;
		this.clearData = clearData;
	}

	/**
	 * @return the secret encrypted under newKey (DES-EDE ECB, zero-padded to a multiple of 8)
	 */
	public SecureString reEncrypt(MIEncryptedKey newKey) throws EncryptedElementException
	{
		if (newKey == null || newKey.getKeyValue() == null)
			throw new EncryptedElementException("no key to re-encrypt under");
		byte[] secret = getClearValue();
		byte[] padded = Arrays.copyOf(secret, Math.max(8, (secret.length + 7) / 8 * 8));
		try
		{
			byte[] encrypted = AffinaSCI.desede(Cipher.ENCRYPT_MODE, newKey.getKeyValue(), CipherMode.ECB, null, padded);
			return new SecureString(encrypted, new EncryptedKey(newKey.getKeyValue()), 0, secret.length, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new EncryptedElementException("cannot re-encrypt under " + newKey + ": " + e, e);
		}
	}

	/** @return the encrypted value as upper-case hex */
	public String getEncryptedValue()
	{
		return encryptedString == null ? null : HexFormat.of().withUpperCase().formatHex(encryptedString);
	}

	private byte[] getClearValue() throws EncryptedElementException
	{
		if (clearData != null)
			return clearData;
		if (encryptedString == null || key == null || key.getKeyValue() == null)
			throw new EncryptedElementException("secure string has neither clear data nor encrypted data and key");
		byte[] clear;
		try
		{
			clear = AffinaSCI.desede(Cipher.DECRYPT_MODE, key.getKeyValue(), CipherMode.ECB, null, encryptedString);
		}
		catch (GeneralSecurityException e)
		{
			throw new EncryptedElementException("cannot decrypt secure string: " + e, e);
		}
		if (length <= 0)
			return clear;
		if (offset < 0 || offset + length > clear.length)
			throw new EncryptedElementException("secret at " + offset + " (" + length + " bytes) lies outside the "
					+ clear.length + "-byte decrypted data");
		return Arrays.copyOfRange(clear, offset, offset + length);
	}
}

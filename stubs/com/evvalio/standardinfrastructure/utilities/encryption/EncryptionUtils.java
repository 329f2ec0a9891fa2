/* Stand-in for the maker's infrastructure encryption utilities (not available): encrypts messages and files under a key named by alias, with the JCE. */
package com.evvalio.standardinfrastructure.utilities.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

/**
 * Encrypted data is: the 7 bytes "SDSENC1", an algorithm byte ('A' AES, 'D' DESede), the alias
 * length (1 byte) and the alias in UTF-8, a random IV (16 bytes for AES, 8 for DESede), then the
 * CBC/PKCS5Padding ciphertext. The key of an alias is the hex value of system property
 * encryption.key.&lt;alias&gt;: 16 or 32 bytes give AES, 24 bytes give DESede.
 */
public class EncryptionUtils
{
	private static final byte[] MAGIC = "SDSENC1".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @param data the bytes to encrypt
	 * @param keyAlias the alias of the key (system property encryption.key.&lt;alias&gt;)
	 * @param encoding the character encoding of the caller's text; the bytes are encrypted as given
	 * @return the header followed by the ciphertext
	 */
	public static byte[] encrypt(byte[] data, String keyAlias, String encoding) throws EncryptionException
	{
		SecretKeySpec key = getKey(keyAlias);
		byte[] alias = keyAlias.getBytes(StandardCharsets.UTF_8);
		if (alias.length > 255)
			throw new EncryptionException("key alias too long: " + keyAlias);
		try
		{
			Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
			byte[] iv = new byte[cipher.getBlockSize()];
			RANDOM.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(MAGIC);
			out.write(key.getAlgorithm().equals("AES") ? 'A' : 'D');
			out.write(alias.length);
			out.write(alias);
			out.write(iv);
			out.write(cipher.doFinal(data));
			return out.toByteArray();
		}
		catch (GeneralSecurityException | IOException e)
		{
			throw new EncryptionException("encryption under key alias " + keyAlias + " failed: " + e, e);
		}
	}

	/** @return the clear bytes of data written by {@link #encrypt} (the alias is read from its header) */
	public static byte[] decrypt(byte[] data) throws EncryptionException
	{
		if (!isEncrypted(data))
			throw new EncryptionException("data is not in the encrypted format");
		int pos = MAGIC.length;
		char algorithm = (char) data[pos++];
		int aliasLength = data[pos++] & 0xFF;
		if (pos + aliasLength > data.length)
			throw new EncryptionException("truncated encryption header");
		String keyAlias = new String(data, pos, aliasLength, StandardCharsets.UTF_8);
		pos += aliasLength;
		SecretKeySpec key = getKey(keyAlias);
		if (algorithm != (key.getAlgorithm().equals("AES") ? 'A' : 'D'))
			throw new EncryptionException("key of alias " + keyAlias + " does not fit the data's algorithm " + algorithm);
		try
		{
			Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
			int ivLength = cipher.getBlockSize();
			if (pos + ivLength > data.length)
				throw new EncryptionException("truncated encryption header");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, pos, ivLength));
			return cipher.doFinal(data, pos + ivLength, data.length - pos - ivLength);
		}
		catch (GeneralSecurityException e)
		{
			throw new EncryptionException("decryption under key alias " + keyAlias + " failed: " + e, e);
		}
	}

	/**
	 * @return a stream of the clear data: decrypted if the stream holds data written by
	 *         {@link #encrypt}, otherwise the data as it is (null for null)
	 */
	public static InputStream getClearStream(InputStream in) throws EncryptionException
	{
		if (in == null)
			return null;
		byte[] data;
		try
		{
			data = in.readAllBytes();
			in.close();
		}
		catch (IOException e)
		{
			throw new EncryptionException("cannot read the stream: " + e, e);
		}
		return new ByteArrayInputStream(isEncrypted(data) ? decrypt(data) : data);
	}

	private static boolean isEncrypted(byte[] data)
	{
		return data != null && data.length > MAGIC.length + 2
				&& Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
	}

	private static SecretKeySpec getKey(String keyAlias) throws EncryptionException
	{
		if (keyAlias == null || keyAlias.isEmpty())
			throw new EncryptionException("no key alias given");
		String hex = System.getProperty("encryption.key." + keyAlias);
		if (hex == null)
			throw new EncryptionException("no key for alias " + keyAlias + " (system property encryption.key." + keyAlias + ")");
		byte[] value;
		try
		{
			value = HexFormat.of().parseHex(hex.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new EncryptionException("key of alias " + keyAlias + " is not hex", e);
		}
		switch (value.length)
		{
		case 16:
		case 32:
			return new SecretKeySpec(value, "AES");
		case 24:
			return new SecretKeySpec(value, "DESede");
		default:
			throw new EncryptionException("key of alias " + keyAlias + " has " + value.length
					+ " bytes; 16 or 32 (AES) or 24 (DESede) expected");
		}
	}
}

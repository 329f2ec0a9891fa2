/* Stand-in for the maker's secure crypto interface to the HSM (not available): DES-EDE done in the JVM with the JCE on key values held in clear. */
package com.evvalio.standardinfrastructure.security;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;

/** Obtain through {@link com.evvalio.standardinfrastructure.utilities.AffinaSCILocator#locate()}. */
public class AffinaSCI
{
	/**
	 * Enciphers data under a key with DES-EDE (no padding: the caller pads to a multiple of 8).
	 * Without fragments the whole data is enciphered. With fragments, each fragment set's key value
	 * is put into (a copy of) the data at its offset and that region, rounded up to a multiple of 8,
	 * is enciphered in place; the rest of the data stays in clear.
	 * @param iv the CBC initial vector (null for zeros); ignored for ECB
	 */
	public byte[] buildEncipher(byte[] data, MIEncryptedKey key, CipherMode mode, byte[] iv,
			SCIFragmentSetArray fragments) throws SecureCryptoException
	{
		if (fragments == null)
			return cipher(Cipher.ENCRYPT_MODE, key, mode, iv, data);
		byte[] out = data.clone();
		for (SCIFragmentSet set : fragments.getFragmentSets())
		{
			SCIKey secret = set.getKey();
			SCIFragOffset where = set.getFragOffset();
			if (secret == null || where == null)
				throw new SecureCryptoException("fragment set without key or offset");
			byte[] value = secret.getKeyValue();
			int offset = where.getOffset();
			int length = (value.length + 7) / 8 * 8;
			if (offset < 0 || offset + length > out.length)
				throw new SecureCryptoException("fragment at " + offset + " (" + length + " bytes) lies outside the "
						+ out.length + "-byte data");
			System.arraycopy(value, 0, out, offset, value.length);
			byte[] region = cipher(Cipher.ENCRYPT_MODE, key, mode, iv, Arrays.copyOfRange(out, offset, offset + length));
			System.arraycopy(region, 0, out, offset, length);
		}
		return out;
	}

	/** Enciphers or deciphers the whole image with DES-EDE (no padding). */
	public byte[] cipherImage(byte[] image, EncDec direction, MIEncryptedKey key, CipherMode mode, byte[] iv)
			throws SecureCryptoException
	{
		return cipher(direction == EncDec.decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key, mode, iv, image);
	}

	/** @return the first 3 bytes of the DES-EDE ECB encryption of 8 zero bytes under the key */
	public byte[] calculateKeyCheckValue(SCIKey key) throws SCIKeyException
	{
		try
		{
			return Arrays.copyOf(desede(Cipher.ENCRYPT_MODE, key.getKeyValue(), CipherMode.ECB, null, new byte[8]), 3);
		}
		catch (GeneralSecurityException e)
		{
			throw new SCIKeyException("cannot calculate key check value: " + e, e);
		}
	}

	private byte[] cipher(int opmode, MIEncryptedKey key, CipherMode mode, byte[] iv, byte[] data)
			throws SecureCryptoException
	{
		if (key == null || key.getKeyValue() == null)
			throw new SecureCryptoException("no key given");
		try
		{
			return desede(opmode, key.getKeyValue(), mode, iv, data);
		}
		catch (GeneralSecurityException e)
		{
			throw new SecureCryptoException("DES-EDE " + mode + " failed under key " + key + ": " + e, e);
		}
	}

	/** DES-EDE without padding under an 8, 16 or 24-byte key value; CBC uses iv (zeros if null). */
	static byte[] desede(int opmode, byte[] keyValue, CipherMode mode, byte[] iv, byte[] data)
			throws GeneralSecurityException
	{
		byte[] k;
		switch (keyValue.length)
		{
		case 8:
			k = new byte[24];
			for (int i = 0; i < 3; i++)
				System.arraycopy(keyValue, 0, k, i * 8, 8);
			break;
		case 16:
			k = Arrays.copyOf(keyValue, 24);
			System.arraycopy(keyValue, 0, k, 16, 8);
			break;
		case 24:
			k = keyValue;
			break;
		default:
			throw new InvalidKeyException("a DES-EDE key value has 8, 16 or 24 bytes, not " + keyValue.length);
		}
		Cipher c = Cipher.getInstance("DESede/" + mode + "/NoPadding");
		SecretKeySpec spec = new SecretKeySpec(k, "DESede");
		if (mode == CipherMode.CBC)
			c.init(opmode, spec, new IvParameterSpec(iv == null ? new byte[8] : iv));
		else
			c.init(opmode, spec);
		return c.doFinal(data);
	}
}

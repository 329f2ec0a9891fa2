package com.evvalio.stdsds.ejb.common;

import java.io.Serializable;

/**
 * Sensitive data, sent encrypted under a key (or in clear). The data of interest is the part of the
 * (decrypted) value that starts at offset and is length bytes long.
 */
public class SecureString implements Serializable {
	/**
	 * HostSubmit fills clearData only, with length set to its byte count and offset 0, so the
	 * whole value is the data.
	 */
	private static final long serialVersionUID = 1L;

	/** The encrypted value, or null when the value is given in clear. */
	public byte[] encryptedString;

	/** The encrypted key under which the value is encrypted. */
	public byte[] key;

	/** Offset of the data within the decrypted value. */
	public int offset;

	/** Length of the data within the decrypted value. */
	public int length;

	/** The value in clear, or null when it is given encrypted. */
	public byte[] clearData;
}

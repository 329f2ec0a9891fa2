/* Stand-in for the maker's secure crypto library (not available): a secret key value (here held in clear; an HSM-wrapped key in production). */
package com.evvalio.securecrypto.generickeyvalue;

import java.io.Serializable;

/** A DES-EDE key value, e.g. the value of a GP.CDK* fulfilment data element. */
public class SCIKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] keyValue;

	/** @param keyValue the key value in clear (8, 16 or 24 bytes for DES-EDE) */
	public SCIKey(byte[] keyValue)
	{
		this.keyValue = keyValue.clone();
	}

	public byte[] getKeyValue()
	{
		return keyValue.clone();
	}

	public String toString()
	{
		return "SCIKey[" + keyValue.length + " bytes]";
	}
}

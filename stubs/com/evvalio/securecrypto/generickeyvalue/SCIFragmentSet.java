/* Stand-in for the maker's secure crypto library (not available): a secret value and the place in the data where it goes. */
package com.evvalio.securecrypto.generickeyvalue;

public class SCIFragmentSet
{
	private final SCIKey key;
	private final SCIFragOffset fragOffset;

	/**
	 * @param key the secret value that the SCI puts into the data
	 * @param fragOffset where in the data it goes
	 */
	public SCIFragmentSet(SCIKey key, SCIFragOffset fragOffset)
	{
		this.key = key;
		this.fragOffset = fragOffset;
	}

	public SCIKey getKey()
	{
		return key;
	}

	public SCIFragOffset getFragOffset()
	{
		return fragOffset;
	}
}

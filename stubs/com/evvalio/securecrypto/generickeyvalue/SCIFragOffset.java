/* Stand-in for the maker's secure crypto library (not available): where a key fragment sits in an image. */
package com.evvalio.securecrypto.generickeyvalue;

public class SCIFragOffset
{
	private final int offset;

	/**
	 * @param offset byte offset of the fragment in the data to encipher
	 * @param type which part of the key the fragment holds
	 */
	public SCIFragOffset(int offset, SCIFragmentType type)
	{
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}
}

/* Stand-in for the maker's MULTOS translator extension (not available): a MULTOS length field (2 bytes, big-endian). */
package com.evvalio.sdsextensions.translator.multos.data;

public class Length
{
	private final int length;

	/** @param length 0 to 65535 */
	public Length(int length)
	{
		if (length < 0 || length > 0xFFFF)
			throw new IllegalArgumentException("a MULTOS length is 0 to 65535, not " + length);
		this.length = length;
	}

	/** @return the length as 2 bytes, big-endian */
	public byte[] getDataBytes()
	{
		return new byte[] { (byte) (length >> 8), (byte) length };
	}
}

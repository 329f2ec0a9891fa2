/* Stand-in for the maker's SDS translator utilities (not available): byte array and hex text helpers. */
package com.evvalio.sds.translator.utils;

import java.util.HexFormat;

public class ByteArrayUtilities
{
	/** @return upper-case hex of the first len bytes of buffer */
	public static String ByteBufferToStr(byte[] buffer, int len)
	{
		return HexFormat.of().withUpperCase().formatHex(buffer, 0, len);
	}

	/** @return the bytes of a hex string (white space is ignored) */
	public static byte[] byteify(String hex)
	{
		return HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
	}

	/** @return upper-case hex without spaces */
	public static String stringify_nospaces(byte[] data)
	{
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	/** @return a followed by b (null counts as empty) */
	public static byte[] addByteArrays(byte[] a, byte[] b)
	{
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}

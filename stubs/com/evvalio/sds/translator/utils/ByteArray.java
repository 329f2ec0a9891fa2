/* Stand-in for the maker's SDS translator utilities (not available): byte array to hex text. */
package com.evvalio.sds.translator.utils;

import java.util.HexFormat;

public class ByteArray
{
	/** @return upper-case hex without spaces */
	public static String byteArrayToHexString(byte[] data)
	{
		return HexFormat.of().withUpperCase().formatHex(data);
	}
}

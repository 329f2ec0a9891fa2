/* Stand-in for the maker's infrastructure utilities (not available): byte array to hex text. */
package com.evvalio.standardinfrastructure.utilities;

import java.util.HexFormat;

public class ByteArrayUtilities
{
	/** @return upper-case hex with a space between bytes, e.g. "0A 1B" ("null" for null) */
	public static String stringify(byte[] data)
	{
		return data == null ? "null" : HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
	}

	/** @return upper-case hex without spaces, e.g. "0A1B" ("null" for null) */
	public static String stringify_nospaces(byte[] data)
	{
		return data == null ? "null" : HexFormat.of().withUpperCase().formatHex(data);
	}
}

/* Stand-in for the maker's infrastructure encryption utilities (not available): encryption-related settings. */
package com.evvalio.standardinfrastructure.utilities.encryption;

public class EncryptionPropertiesUtils
{
	/** @return the character encoding of message text: system property EncodingType, default UTF-8 */
	public static String getEncoding()
	{
		return System.getProperty("EncodingType", "UTF-8");
	}
}

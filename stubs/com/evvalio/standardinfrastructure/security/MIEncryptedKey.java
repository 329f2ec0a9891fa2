/* Stand-in for the maker's infrastructure security library (not available): a named key of an area (test stand-in: DES-EDE value in clear instead of HSM-wrapped). */
package com.evvalio.standardinfrastructure.security;

import com.evvalio.standardinfrastructure.multiissuer.Area;

public class MIEncryptedKey extends EncryptedKey
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private final Area area;

	/**
	 * @param id the key's id
	 * @param area the area (and so scope) that owns the key
	 * @param keyValue the DES-EDE key value in clear (8, 16 or 24 bytes)
	 */
	public MIEncryptedKey(String id, Area area, byte[] keyValue)
	{
		super(keyValue);
		this.id = id;
		this.area = area;
	}

	public String getId()
	{
		return id;
	}

	public Area getArea()
	{
		return area;
	}

	/** Names the key and its scope; never shows the key value. */
	public String toString()
	{
		String scope = (area == null || area.getScope() == null) ? null : area.getScope().getName();
		return "MIEncryptedKey[id=" + id + ", scope=" + scope + "]";
	}
}

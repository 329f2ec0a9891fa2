/* Stand-in for the maker's infrastructure utilities (not available): hands out the SCI (here one in-JVM JCE instance instead of an HSM connection). */
package com.evvalio.standardinfrastructure.utilities;

import com.evvalio.standardinfrastructure.security.AffinaSCI;

public class AffinaSCILocator
{
	private static final AffinaSCI SCI = new AffinaSCI();

	/** @return the single SCI instance */
	public static AffinaSCI locate() throws SCILocatorException
	{
		return SCI;
	}
}

// Stand-in for the maker's deployment settings (not available): global settings, read from the system properties.
package com.evvalio.affinadeploy;

import java.util.Properties;

public class GlobalProps {

	public Properties getProperties() {
		return System.getProperties();
	}

	/** @return system property maxDynamicBureauNumber, default 1 */
	public int getMaxDynamicBureauNumber() {
		return Integer.getInteger("maxDynamicBureauNumber", 1).intValue();
	}
}

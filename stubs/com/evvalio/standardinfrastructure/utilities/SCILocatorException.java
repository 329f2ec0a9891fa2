/* Stand-in for the maker's infrastructure utilities (not available): the SCI could not be located. */
package com.evvalio.standardinfrastructure.utilities;

public class SCILocatorException extends Exception
{
	private static final long serialVersionUID = 1L;
}

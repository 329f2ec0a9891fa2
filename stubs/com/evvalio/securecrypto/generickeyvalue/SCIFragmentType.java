/* Stand-in for the maker's secure crypto library (not available): which part of a key a fragment holds. */
package com.evvalio.securecrypto.generickeyvalue;

public enum SCIFragmentType
{
	/** the whole key value */
	WHOLE
}

/* Stand-in for the maker's secure crypto library (not available): block cipher chaining mode for the SCI. */
package com.evvalio.securecrypto;

public enum CipherMode
{
	ECB, CBC
}

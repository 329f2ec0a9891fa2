/* Stand-in for the maker's secure crypto library (not available): direction of an SCI cipher operation. */
package com.evvalio.securecrypto;

public enum EncDec
{
	encrypt, decrypt
}

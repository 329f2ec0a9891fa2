// Stand-in for the maker's infrastructure multi-issuer support (not available): no scope of that name.
package com.evvalio.standardinfrastructure.multiissuer;

public class ScopeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScopeNotFoundException(String message) {
		super(message);
	}
}

// Stand-in for the maker's infrastructure multi-issuer support (not available): no area of that name in the scope.
package com.evvalio.standardinfrastructure.multiissuer;

public class AreaNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public AreaNotFoundException(String message) {
		super(message);
	}
}

// Stand-in for the maker's infrastructure utilities (not available): runs a named operation on behalf of a caller.
package com.evvalio.standardinfrastructure.utilities;

import com.evvalio.standardinfrastructure.systemlogging.Message;

public class Dovecote {

	/** An operation run through {@link Dovecote#performOperation}. */
	public interface ProtectedOperation {
		Object execute() throws Exception;
	}

	private static final Dovecote instance = new Dovecote();

	public static Dovecote instance() {
		return instance;
	}

	/** Runs the operation and returns its result; its exceptions pass to the caller. */
	public Object performOperation(String name, ProtectedOperation op) throws Exception {
		Message.trace("Dovecote: performing " + name);
		return op.execute();
	}
}

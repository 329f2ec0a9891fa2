// Stand-in for the maker's SDS core bureau destinations (not available): a batch cannot be built at all.
package com.evvalio.sds.bureaudestination.exception;

public class FatalBatchBuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public FatalBatchBuildException(String message) {
		super(message);
	}
}

// Stand-in for the maker's SDS core bureau destinations (not available): no batch retriever or dispatcher can be made.
package com.evvalio.sds.bureaudestination.exception;

public class BatchRetrieverDispatcherFactoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public BatchRetrieverDispatcherFactoryException(String message) {
		super(message);
	}
}

// Stand-in for the maker's infrastructure workflow (not available): a remote FTP directory cannot be accessed.
package com.evvalio.standardinfrastructure.workflow;

public class FTPDirectoryAccessException extends WorkflowException {
	private static final long serialVersionUID = 1L;

	public FTPDirectoryAccessException(String message) {
		super(message);
	}
}

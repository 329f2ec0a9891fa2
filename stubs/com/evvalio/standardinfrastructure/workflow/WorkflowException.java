// Stand-in for the maker's infrastructure workflow (not available): a workflow step failed.
package com.evvalio.standardinfrastructure.workflow;

public class WorkflowException extends Exception {
	private static final long serialVersionUID = 1L;

	public WorkflowException(String message) {
		super(message);
	}
}

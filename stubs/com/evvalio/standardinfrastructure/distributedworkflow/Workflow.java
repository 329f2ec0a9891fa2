// Stand-in for the maker's workflow engine (not available): a request the engine runs step by step.
package com.evvalio.standardinfrastructure.distributedworkflow;

import org.eclipse.persistence.sessions.UnitOfWork;

public interface Workflow {
    /** Runs the next step in the given transaction; true when the workflow is finished. */
    boolean processStep(UnitOfWork uow) throws Exception;
}

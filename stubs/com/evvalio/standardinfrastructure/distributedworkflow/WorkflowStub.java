// Stand-in for the maker's workflow engine (not available): a handle on a persistent request to run.
package com.evvalio.standardinfrastructure.distributedworkflow;

import java.io.Serializable;

public class WorkflowStub implements Serializable {
    private static final long serialVersionUID = 1L;

    final Class<?> requestClass;
    final Object requestId;
    final int priority;
    long sequence;

    WorkflowStub(Class<?> requestClass, Object requestId, int priority) {
        this.requestClass = requestClass;
        this.requestId = requestId;
        this.priority = priority;
    }

    public String toString() {
        return "[WorkflowStub: " + requestClass.getSimpleName() + " " + requestId + ", priority=" + priority + "]";
    }
}

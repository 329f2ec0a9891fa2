// Stand-in for the maker's workflow engine bean (not available): wraps a request in a workflow stub.
package com.evvalio.standardinfrastructure.distributedworkflow;

import javax.persistence.EntityManager;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;

public class WorkflowEngineBean {

    /** A stub for the persistent request (stored in the current transaction if it is new). */
    public static WorkflowStub createWorkflowStub(Object request, int priority, Object context) {
        EntityManager em = SessionManagerTx.getEntityManager();
        if (!em.contains(request))
            em.persist(request);
        em.flush();
        Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(request);
        return new WorkflowStub(request.getClass(), id, priority);
    }
}

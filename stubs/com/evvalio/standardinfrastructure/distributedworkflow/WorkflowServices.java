// Stand-in for the maker's workflow services (not available): queues workflows for the one worker
// thread of the server, which runs them in priority order, each step in its own transaction.
package com.evvalio.standardinfrastructure.distributedworkflow;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class WorkflowServices {

    private static final PriorityBlockingQueue<WorkflowStub> queue = new PriorityBlockingQueue<WorkflowStub>(11,
            (a, b) -> a.priority != b.priority ? b.priority - a.priority : Long.compare(a.sequence, b.sequence));
    private static final AtomicLong sequence = new AtomicLong();
    private static final AtomicInteger pending = new AtomicInteger();

    /** Queues the workflow; call it after the transaction that made the request has committed. */
    public static void processWorkflow(WorkflowStub stub) {
        pending.incrementAndGet();
        stub.sequence = sequence.incrementAndGet();
        queue.add(stub);
    }

    public static String getServiceName() {
        return System.getProperty("ServiceName", "SDS");
    }

    public static void addPostCommitProgressMessage(String message) {
        Message.progressMessage(message);
    }

    /** True while no workflow is queued or running. */
    public static boolean isIdle() {
        return pending.get() == 0;
    }

    /** Starts the worker thread. */
    public static synchronized void startWorker() {
        Thread worker = new Thread(WorkflowServices::work, "workflow-engine");
        worker.setDaemon(true);
        worker.start();
    }

    private static void work() {
        while (true) {
            WorkflowStub stub;
            try {
                stub = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                runStep(stub);
            } finally {
                pending.decrementAndGet();
            }
        }
    }

    private static void runStep(WorkflowStub stub) {
        boolean done = true;
        try {
            SessionManagerTx.begin();
            Workflow request = (Workflow) SessionManagerTx.getEntityManager().find(stub.requestClass, stub.requestId);
            if (request != null)
                done = request.processStep(SessionManagerTx.getUnitOfWork());
            SessionManagerTx.commit();
        } catch (Throwable t) {
            SessionManagerTx.rollback();
            Message.alarm("Workflow " + stub + " failed: " + t, t);
        }
        if (!done)
            processWorkflow(stub);
    }
}

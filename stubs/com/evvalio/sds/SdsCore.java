// Stand-in for the maker's SDS core server start-up (not available): opens the database, writes the
// seed data of the settings when it is empty, and starts the workflow engine.
package com.evvalio.sds;

import javax.persistence.EntityManager;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class SdsCore {

    public static void start() {
        SessionManagerTx.open();
        SessionManagerTx.begin();
        EntityManager em = SessionManagerTx.getEntityManager();
        if (em.createQuery("select count(s) from Scope s", Long.class).getSingleResult() == 0)
            seed(em);
        SessionManagerTx.commit();
        WorkflowServices.startWorker();
    }

    /** The scope, area and destinations of the settings sds.seed.*. */
    private static void seed(EntityManager em) {
        Scope scope = new Scope(System.getProperty("sds.seed.scope", "EXAMPLE"));
        Area area = new Area(scope, System.getProperty("sds.seed.area", "ExampleArea"));
        em.persist(scope);
        em.persist(area);
        for (String id : list("sds.seed.batchBureaus"))
            em.persist(new BatchBureau(id, area));
        for (String id : list("sds.seed.directBureaus"))
            em.persist(new DirectBureau(id, area));
        for (String id : list("sds.seed.onlineDestinations"))
            em.persist(new OnLineCardDestination(id, area));
        Message.event("Seed data written for scope " + scope);
    }

    private static String[] list(String key) {
        String value = System.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }
}

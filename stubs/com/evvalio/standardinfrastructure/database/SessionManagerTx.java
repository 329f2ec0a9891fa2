// Stand-in for the maker's database session manager (not available): the unit of work of the
// current container transaction, on EclipseLink JPA over an embedded H2 database.
package com.evvalio.standardinfrastructure.database;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.sessions.UnitOfWork;

public class SessionManagerTx {

    private static EntityManagerFactory factory;
    private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();

    /** Opens the database named by the setting sds.db.url (an H2 file under target/ by default). */
    public static synchronized void open() {
        if (factory != null)
            return;
        Map<String, String> props = new HashMap<String, String>();
        props.put("javax.persistence.jdbc.url", System.getProperty("sds.db.url", "jdbc:h2:./target/sdsdb;LOCK_TIMEOUT=20000"));
        factory = Persistence.createEntityManagerFactory("sds", props);
    }

    /** Starts the transaction of the current thread. */
    public static void begin() {
        if (current.get() != null)
            rollback();
        open();
        EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        current.set(em);
    }

    /** Commits the transaction of the current thread; rolls back and rethrows on failure. */
    public static void commit() {
        EntityManager em = current.get();
        if (em == null)
            return;
        try {
            em.getTransaction().commit();
        } catch (RuntimeException e) {
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
            throw e;
        } finally {
            current.remove();
            em.close();
        }
    }

    /** Rolls back the transaction of the current thread. */
    public static void rollback() {
        EntityManager em = current.get();
        if (em == null)
            return;
        current.remove();
        try {
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
        } finally {
            em.close();
        }
    }

    /** The entity manager of the current transaction (one is begun if none). */
    public static EntityManager getEntityManager() {
        if (current.get() == null)
            begin();
        return current.get();
    }

    /** The unit of work of the current transaction (one is begun if none). */
    public static UnitOfWork getUnitOfWork() {
        return JpaHelper.getEntityManager(getEntityManager()).getUnitOfWork();
    }

    /** Rolls back the current unit of work; the next getUnitOfWork starts a fresh one. */
    public static void abandonUnitOfWork() {
        rollback();
    }
}

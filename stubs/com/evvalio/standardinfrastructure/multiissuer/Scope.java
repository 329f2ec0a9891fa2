// Stand-in for the maker's multi-issuer scope (not available): a persistent, named data scope.
package com.evvalio.standardinfrastructure.multiissuer;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;

@Entity
public class Scope implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    @Column(unique = true)
    private String name;

    protected Scope() {
    }

    public Scope(String name) {
        this.name = name;
    }

    /** The scope of that name. */
    public static Scope locate(UnitOfWork uow, String name) throws ScopeNotFoundException {
        List<Scope> found = SessionManagerTx.getEntityManager()
                .createQuery("select s from Scope s where s.name = :name", Scope.class)
                .setParameter("name", name).getResultList();
        if (found.isEmpty())
            throw new ScopeNotFoundException("No scope " + name);
        return found.get(0);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}

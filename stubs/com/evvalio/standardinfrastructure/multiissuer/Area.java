// Stand-in for the maker's multi-issuer area (not available): a persistent, named area of a scope.
package com.evvalio.standardinfrastructure.multiissuer;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.standardinfrastructure.database.SessionManagerTx;

@Entity
public class Area implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    private String name;
    @ManyToOne
    private Scope scope;

    protected Area() {
    }

    public Area(Scope scope, String name) {
        this.scope = scope;
        this.name = name;
    }

    /** The area of that name in the scope. */
    public static Area locate(UnitOfWork uow, Scope scope, String name) throws AreaNotFoundException {
        List<Area> found = SessionManagerTx.getEntityManager()
                .createQuery("select a from Area a where a.scope = :scope and a.name = :name", Area.class)
                .setParameter("scope", scope).setParameter("name", name).getResultList();
        if (found.isEmpty())
            throw new AreaNotFoundException("No area " + name + " in scope " + scope);
        return found.get(0);
    }

    public Scope getScope() {
        return scope;
    }

    public String toString() {
        return scope + "/" + name;
    }
}

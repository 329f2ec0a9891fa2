// Stand-in for the maker's SDS core bureau destinations (not available): one batch file of a bureau delivery request. It holds
// the ids of its packages, all of one card platform (the batch builder builds a file for one platform), at most maxPackages.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import com.evvalio.sds.bureaudestination.exception.BatchPopulateException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

@Entity
public class BureauDeliveryBatch implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Packages are being added. */
    public static final int ALLOCATING = 0;
    /** All packages added: ready to build and dispatch. */
    public static final int ALLOCATED = 1;
    /** The file was sent to the bureau. */
    public static final int DISPATCHED = 2;
    /** The file could not be built or sent; its packages failed. */
    public static final int FAILED = 3;

    @Id @GeneratedValue
    private long oid;
    @ManyToOne
    private GenericBureauDeliveryRequest request;
    private int maxPackages;
    private int platform;
    @Lob
    private ArrayList<Long> packageOids = new ArrayList<Long>();
    private int state = ALLOCATING;
    private int waits;
    private int sends;
    private String filename;
    @Column(length = 4000)
    private String error;

    protected BureauDeliveryBatch() {
    }

    BureauDeliveryBatch(int maxPackages) {
        this.maxPackages = maxPackages;
    }

    public long getOid() {
        return oid;
    }

    void setRequest(GenericBureauDeliveryRequest request) {
        this.request = request;
    }

    /**
     * Adds the package to the batch. Returns false when it was added, true when the batch has no room for it (it is full, or
     * holds packages of another card platform): the package then goes in another batch.
     */
    public boolean populate(DeliveryPackage pkg) throws BatchPopulateException {
        if (state != ALLOCATING)
            throw new BatchPopulateException("Batch " + oid + " is complete; no package can be added");
        if (pkg == null || pkg.getOid() == 0)
            throw new BatchPopulateException("Package " + pkg + " is not stored and cannot be batched");
        if (packageOids.contains(pkg.getOid()))
            throw new BatchPopulateException("Package " + pkg.getPackageId() + " is in batch " + oid + " already");
        if (packageOids.size() >= maxPackages || (!packageOids.isEmpty() && pkg.getCardPlatform() != platform))
            return true;
        ArrayList<Long> oids = new ArrayList<Long>(packageOids);
        oids.add(pkg.getOid());
        packageOids = oids;
        platform = pkg.getCardPlatform();
        return false;
    }

    /** No more packages will be added: the batch is ready to build and dispatch. */
    public void setPkgAllocationComplete() {
        if (state == ALLOCATING)
            state = ALLOCATED;
    }

    public List<Long> getPackageOids() {
        return packageOids;
    }

    public int getState() {
        return state;
    }

    /** Counts one more wait for the batch's packages; returns the count. */
    int nextWait() {
        return ++waits;
    }

    /** Counts one more failed try at sending the batch; returns the count. */
    int nextSend() {
        return ++sends;
    }

    void setDispatched(String filename) {
        this.filename = filename;
        state = DISPATCHED;
    }

    void setFailed(String error) {
        this.error = error == null || error.length() <= 4000 ? error : error.substring(0, 4000);
        state = FAILED;
    }

    public String toString() {
        return "[BureauDeliveryBatch: " + oid + ", packages=" + packageOids + ", state=" + state
                + (filename != null ? ", file=" + filename : "") + (error != null ? ", error=" + error : "") + "]";
    }
}

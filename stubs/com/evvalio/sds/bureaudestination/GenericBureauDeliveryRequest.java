// Stand-in for the maker's SDS core bureau destinations (not available): a delivery of packages to a bureau, run by the workflow
// engine one batch per step. A step builds the batch file with the bureau type's batch builder (setting batchBuilder), visiting
// each package, dispatches it through the bureau's dispatcher (BatchRetrieverDispatcherFactory), marks the packages DELIVERED
// and tells the bureau through its notifier (setting bureauNotifier) with a data object (setting bureauDataObject) naming the
// file. A batch that cannot be built or sent fails: it is logged with the error, its packages go to FAILED, no file is sent.
// Settings are destination.type.TYPE.KEY, else destination.default.KEY.
package com.evvalio.sds.bureaudestination;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.oroinc.net.ftp.FTPConnectionClosedException;

@Entity
public class GenericBureauDeliveryRequest implements BureauDeliveryRequest, Serializable {
    private static final long serialVersionUID = 1L;

    /** The setting key of the batch builder class. */
    public static final String BATCH_BUILDER = "batchBuilder";
    /** The setting key of the bureau notifier class (shared with GenericBureauReturnRequest). */
    public static final String BUREAU_NOTIFIER = "bureauNotifier";
    /** The setting key of the bureau data object class. */
    public static final String BUREAU_DATA_OBJECT = "bureauDataObject";

    /** Steps that wait for packages not yet committed by the submitter (0.2 s each). */
    private static final int MAX_WAITS = 100;
    /** Tries at sending a batch while the FTP server closes the connection. */
    private static final int MAX_SENDS = 3;

    @Id @GeneratedValue
    private long oid;
    @ManyToOne
    private BureauDestination bureau;
    private int clientId;
    private String packageId;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;
    @OneToMany(mappedBy = "request")
    @OrderBy("oid")
    private List<BureauDeliveryBatch> batches = new ArrayList<BureauDeliveryBatch>();

    protected GenericBureauDeliveryRequest() {
    }

    private GenericBureauDeliveryRequest(BureauDestination bureau, int clientId, String packageId) {
        this.bureau = bureau;
        this.clientId = clientId;
        this.packageId = packageId;
        this.dateCreated = new Date();
    }

    /**
     * A new request to deliver packages to the bureau for the client, stored in the current transaction. packageId names the
     * one package of a direct delivery (null for a delivery of staged packages); a package is sent to a bureau once only.
     */
    public static GenericBureauDeliveryRequest create(BureauDestination bureau, int clientId, UnitOfWork uow, String packageId)
            throws InvalidDestinationIdException, DuplicateDBObjectException {
        if (bureau == null || bureau.getDestinationId() == null)
            throw new InvalidDestinationIdException("No bureau to deliver to");
        EntityManager em = SessionManagerTx.getEntityManager();
        if (packageId != null && !em.createQuery("select r from GenericBureauDeliveryRequest r where r.bureau = :bureau"
                + " and r.packageId = :id", GenericBureauDeliveryRequest.class)
                .setParameter("bureau", bureau).setParameter("id", packageId).getResultList().isEmpty())
            throw new DuplicateDBObjectException("Package " + packageId + " was sent to bureau " + bureau + " already");
        GenericBureauDeliveryRequest request = new GenericBureauDeliveryRequest(bureau, clientId, packageId);
        em.persist(request);
        return request;
    }

    public void addBatch(BureauDeliveryBatch batch) throws DBObjectAlreadyExistsException {
        for (BureauDeliveryBatch b : batches)
            if (b.getState() == BureauDeliveryBatch.ALLOCATING)
                throw new DBObjectAlreadyExistsException("Request " + oid + " has batch " + b.getOid() + " still open");
        List<BureauDeliveryBatch> list = new ArrayList<BureauDeliveryBatch>(batches);
        list.add(batch);
        batches = list;
        batch.setRequest(this);
    }

    public List<BureauDeliveryBatch> getBatches() {
        return batches;
    }

    /** Builds and sends the next batch; true when no batch is left. */
    public boolean processStep(UnitOfWork uow) throws Exception {
        for (BureauDeliveryBatch batch : batches) {
            if (batch.getState() == BureauDeliveryBatch.ALLOCATED) {
                processBatch(batch, uow);
                return false;
            }
        }
        Message.event("Bureau delivery request " + oid + " to " + bureau + " done: " + batches);
        return true;
    }

    private void processBatch(BureauDeliveryBatch batch, UnitOfWork uow) throws InterruptedException {
        String title = "Bureau delivery to " + bureau + ", batch " + batch.getOid() + ": ";
        EntityManager em = SessionManagerTx.getEntityManager();
        List<DeliveryPackage> packages = new ArrayList<DeliveryPackage>();
        List<Long> missing = new ArrayList<Long>();
        for (Long id : batch.getPackageOids()) {
            DeliveryPackage pkg = em.find(DeliveryPackage.class, id);
            if (pkg == null)
                missing.add(id);
            else if (pkg.getState() == DeliveryPackageState.STAGED || pkg.getState() == DeliveryPackageState.DELIVERING)
                packages.add(pkg);
            else
                Message.event(title + "package " + pkg.getPackageId() + " left out: it is "
                        + DeliveryPackageState.getDescription(pkg.getState()));
        }
        if (!missing.isEmpty()) {
            // a direct bureau's package is batched before its submission commits: wait for it
            if (batch.nextWait() <= MAX_WAITS) {
                Thread.sleep(200);
                return;
            }
            fail(batch, packages, title + "packages " + missing + " not found");
            return;
        }
        if (packages.isEmpty()) {
            fail(batch, packages, title + "no package left to deliver");
            return;
        }

        BatchBuilder builder = null;
        String filename;
        try {
            builder = createBuilder(packages.get(0), BigDecimal.valueOf(batch.getOid()));
            for (DeliveryPackage pkg : packages)
                builder.build(pkg, uow);
            BatchDispatcher dispatcher = BatchRetrieverDispatcherFactory.getInstance().getBatchDispatcher(bureau);
            builder.dispatch(dispatcher, bureau.getScope(), bureau.getDestinationId());
            filename = dispatcher.getFilename();
        } catch (FTPConnectionClosedException e) {
            if (batch.nextSend() <= MAX_SENDS) {
                Message.error(title + "FTP connection closed, will try again: " + e.getMessage());
                return;
            }
            fail(batch, packages, title + "FTP connection closed: " + e.getMessage());
            return;
        } catch (Exception e) {
            fail(batch, packages, title + "failed: " + e);
            return;
        } finally {
            if (builder != null)
                builder.release();
        }

        for (DeliveryPackage pkg : packages)
            pkg.setState(DeliveryPackageState.DELIVERED);
        batch.setDispatched(filename);
        Message.event(title + "file " + filename + " with " + packages.size() + " package(s) sent");
        notifyBureau(title, filename, packages.get(0));
    }

    private BatchBuilder createBuilder(DeliveryPackage first, BigDecimal batchOid) throws Exception {
        String className = BatchRetrieverDispatcherFactory.setting(bureau.getDestinationType(), BATCH_BUILDER);
        Constructor<?> c = Class.forName(className)
                .getConstructor(DeliveryPackage.class, bureau.getClass(), File.class, boolean.class, BigDecimal.class);
        try {
            return (BatchBuilder) c.newInstance(first, bureau, new File(System.getProperty("java.io.tmpdir")), false, batchOid);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private void notifyBureau(String title, String filename, DeliveryPackage pkg) {
        try {
            String scope = bureau.getScope().getName();
            String type = bureau.getDestinationType();
            Class<?> notifierClass = Class.forName(BatchRetrieverDispatcherFactory.setting(type, BUREAU_NOTIFIER));
            BureauNotifier notifier = (BureauNotifier) notifierClass.getConstructor(String.class, String.class)
                    .newInstance(scope, bureau.getDestinationId());
            BureauDataObject data = (BureauDataObject) Class.forName(BatchRetrieverDispatcherFactory.setting(type, BUREAU_DATA_OBJECT))
                    .getDeclaredConstructor().newInstance();
            data.populate(filename, pkg);
            notifier.notifyDelivery(data);
        } catch (Exception e) {
            Message.alarm(title + "file " + filename + " sent, but the bureau could not be told: " + e, e);
        }
    }

    private void fail(BureauDeliveryBatch batch, List<DeliveryPackage> packages, String error) {
        Message.error(error);
        for (DeliveryPackage pkg : packages)
            pkg.setState(DeliveryPackageState.FAILED);
        batch.setFailed(error);
    }

    public String toString() {
        return "[GenericBureauDeliveryRequest: " + oid + ", bureau=" + bureau + ", client=" + clientId
                + (packageId != null ? ", package=" + packageId : "") + ", batches=" + batches + "]";
    }
}

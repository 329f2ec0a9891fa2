// Stand-in for the maker's SDS core delivery packages (not available): a persistent delivery package: what is to be put on one card, with its data.
package com.evvalio.sds.deliverypackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDateException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

@Entity
public class DeliveryPackage implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    private String packageId;
    private String cardId;
    private int clientId;
    private int platform;
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeToInstall;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateExpired;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateProduced;
    private boolean forced;
    private int state = DeliveryPackageState.STAGED;
    private int priority;
    private String originatorId;
    private String groupId;
    @ManyToOne
    private Scope scope;
    @ManyToOne
    private Area area;
    @ManyToOne
    private Destination destination;
    @Lob
    private DataStore destinationSpecificData = new DataStore();
    @Lob
    private FulfilmentDataStore fulfilmentData;
    @Lob
    private ArrayList<CardOperation> operations = new ArrayList<CardOperation>();

    protected DeliveryPackage() {
    }

    public DeliveryPackage(String packageId, String cardId, short clientId, int platform, Date timeToInstall,
            Date dateExpired, boolean forced) throws InvalidArgumentException, InvalidDateException {
        if (packageId == null || packageId.length() == 0)
            throw new InvalidArgumentException("Package id is null or empty");
        if (dateExpired != null && dateExpired.before(new Date()))
            throw new InvalidDateException("Package " + packageId + " expired on " + dateExpired);
        this.packageId = packageId;
        this.cardId = cardId;
        this.clientId = clientId;
        this.platform = platform;
        this.timeToInstall = timeToInstall;
        this.dateExpired = dateExpired;
        this.forced = forced;
        this.dateProduced = new Date();
    }

    public long getOid() {
        return oid;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getCardId() {
        return cardId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getCardPlatform() {
        return platform;
    }

    public Date getTimeToInstall() {
        return timeToInstall;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public Date getDateProduced() {
        return dateProduced;
    }

    public boolean isForced() {
        return forced;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isDelivering() {
        return state == DeliveryPackageState.DELIVERING || state == DeliveryPackageState.DELIVERED;
    }

    public void setToCancelled() {
        state = DeliveryPackageState.CANCELLED;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Object getOriginatorId() {
        return originatorId;
    }

    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Scope getScope() {
        return scope;
    }

    void setScope(Scope scope) {
        this.scope = scope;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public void addDestinationSpecificData(DestSpecificDataStoreElement element) {
        DataStore data = destinationSpecificData == null ? new DataStore() : destinationSpecificData.copy();
        data.addElement(element);
        destinationSpecificData = data;
    }

    public void setDestinationSpecificData(DataStore data) {
        destinationSpecificData = data;
    }

    public DataStoreElement getDestinationSpecificData(String name) {
        return destinationSpecificData == null ? null : destinationSpecificData.getElement(name);
    }

    public DataStoreElement getDestinationSpecificData(UnitOfWork uow, String name) {
        return getDestinationSpecificData(name);
    }

    public FulfilmentDataStore getFulfilmentData() {
        return fulfilmentData;
    }

    public void setFulfilmentData(FulfilmentDataStore data) {
        fulfilmentData = data;
    }

    public DataStoreElement getFulfilmentDataElement(String name) {
        return fulfilmentData == null ? null : fulfilmentData.getElement(name);
    }

    public void addOperation(CardOperation operation) {
        ArrayList<CardOperation> list = operations == null ? new ArrayList<CardOperation>() : new ArrayList<CardOperation>(operations);
        list.add(operation);
        operations = list;
    }

    public Iterator<CardOperation> getOperations() {
        return operations == null ? new ArrayList<CardOperation>().iterator() : operations.iterator();
    }

    public void setOperationsToNull(UnitOfWork uow) {
        operations = null;
    }

    /** The package keeps its data in serialized columns, so there is nothing to move. */
    public void moveUpToColumns() {
    }

    /** Drops the package's card data before it is deleted. */
    public void close() {
        operations = null;
        fulfilmentData = null;
    }

    /** Walks the visitor through the package, its fulfilment data and its operations. */
    public void visit(DeliveryVisitor visitor) throws VisitFailedException, ExternalProblemException,
            InvalidArgumentException, CardTerminalException {
        if (visitor == null)
            throw new InvalidArgumentException("No visitor for package " + packageId);
        visitor.visitDeliveryPackage(this);
        if (fulfilmentData != null)
            visitor.visitFulfilmentData(fulfilmentData);
        for (Iterator<CardOperation> i = getOperations(); i.hasNext();)
            i.next().accept(visitor);
        visitor.apply();
    }

    /**
     * Applies the result of a delivery: the package is complete or failed, and the listener of its
     * client (from the configured package listener locator) is told.
     */
    public void results(UnitOfWork uow, DeliveryPackageResult result) throws InvalidStateException, InvalidArgumentException {
        if (result == null)
            throw new InvalidArgumentException("No result for package " + packageId);
        if (state != DeliveryPackageState.DELIVERING && state != DeliveryPackageState.DELIVERED
                && state != DeliveryPackageState.PARTIALLY_DELIVERED)
            throw new InvalidStateException("Package " + packageId + " is " + DeliveryPackageState.getDescription(state)
                    + " and expects no result");
        state = result.isSuccessful() ? DeliveryPackageState.COMPLETE : DeliveryPackageState.FAILED;
        if (result.getDateApplied() == null)
            result.setDateApplied(new Date());
        String locatorClass = System.getProperty("sds.packageListenerLocator");
        if (locatorClass == null)
            return;
        try {
            PackageListenerLocator locator = (PackageListenerLocator) Class.forName(locatorClass).getDeclaredConstructor().newInstance();
            locator.getDefaultPackageListener((short) clientId, uow).deliveryComplete(uow, this, result, true);
        } catch (ReflectiveOperationException | com.evvalio.sds.exception.DuplicateDBObjectException e) {
            Message.alarm("No package listener for client " + clientId + ": " + e, e);
        }
    }

    public String toString() {
        return "[DeliveryPackage: " + scope + "|" + packageId + ", card=" + cardId + ", platform=" + platform + ", state="
                + DeliveryPackageState.getDescription(state) + "]";
    }
}

// Stand-in for the maker's SDS core delivery packages (not available): the result of delivering a package.
package com.evvalio.sds.deliverypackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

public class DeliveryPackageResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String packageId;
    private final String packageScope;
    private final int clientId;
    private final int resultCode;
    private final String message;
    private Date dateApplied;
    private final List<OperationResult> operationResults = new ArrayList<OperationResult>();
    private final List<DataStoreElement> resultData = new ArrayList<DataStoreElement>();

    /** A result; code 0 means success. */
    public DeliveryPackageResult(String packageId, Scope scope, int clientId, int code, String message) {
        this.packageId = packageId;
        this.packageScope = scope == null ? null : scope.getName();
        this.clientId = clientId;
        this.resultCode = code;
        this.message = message;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageScope() {
        return packageScope;
    }

    public int getClientId() {
        return clientId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccessful() {
        return resultCode == 0;
    }

    public String getMessage() {
        return message;
    }

    public Date getDateApplied() {
        return dateApplied;
    }

    public void setDateApplied(Date date) {
        dateApplied = date;
    }

    public void addOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    public int getNumberOfOperationResults() {
        return operationResults.size();
    }

    public Iterator<OperationResult> getOperationResults() {
        return operationResults.iterator();
    }

    public void addResultDataElement(DataStoreElement element) {
        resultData.add(element);
    }

    public Iterator<DataStoreElement> getResultData() {
        return resultData.iterator();
    }

    public int getResultDataSize() {
        return resultData.size();
    }

    public String toString() {
        return "[DeliveryPackageResult: " + packageScope + "|" + packageId + ", code=" + resultCode + ", message=" + message + "]";
    }
}

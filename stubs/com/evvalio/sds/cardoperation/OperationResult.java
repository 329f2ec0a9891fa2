// Stand-in for the maker's SDS core card operations (not available): the result of one card operation.
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operationId;
    private final boolean successful;
    private final String message;
    private int failureCode;
    private String businessApplicationId;
    private String cardOprType;

    public OperationResult(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }

    public int getFailureCode() {
        return failureCode;
    }

    public void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
    }

    public String getBusinessApplicationId() {
        return businessApplicationId;
    }

    public void setBusinessApplicationId(String id) {
        businessApplicationId = id;
    }

    public String getCardOprType() {
        return cardOprType;
    }

    public void setCardOprType(String type) {
        cardOprType = type;
    }
}

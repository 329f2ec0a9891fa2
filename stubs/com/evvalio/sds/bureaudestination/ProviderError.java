// Stand-in for the maker's SDS core bureau destinations (not available): a stored record of a bureau return (a consignment) or of one
// of its records that was rejected, with the error code and description reported to the bureau.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class ProviderError implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String CONSIGNMENT_REJECT = "BureauReturnConsignmentReject";
    private static final String RECORD_REJECT = "BureauReturnRecordReject";

    @Id @GeneratedValue
    private long oid;
    private String kind;
    @ManyToOne
    private GenericBureauReturnRequest request;
    /** The rejected record's tracking reference id (record rejects only). */
    private String trnId;
    private int errorCode;
    @Lob
    private String description;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateRaised;

    protected ProviderError() {
    }

    private ProviderError(String kind, GenericBureauReturnRequest request, String trnId, int errorCode, String description) {
        this.kind = kind;
        this.request = request;
        this.trnId = trnId;
        this.errorCode = errorCode;
        this.description = description;
        this.dateRaised = new Date();
    }

    /** The error that rejects a whole return. */
    public static ProviderError createBureauReturnConsignmentReject(GenericBureauReturnRequest request, int code, String desc) {
        return new ProviderError(CONSIGNMENT_REJECT, request, null, code, desc);
    }

    /** The error that rejects one record of a return. */
    public static ProviderError createBureauReturnRecordReject(BureauReturnRequestDetail detail, int code, String desc) {
        return new ProviderError(RECORD_REJECT, detail.getRequest(), detail.getTrnId(), code, desc);
    }
}

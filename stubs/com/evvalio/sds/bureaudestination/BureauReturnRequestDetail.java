// Stand-in for the maker's SDS core bureau destinations (not available): the outcome of one record (package result) of a bureau return.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class BureauReturnRequestDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id @GeneratedValue
    private long oid;
    private String trnId;
    @ManyToOne
    private GenericBureauReturnRequest request;
    /** 0 applied, 1 rejected, 2 failed (the bureau reported a failure). */
    private int state;

    protected BureauReturnRequestDetail() {
    }

    public BureauReturnRequestDetail(String trnId, GenericBureauReturnRequest request, int state) {
        this.trnId = trnId;
        this.request = request;
        this.state = state;
    }

    public String getTrnId() {
        return trnId;
    }

    public GenericBureauReturnRequest getRequest() {
        return request;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

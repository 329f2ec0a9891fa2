// Stand-in for the maker's SDS core bureau destinations (not available): an error found in a bureau's return, to be reported back to the bureau.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;
import java.util.Date;

public class BureauError implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final int errorCode;
    private final Date date;
    private final String description;
    private String trnScope;
    private String trnId;

    /** An error of the whole return file; setTRN makes it an error of one record. */
    public BureauError(String fileName, int errorCode, Date date, String description) {
        this.fileName = fileName;
        this.errorCode = errorCode;
        this.date = date;
        this.description = description;
    }

    /** The tracking reference (package scope and id) of the record in error. */
    public void setTRN(String scope, String id) {
        trnScope = scope;
        trnId = id;
    }

    public String getTRNScope() {
        return trnScope;
    }

    /** The id of the record in error, or null for an error of the whole file. */
    public String getTRNId() {
        return trnId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String toString() {
        return "[BureauError: code=" + errorCode + ", file=" + fileName
                + (trnId != null ? ", TRN=" + trnScope + "|" + trnId : "") + ", date=" + date + ", " + description + "]";
    }
}

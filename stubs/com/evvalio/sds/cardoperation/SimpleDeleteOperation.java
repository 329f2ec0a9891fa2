// Stand-in for the maker's SDS core card operations (not available): the plain delete operation.
package com.evvalio.sds.cardoperation;

public class SimpleDeleteOperation extends DeleteOperation {
    private static final long serialVersionUID = 1L;

    public void setAID(String aid) {
        this.aid = aid;
    }
}

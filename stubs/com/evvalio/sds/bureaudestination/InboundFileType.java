// Stand-in for the maker's SDS core bureau destinations (not available): the kind of file a dispatcher sends in to the bureau.
package com.evvalio.sds.bureaudestination;

public enum InboundFileType {
    /** a batch file of delivery packages */
    DELIVERY_PACKAGE
}

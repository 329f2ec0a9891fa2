// Stand-in for the maker's SDS core bureau destinations (not available): something that can start the delivery of a bureau's packages.
package com.evvalio.sds.bureaudestination;

public interface DeliveryRequester {
}

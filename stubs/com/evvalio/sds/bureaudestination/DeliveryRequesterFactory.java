// Stand-in for the maker's SDS core bureau destinations (not available): gives a DeliveryRequester.
package com.evvalio.sds.bureaudestination;

public interface DeliveryRequesterFactory {
}

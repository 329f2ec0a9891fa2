// Stand-in for the maker's SDS core delivery packages (not available): the fulfilment data of a package.
package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.DataStore;

public class FulfilmentDataStore extends DataStore {
    private static final long serialVersionUID = 1L;

    public void addElement(FulfilmentDataStoreElement element) {
        super.addElement(element);
    }
}

// Stand-in for the maker's SDS core delivery packages (not available): a fulfilment data element of a package.
package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

public class FulfilmentDataStoreElement extends DataStoreElement {
    private static final long serialVersionUID = 1L;

    public FulfilmentDataStoreElement(String name, Object value) {
        super(name, value);
    }
}

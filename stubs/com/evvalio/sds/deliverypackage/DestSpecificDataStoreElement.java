// Stand-in for the maker's SDS core delivery packages (not available): a destination-specific data element of a package.
package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

public class DestSpecificDataStoreElement extends DataStoreElement {
    private static final long serialVersionUID = 1L;

    public DestSpecificDataStoreElement(String name, Object value) {
        super(name, value);
    }
}

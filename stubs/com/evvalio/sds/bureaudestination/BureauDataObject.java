// Stand-in for the maker's SDS core bureau destinations (not available): what the bureau is told about a delivered batch file.
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

import com.evvalio.sds.deliverypackage.DeliveryPackage;

public interface BureauDataObject extends Serializable {
    /** Takes the batch file's name and what else is needed from a package of the batch. */
    void populate(String filename, DeliveryPackage pkg) throws IllegalArgumentException;

    void setFilename(String filename);

    String getFilename();
}

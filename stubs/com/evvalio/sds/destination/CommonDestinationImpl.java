// Stand-in for the maker's SDS core destinations (not available): the common implementation of destinations.
package com.evvalio.sds.destination;

import javax.persistence.Entity;

import com.evvalio.standardinfrastructure.multiissuer.Area;

@Entity
public abstract class CommonDestinationImpl extends Destination {
    private static final long serialVersionUID = 1L;

    protected CommonDestinationImpl() {
    }

    protected CommonDestinationImpl(String destinationId, Area area) {
        super(destinationId, area);
    }
}

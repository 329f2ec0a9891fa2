// Stand-in for the maker's SDS core delivery packages (not available): the summary of a package waiting at its destination.
package com.evvalio.sds.deliverypackage;

import java.io.Serializable;
import java.util.Date;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

public class StagedPackageData implements Serializable {
    private static final long serialVersionUID = 1L;

    public Scope m_packageScope;
    public String m_packageId;
    public Date m_dateProduced;
    public Date m_dateExpired;
    public boolean m_forced;
    public Date m_timeToInstall;
    public boolean m_partiallyDelivered;
    public String m_DeliveryUrl;
}

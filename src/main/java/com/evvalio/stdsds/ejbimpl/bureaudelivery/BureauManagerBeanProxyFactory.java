/*
 * Supplies the shared BureauManagerBeanProxy instance as a DeliveryRequester, so every call
 * returns the same object.
 */
package com.evvalio.stdsds.ejbimpl.bureaudelivery;

import com.evvalio.sds.bureaudestination.DeliveryRequester;
import com.evvalio.sds.bureaudestination.DeliveryRequesterFactory;

public class BureauManagerBeanProxyFactory implements DeliveryRequesterFactory
{
    public DeliveryRequester createDeliveryRequester()
    {
        return (DeliveryRequester) BureauManagerBeanProxy.getInstance();
    }
}

/*
 * Checks through the client delegate that a delivery request is refused for client 0 and for an
 * empty destination id, and that a proxy fails with DelegateException when no bean is bound under
 * the JNDI name given by the DEFAULT_DELIVERY_JNDI_NAME system property.
 */
package com.evvalio.stdsds.ejb.destinationdelivery;

import static org.junit.Assert.fail;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;

/** The checks of a delivery request in DestinationDeliveryBean, through the client delegate. */
public class DestinationDeliveryDelegateTest extends ServerTestSupport {

    @Test
    public void aRequestNeedsAClientAndAWholeDestinationId() throws Exception {
        DestinationDeliveryDelegate delivery = new DestinationDeliveryBeanProxyFactory().createDeliveryProxy();
        User user = new User();
        user.name = "tester";
        DestinationId destination = new DestinationId();
        destination.scope = "EXAMPLE";
        destination.id = BUREAU;
        try {
            // The destination is otherwise whole here, so client 0 alone must cause
            // InvalidClientIdException.
            delivery.deliverPackagesRequest(0, user, destination, "0", 1);
            fail("client 0");
        } catch (InvalidClientIdException expected) {
        }
        // Only the id is emptied and client 991 is the one other tests use, so the failure must
        // come from the destination.
        destination.id = "";
        try {
            delivery.deliverPackagesRequest(991, user, destination, "0", 1);
            fail("empty id");
        } catch (InvalidDestinationException expected) {
        }
    }

    @Test
    public void theJndiNameOfTheSettingIsLookedUp() throws Exception {
        User user = new User();
        user.name = "tester";
        DestinationId destination = new DestinationId();
        destination.scope = "EXAMPLE";
        destination.id = BUREAU;
        // Set before the proxy is constructed so it is in place for the lookup; the finally block
        // clears it so that later tests use the default name again.
        System.setProperty("DEFAULT_DELIVERY_JNDI_NAME", "sds/NoSuchDelivery");
        try {
            // The proxy is created directly here, not through the factory used by the other test.
            new DestinationDeliveryBeanProxy().deliverPackagesRequest(991, user, destination, "0", 1);
            fail("no bean is bound under the name of the setting");
        } catch (DelegateException expected) {
        } finally {
            System.clearProperty("DEFAULT_DELIVERY_JNDI_NAME");
        }
    }
}

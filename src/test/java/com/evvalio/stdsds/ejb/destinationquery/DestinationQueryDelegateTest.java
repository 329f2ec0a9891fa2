/*
 * Queries destinations through the delegate against the seeded data: the available destinations,
 * the details of the example batch bureau and the staged packages of an unknown card. It then
 * checks the errors for an empty scope and for an unknown destination. The two static helpers
 * build a user without roles and a destination id for each call.
 */
package com.evvalio.stdsds.ejb.destinationquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.evvalio.stdsds.ServerTestSupport;
import com.evvalio.stdsds.ejb.common.DestinationDetails;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.Role;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;

/** The destination queries through the client delegate and the deployed bean. */
public class DestinationQueryDelegateTest extends ServerTestSupport {

    static User user() {
        User user = new User();
        user.name = "tester";
        // Roles is an empty array rather than null.
        user.roles = new Role[0];
        return user;
    }

    static DestinationId destination(String scope, String id) {
        DestinationId destination = new DestinationId();
        destination.scope = scope;
        destination.id = id;
        return destination;
    }

    @Test
    public void queriesTheSeededDestinations() throws Exception {
        DestinationQueryDelegate query = new DestinationQueryBeanProxyFactory().createQueryProxy();
        DestinationId[] all = query.queryAvailableDestinations(user());
        // The bureau's id carries its site after a bar, with the scope held apart; the online
        // destination is matched by id alone.
        assertTrue(Arrays.stream(all).anyMatch(d -> d.id.equals("ExampleBureau|ExampleSite") && d.scope.equals("EXAMPLE")));
        assertTrue(Arrays.stream(all).anyMatch(d -> d.id.equals("online")));

        DestinationDetails details = query.queryDestination(user(), destination("EXAMPLE", "ExampleBureau|ExampleSite"));
        assertEquals("ExampleBureau|ExampleSite", details.destination);
        // The example bureau is of type BatchBureau.
        assertEquals("BatchBureau", details.destType);

        // An unknown card gives an empty array, not an exception.
        assertEquals(0, query.queryStagedPackages(user(), destination("EXAMPLE", "online"), "NoSuchCard").length);
    }

    @Test
    public void anEmptyScopeOrAnUnknownDestinationIsInvalid() throws Exception {
        DestinationQueryDelegate query = new DestinationQueryBeanProxyFactory().createQueryProxy();
        try {
            // The card id is null here; the empty scope alone must cause
            // InvalidDestinationException.
            query.queryStagedPackages(user(), destination("", "ExampleBureau|ExampleSite"), null);
            fail();
        } catch (InvalidDestinationException expected) {
        }
        try {
            query.queryDestination(user(), destination("EXAMPLE", "NoSuchBureau"));
            // An unknown destination surfaces as the more general DelegateException, whose message
            // names scope and id joined by a bar.
            fail();
        } catch (DelegateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No destination EXAMPLE|NoSuchBureau"));
        }
    }
}

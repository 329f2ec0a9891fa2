// Stand-in for the maker's SDS core card destinations (not available): makes the visitor of an online
// delivery for a card, its platform and the terminal it is connected through.
package com.evvalio.sds.carddestination;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;

public class DeliveryVisitorFactory {
    private static final DeliveryVisitorFactory INSTANCE = new DeliveryVisitorFactory();

    public static DeliveryVisitorFactory getInstance() {
        return INSTANCE;
    }

    /** The visitor that delivers to the card over the connection; a terminal without a name is refused. */
    public DeliveryVisitor createVisitor(String cardId, int platform, ClientInformation client, CardConnection connection)
            throws InvalidTerminalException {
        if (client == null || client.getTerminalName() == null || client.getTerminalName().trim().isEmpty())
            throw new InvalidTerminalException("Terminal " + client + " has no name");
        return new CardDeliveryVisitor(cardId, platform, client, connection);
    }
}

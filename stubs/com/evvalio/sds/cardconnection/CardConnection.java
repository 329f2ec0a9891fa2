// Stand-in for the maker's SDS card connection (not available): the link to a card that card scripts
// are sent over and whose responses go to the registered handler.
package com.evvalio.sds.cardconnection;

import com.evvalio.sds.ejb.online.DeliveryMessage;

public interface CardConnection {
    /** The handler that is given each response of the card. */
    void registerResponseHandler(MessageHandler handler);

    /** Sends a card script to the card. */
    void sendMessage(DeliveryMessage message);
}

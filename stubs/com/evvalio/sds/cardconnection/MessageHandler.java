// Stand-in for the maker's SDS card connection (not available): takes the card's responses.
package com.evvalio.sds.cardconnection;

import com.evvalio.sds.cardconnection.exception.InvalidResponseException;
import com.evvalio.sds.ejb.online.CardScriptResult;

public interface MessageHandler {
    /** Takes the card's result of the last card script (null before the first one). */
    void handleResponseMessage(CardScriptResult result) throws InvalidResponseException;
}

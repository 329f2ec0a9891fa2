// Stand-in for the maker's SDS core bureau destinations (not available): tells a bureau of delivered batch files and of errors in its returns.
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;

public interface BureauNotifier {
    void notifyDelivery(BureauDataObject data) throws NoExternalBureauException, BureauNotificationFailedException;

    void notifyError(BureauError error) throws NoExternalBureauException, BureauNotificationFailedException;

    /** Routes the notifications to the bureau with that scope and id. */
    void setBureauID(String scope, String bureauID);
}

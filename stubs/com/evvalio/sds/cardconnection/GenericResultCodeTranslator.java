// Stand-in for the maker's SDS card connection (not available): the result codes that end an online
// delivery, as the terminal is told them.
package com.evvalio.sds.cardconnection;

import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.destination.DestinationResult;

public class GenericResultCodeTranslator {
    /** Every package was delivered. */
    public static final int DELIVERY_SUCCESSFUL = 0;
    /** The delivery or a package of it failed. */
    public static final int DELIVERY_FAILED = 32;
    /** The card terminal failed. */
    public static final int TERMINAL_FAILED = 33;

    /** The result code of a failure the terminal reported (0 for none). */
    public int getTerminalResult(int failCode) {
        return failCode == 0 ? DELIVERY_SUCCESSFUL : TERMINAL_FAILED;
    }

    /** The result code of a finished delivery. */
    public int getResult(DestinationResult result) {
        DeliveryPackageResult packages = result == null ? null : result.getDeliveryPackageResult();
        return packages != null && packages.isSuccessful() ? DELIVERY_SUCCESSFUL : DELIVERY_FAILED;
    }

    public String resultCodeToString(int code) {
        switch (code) {
        case DELIVERY_SUCCESSFUL:
            return "Delivery successful";
        case DELIVERY_FAILED:
            return "Delivery failed";
        case TERMINAL_FAILED:
            return "Card terminal failed";
        default:
            return "Result code " + code;
        }
    }
}

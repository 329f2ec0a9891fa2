// Stand-in for the maker's SDS core delivery packages (not available): the states of a delivery package.
package com.evvalio.sds.deliverypackage;

public class DeliveryPackageState {
    public static final int STAGED = 0;
    public static final int DELIVERING = 1;
    public static final int DELIVERED = 2;
    public static final int COMPLETE = 3;
    public static final int FAILED = 4;
    public static final int CANCELLED = 5;
    public static final int PARTIALLY_DELIVERED = 7;

    private static final String[] DESCRIPTIONS = { "Staged", "Delivering", "Delivered", "Complete", "Failed",
            "Cancelled", "Expired", "Partially delivered" };

    public static String getDescription(int state) {
        return state >= 0 && state < DESCRIPTIONS.length ? DESCRIPTIONS[state] : "Unknown state " + state;
    }
}

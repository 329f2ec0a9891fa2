// Stand-in for the maker's SDS core card operations (not available): the card platform numbers.
package com.evvalio.sds.cardoperation;

public class PlatformType {
    private static final String[] DESCRIPTIONS = { "Unknown", "Multos", "JavaCard GP", "JavaCard GP 2.1",
            "TLV", "Unsupported", "Mifare", "JavaCard GP 2.2", "JavaCard GP 2.3", "JavaCard", "JavaCard KEK" };

    public static String getDescription(int platform) {
        return platform >= 0 && platform < DESCRIPTIONS.length ? DESCRIPTIONS[platform] : "Platform " + platform;
    }
}

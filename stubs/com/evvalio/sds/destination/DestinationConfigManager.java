// Stand-in for the maker's SDS core destinations (not available): the destination configuration table, read from the settings:
// "destination.default.KEY", "destination.type.TYPE.KEY" and "destination.SCOPE|ID.KEY".
package com.evvalio.sds.destination;

public class DestinationConfigManager {
    /** The key of the JNDI name of a bureau's BureauManager bean. */
    public static final String JNDI_MAPPING = "BureauManagerJndiName";

    private static final DestinationConfigManager instance = new DestinationConfigManager();

    public static DestinationConfigManager getInstance() {
        return instance;
    }

    public String getDefaultProperty(String key) {
        return System.getProperty(getDefaultError(key));
    }

    /** The name of the default setting of a key, for messages. */
    public String getDefaultError(String key) {
        return "destination.default." + key;
    }

    public String getPropertyByType(String type, String key) {
        return System.getProperty("destination.type." + type + "." + key);
    }

    /** The setting of one destination, else of its type (setting destination.SCOPE|ID.type), else the default. */
    public String getProperty(String scope, String id, String key) {
        String value = System.getProperty("destination." + scope + "|" + id + "." + key);
        String type = System.getProperty("destination." + scope + "|" + id + ".type");
        if (value == null && type != null)
            value = getPropertyByType(type, key);
        return value != null ? value : getDefaultProperty(key);
    }
}

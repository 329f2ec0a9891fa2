// Stand-in for the maker's messaging layer (not available): reads a setting from the system properties.
package com.evvalio.standardinfrastructure.ejb.messagebeans;

public class PropertyHelper {

    /** The system property of that name, or null. */
    public static Object getProperty(String name) {
        return System.getProperty(name);
    }
}

// Stand-in for the maker's EJB utilities (not available): reads a bean setting, i.e. the env entry of
// the bean the thread runs for, falling back to the system property of the same name.
package com.evvalio.standardinfrastructure.ejb.utils;

import javax.ejb.CreateException;

import appserver.BeanEnvironment;

public class BeanProperty {

    /** The setting as a String, or null when it is not set. */
    public static String getString(String name) {
        Object value = BeanEnvironment.current().get(name);
        if (value == null)
            return System.getProperty(name);
        return value.toString();
    }

    /** The setting as a boolean ("true" in any case is true); CreateException when it is not set. */
    public static boolean getBoolean(String name) throws CreateException {
        String value = getString(name);
        if (value == null)
            throw new CreateException("Bean property " + name + " is not set");
        return Boolean.parseBoolean(value.trim());
    }

    /** The setting as a boolean, or the default when it is not set. */
    public static boolean getBoolean(String name, Boolean defaultValue) {
        String value = getString(name);
        if (value == null)
            return defaultValue.booleanValue();
        return Boolean.parseBoolean(value.trim());
    }
}

// Stand-in for the maker's EJB utilities (not available): a failed home lookup.
package com.evvalio.standardinfrastructure.ejb.utils;

public class HomeFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public HomeFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}

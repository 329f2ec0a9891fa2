// Stand-in for the maker's EJB utilities (not available): looks up EJB homes in the default naming context.
package com.evvalio.standardinfrastructure.ejb.utils;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class EJBHomeFactory {

    private static final EJBHomeFactory factory = new EJBHomeFactory();

    public static EJBHomeFactory getFactory() {
        return factory;
    }

    /** The home bound under jndiName, narrowed to homeClass. */
    public EJBHome lookUpHome(Class<?> homeClass, String jndiName) throws HomeFactoryException {
        try {
            Object ref = new InitialContext().lookup(jndiName);
            return (EJBHome) PortableRemoteObject.narrow(ref, homeClass);
        } catch (Exception e) {
            throw new HomeFactoryException("Could not look up " + homeClass.getName() + " as " + jndiName + ": " + e, e);
        }
    }
}

package com.evvalio.stdsds.ejb.destinationquery;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DestinationDetails;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.StagedPackage;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.InvalidCardIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Client-side delegate for the DestinationQuery EJB. Every query creates a fresh remote from a
 * cached home, and every failure is rethrown as a DelegateException.
 */
public class DestinationQueryBeanProxy implements DestinationQueryDelegate {

	private static final String JNDI_NAME = "sds/DestinationQuerySERVICE.NAME";
	/**
	 * Eagerly created shared instance. The constructor stays public, so other instances with their
	 * own home caches can still be made.
	 */
	private static DestinationQueryBeanProxy instance = new DestinationQueryBeanProxy();
    /**
     * Keyed by query id; the only key the shown code uses is JNDI_NAME. The map is concurrent, as
     * callers of the shared instance may use it at the same time.
     */
    private Map<String, DestinationQueryHome> homeCache;
    
    public DestinationQueryBeanProxy(){
		Message.trace("DestinationQueryBeanProxy: Begin Constructor");
        homeCache = new ConcurrentHashMap<String, DestinationQueryHome>();
		Message.trace("DestinationQueryBeanProxy: End Constructor");
    }

    public static DestinationQueryBeanProxy getInstance() {
    	return instance;
    }
    
	public DestinationId[] queryAvailableDestinations(User user) throws DelegateException,AccessViolationException {
	try {
		// A null result means the home lookup failed. getRemote only logs that case, so each
		// caller has to turn it into a DelegateException here.
		DestinationQuery destQuery = getRemote (JNDI_NAME);
		if(destQuery == null) {
			Message.error("DestinationQueryBeanProxy.queryAvailableDestinations(): Unable to get find destinationQuryBean");
			throw new DelegateException("Unable to find the DestinationQueryBean");
		}
		Message.trace("Retreiving all the destinations");
		return destQuery.queryAvailableDestinations(user);
	} catch (CreateException ce ) {
		throw new DelegateException ("Unable to create DestinationQueryBean" + ce);
	}
	 catch (RemoteException re) {
		// Remote Exception, clear the cache and throw an exception
		homeCache.clear ();
		throw new DelegateException ("Remote Exception thrown by DestinationQueryBean" + re);
	 }
	 catch (SdsException se) {
		 throw new DelegateException ("SDS Exception thrown by DestinationQueryBean" + se);
	 }
	}
		 
	/**
	 * Follows the same lookup, null check and exception mapping as queryAvailableDestinations.
	 * InvalidDestinationException passes through unwrapped.
	 */
	public DestinationDetails queryDestination (User user,DestinationId destination) throws DelegateException,AccessViolationException,InvalidDestinationException {
		try {
			DestinationQuery destQuery = getRemote (JNDI_NAME);
			if(destQuery == null) {
				Message.error("DestinationQueryBeanProxy.queryAvailableDestinations(): Unable to get find DestinationQuryBean");
				throw new DelegateException("Unable to find the DestinationQueryBean");
			}
			Message.trace("Retreiving the destination");
			return destQuery.queryDestination(user,destination);
		} catch (CreateException ce) {
			throw new DelegateException ("Unable to create DestinationQueryBean" + ce);
		}
		catch (RemoteException re) {
			// Remote Exception, clear the cache and throw an exception
			homeCache.clear ();
			throw new DelegateException ("Remote Exception thrown by DestinationQueryBean" + re);
		}
		catch (SdsException se) {
			throw new DelegateException ("SDS Exception thrown by DestinationQueryBean" + se);
		}
	  
	}
		 	
	/**
	 * Same pattern again. InvalidCardIdException and InvalidDestinationException pass through to
	 * the caller unwrapped.
	 */
	public StagedPackage[] queryStagedPackages(User user,DestinationId destination,String card) throws DelegateException,AccessViolationException,InvalidDestinationException,InvalidCardIdException {
	try {
		DestinationQuery destQuery = getRemote (JNDI_NAME);
		if(destQuery == null) {
			Message.error("DestinationQueryBeanProxy.queryAvailableDestinations(): Unable to get find DestinationQuryBean");
			throw new DelegateException("Unable to find the DestinationQueryBean");
		}
		Message.trace("Retreiving the destination");
		return destQuery.queryStagedPackages(user,destination,card);
		} catch (CreateException ce) {
			throw new DelegateException ("Unable to create DestinationQueryBean" + ce);
		}
		catch (RemoteException re) {
			// Remote Exception, clear the cache and throw an exception
			homeCache.clear ();
			throw new DelegateException ("Remote Exception thrown by DestinationQueryBean" + re);
		}
		catch (SdsException se) {
			throw new DelegateException ("SDS Exception thrown by DestinationQueryBean" + se);
		}
	 }
		
		 /**
	     * get the remote ref to the DestinationQuery EJB
	     * @param queryId key under which the home interface is cached
	     * @return remote interface to the DestinationQuery EJB, or null if the home is unavailable
	     */
	    private DestinationQuery getRemote(String queryId) throws RemoteException, CreateException
	    {
	        DestinationQuery destQuery = null;
            DestinationQueryHome destQueryHome = getHome( queryId );

            if (destQueryHome != null) {
                try {
                    // A create failure of any kind, including Errors, is treated as a stale cached
                    // home, and the lookup is retried exactly once.
                    destQuery = destQueryHome.create ();
                } catch (Throwable thr) {
                    // Error with home interface. Refresh hash table and try again.
                    Message.trace ("Exception using cached Destination Query home, refreshing...");
                    homeCache.remove (queryId);
                    // If this second lookup also fails, null is returned.
                    destQueryHome = getHome( queryId );
                    if (destQueryHome != null) {
                        destQuery = destQueryHome.create ();
                    }
                }
            }
            else {
                Message.error("DestinationQueryBeanProxy.getRemote(): Could not retrieve DestinationQuery bean's Home interface");
            }
            return destQuery;
        }
 
	    private Context getInitialContext() throws NamingException {
	        try{
	        	
	        	Properties p = new Properties ();

	        	// Get the Provider URL from System properties
	        	String initialContextFactory = "com.ibm.websphere.naming.WsnInitialContextFactory";
	        	// The JVM property ibmProviderURL overrides the local default naming port 2809.
	        	String providerURL = System.getProperty ("ibmProviderURL", "iiop://localhost:2809");
	        	
	        	Message.trace ("Getting Websphere Initial context factory at URL " + providerURL);

	        	// Configure Initial Context Factory and Provider URL
	        	p.put (Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
	        	p.put (Context.PROVIDER_URL, providerURL);
	        	Message.trace ("Context Factory --> " + p.get (Context.INITIAL_CONTEXT_FACTORY));
	        	Message.trace ("Provider URL    --> " + p.get (Context.PROVIDER_URL));
	        	Message.trace("Create Initial Context2.");
	        	Context initialContext = new InitialContext (p);
	        	
	        	Message.trace ("Got Initial Context. Returning it");
	        	return initialContext;
	        	}
	        	catch ( Exception e ){
	        	Message.trace ("Exception: " + e.toString ());
	        	NamingException ne = new NamingException ("Could not create the initial context: " + e);
	        	ne.setRootCause (e);
	        	throw ne;
	        	}
	    }
	    
		/**
		 * We cache all network lookups of home interface locations
		 * This method controls that process.
		 *
		 * @param queryID the identification key for this query
		 * @return DestinationQueryHome object to perfom method calls on
		 */
	    private DestinationQueryHome getHome (String queryID)
	    {
            // A home is only cached after a successful lookup, so a failed lookup is retried on
            // the next call.
            DestinationQueryHome home = homeCache.get (queryID);
	    	
	    	if (home == null)
	    	{
	    		// The JNDI name comes from a system property rather than from queryID; queryID
	    		// serves only as the cache key.
	    		String jndiName = getJndiName ();
	    	    
	    	    Message.trace ("DestinationQueryBeanProxy: Mapping QueryId '"+queryID+"' to the JNDI name '"+jndiName+"'.");
	    	    
	    	    try {
	    	        Context ctx = getInitialContext ();
                    Message.trace ("Initial context found from within destination query bean proxy");
                    Object ref;
                    try {
                        ref = ctx.lookup (jndiName);
                    } finally {
                        ctx.close ();
                    }
                    home = (DestinationQueryHome) PortableRemoteObject.narrow (ref, DestinationQueryHome.class);
                    homeCache.put (queryID, home);
	    		} catch (NamingException e) {
	    		    Message.trace ("DestinationQueryBeanProxy.getHome(): " +
	    		                                "Cannot find a Destination Query Bean with the JNDI NAME '" + jndiName + "'.  " +
	    		                                "DestinationQueryBean is not deployed correctly or name service isn't running");
                    e.printStackTrace ();
	    		} catch ( Exception e ){
                    Message.trace ("DestinationQueryBeanProxy.getHome(): " + "Exception in getInitialContext " + e.toString ());
	    		}
	    	}
	        return home;
	    }
        /**
         * Retrieve the JNDI name for the DestinationQueryBean.
         * If the property 'DEFAULT_QUERY_JNDI_NAME' isn't set, default to JNDI_NAME.
         * @return the JNDI name to look up
         */
	    private String getJndiName () {
	        String jndiName = System.getProperty("DEFAULT_QUERY_JNDI_NAME");
         // An empty property value is treated the same as an unset one.
         if (jndiName == null || jndiName.equals (""))
         {
             jndiName = JNDI_NAME;
         }
         return jndiName;
	    }
}

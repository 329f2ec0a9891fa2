/*
 * Obtains DestinationDelivery remote beans through a JNDI lookup and forwards package delivery
 * requests to them, rethrowing remote, create and SDS failures as DelegateException.
 * deliverPackagesRequest calls getRemote, which takes a home interface from homeCache or, on a
 * miss, has getHome resolve a name through getJndiName, look it up under a WebSphere initial
 * context and usually cache it. A failed create drops the cached home and retries the lookup once,
 * and a RemoteException from the bean clears the whole cache, so the next call starts from a fresh
 * lookup. The OperatorGui system property makes getHome rebuild the default name and skip caching
 * for one lookup.
 */
package com.evvalio.stdsds.ejb.destinationdelivery;

import com.evvalio.sds.bureaudestination.DeliveryRequester;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.DeliveryException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;
import com.evvalio.stdsds.ejb.exception.SdsException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/*****************************************************************************
 * This class is used to acquire the DeliveryRequester and DestinationDeliveryDelegate
 * (Home interface)	for the DestinationDeliveryBean.  
 * 
 * @see DeliveryRequester
 * @see DestinationDeliveryDelegate
 */
public class DestinationDeliveryBeanProxy implements DeliveryRequester, DestinationDeliveryDelegate
{
    private static final Logger log = Logger.getLogger(DestinationDeliveryBeanProxy.class);
    
    private static final String DEFAULT_JNDI_NAME = "sds/DestinationDelivery";

    /**
     * Eager singleton built when the class loads; the constructor stays public, so other instances
     * with their own cache can still be created.
     */
    private static DestinationDeliveryBeanProxy instance = new DestinationDeliveryBeanProxy();
    
    /**
     * Home interfaces keyed by the string passed to getHome; as a ConcurrentHashMap it can be
     * shared by concurrent callers but rejects null keys and values.
     */
    private final Map<String, DestinationDeliveryHome> homeCache = new ConcurrentHashMap<String, DestinationDeliveryHome>();
    
    /**
     * Set by setDefaultJndiName in the constructor and again by getHome when OperatorGui is true;
     * getJndiName falls back to it.
     */
    private String defaultJndiName;
    
    /*************************************************************************
     * Constructor
     */
    public DestinationDeliveryBeanProxy()
    {
        setDefaultJndiName();
    }

    /***************************************************************************
     * Returns the singleton instance of this class
     * 
     * @return DestinationDeliveryBeanProxy the singleton instance
     */
    public static DestinationDeliveryBeanProxy getInstance()
    {
	    return instance;
	}
    
    /***************************************************************************
     * Retrieves the remote interface of the DestinationDeliveryBean then 
     * invokes the delivery of a package for a specific destination.
     *  
     * @param client Id of current client
     * @param user User requesting the delivery request
     * @param destination destination of the delivery package
     * @param bureauID the bureau
     * @param priority priority level at which to process the request
     * 
     * @see com.evvalio.sds.bureaudestination.DeliveryRequester#deliverPackagesRequest(int, com.evvalio.stdsds.ejb.common.User, com.evvalio.stdsds.ejb.common.DestinationId, java.lang.String, int)
     */
    public boolean deliverPackagesRequest(int client, User user, DestinationId destination, String bureauID, int priority) throws InvalidDestinationException, InvalidClientIdException, DeliveryException, AccessViolationException, DelegateException
    {
        log.trace("deliverPackagesRequest(int client, User user, DestinationId destination, String group) - enter");
        
        boolean pkgStatus = false;
        try
        {
            // The JNDI name constant, not bureauID, is passed as the cache key, so every request
            // shares one cached home whatever its bureau.
            DestinationDelivery destDel = getRemote(DEFAULT_JNDI_NAME);
            
            // getRemote returns null rather than throwing when no home could be looked up, so this
            // check turns that case into a DelegateException.
            if (destDel == null)
            {
                log.error( "Unable to find DestinationDeliveryBean" );
                throw new DelegateException( "Unable to create DestinationDeliveryBean" );
            }
            
            log.trace("Delivering packages to destination...");
            pkgStatus = destDel.deliverPackagesRequest( client,user,destination,bureauID,priority );
            log.debug("package status returned by DestinationDelivery bean: " + pkgStatus);
        }
        catch (RemoteException re) 
        {
            log.warn("Clearing cache...", re);
            // A remote failure may mean the cached home is stale, so every entry is dropped and
            // the next request repeats the lookup.
            homeCache.clear();
            throw new DelegateException("Remote exception thrown by DestinationDeliveryBean" + re);
        }
        catch (CreateException ce)
        {
            log.warn("Unable to create DestinationDeliveryBean", ce);
            throw new DelegateException("Unable to create DestinationDeliveryBean" + ce);
        }
        catch (SdsException se)
        {
            log.warn("SDS Exception thrown by DestinationQueryBean", se);
            // Only the message of the SDS exception is kept, unlike the two handlers above, which
            // append the whole exception text.
            throw new DelegateException("SDS Exception thrown by DestinationQueryBean" + se.getMessage());
        }
        
        log.trace("deliverPackagesRequest(int client, User user, DestinationId destination, String group) - exit");
        
        return pkgStatus;
    }
    
    
    public void deliverPackages(String scope, String bureauID, short clientID, int priority) throws DeliverPackagesException
    {
        // NOT IMPLEMENTED
    }
    
    
    /***************************************************************************
     * Returns a remote interface to the Destination Delivery Bean with the 
     * configured JNDI name.
     *
     * @param bureauID bureau used as the home cache key
     * 
     * @return DestinationDelivery remote object
     */
    private DestinationDelivery getRemote( String bureauID ) throws RemoteException, CreateException
    {
        if (log.isTraceEnabled())
        {
            log.trace("enter: getRemote(String bureauID) , bureauID=" + bureauID);
        }
        
        DestinationDelivery destDel = null;
        
        log.trace( "Getting home interface..." );    
        
        // May come from the cache or a fresh lookup, and is null if the lookup failed.
        DestinationDeliveryHome destDelHome = getHome( bureauID );
        if (destDelHome != null)
        {
            try
            {
                log.trace("Creating EJB instance...");    
            	// Any Throwable here, not just a create failure, is taken as a sign that the
            	// cached home no longer works.
            	destDel = destDelHome.create();
            }
            catch (Throwable thr)
            {
                log.warn("Exception using cached bureau manager home, refreshing...", thr);
                // Removing the entry first forces getHome to perform a new JNDI lookup instead of
                // returning the same home.
                homeCache.remove(bureauID);
                
                log.trace("Getting home interface (again)...");    
                destDelHome = getHome( bureauID );
                
                log.trace("Creating EJB instance (again)...");    
                if (destDelHome != null)
                {
                    // This second attempt is not guarded, so its RemoteException or
                    // CreateException goes to the caller; if the new lookup failed too, null is
                    // returned.
                    destDel = destDelHome.create();
                }
            }
        }
        else
        {
            log.error("DestinationDeliveryBeanProxy.getRemote(): Could not retrieve DestinationDelivery bean's Home interface");
        }
        
        log.debug("DestinationDelivery remote: " + destDel);
        
        
        log.trace("exit: getRemote(String bureauID)");
        
        return destDel;
    }
    
    private Context getInitialContext() throws CreateException
    {
        try
        {
            Properties p = new Properties();
			// The provider URL can be overridden with the ibmProviderURL system property and
			// otherwise points at a local naming port.
			String providerURL = System.getProperty("ibmProviderURL", "iiop://localhost:2809");
			
			log.debug("Getting Websphere Initial context factory at URL " + providerURL);
            
			p.put( "java.naming.provider.url", providerURL );		
            p.put( "java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory" );
            // The caller must close this context; getHome does so in a finally block after its
            // single lookup.
            return new InitialContext(p);
        }
        catch (Exception x)
        {
            log.warn("Could not get InitialContext", x);
            // Every setup failure, whatever its type, becomes a CreateException, which getHome
            // catches along with any lookup error.
            throw new CreateException("Could not get InitialContext: " + x);
        }
    }
    
    /***************************************************************************
     * Returns the Home interface of the DestinationDeliveryBean for the 
     * specified bureau.  
     * 
     * @param bureauID used as the home cache key
     * @return DestinationDeliveryHome home interface
     */
    private DestinationDeliveryHome getHome( String bureauID )
    {
        log.trace("enter: getHome(String bureauID)");
        
        log.trace("getting home from cache...");    

        // A cached home is returned as is, even in GUI mode; the default name reset below only
        // affects lookups on a miss.
        DestinationDeliveryHome home = homeCache.get(bureauID);
        
        String operatorGui = System.getProperty("OperatorGui"); 
		if (operatorGui != null && operatorGui.equalsIgnoreCase("true"))
		{
		    // Need Guis to always connect to the default delivery bean...
		    setDefaultJndiName();
		}
		
		// On a miss the name comes from getJndiName; any failure from here on is logged and leaves
		// home null for the caller.
		if (home == null)
        {
            log.debug("home not currently cached");

            // Determine JNDI name and do the lookup.
            String jndiName = getJndiName( bureauID );   
            
            log.debug("DestinationDeliveryBeanProxy: Mapping BureauID '" + bureauID + "' " +
                    "to the JNDI name '" + jndiName + "'." );
            try
            {
                log.trace("Getting initial context...");    
                
                Context ctx = getInitialContext();
                
                if (log.isDebugEnabled())
                {
                	log.debug("Initial context retrieved: " + ctx);
                }
                
                log.trace("Looking up JNDI name: '" + jndiName + "'");    
                
                Object ref;
                try
                {
                    ref = ctx.lookup( jndiName );
                }
                finally
                {
                    // Closing in finally releases the context even when the lookup throws.
                    ctx.close();
                }
                if (log.isDebugEnabled())
				{
					log.debug("Looked up '"+jndiName+"'");
				}
                
                // A remote home reached over IIOP needs narrowing rather than a plain cast; a
                // reference of another type fails here and ends in the catch below.
                home = (DestinationDeliveryHome) PortableRemoteObject.narrow( ref, DestinationDeliveryHome.class );
                
                log.debug("Located home from within DestinationDeliveryBeanProxy");
                
                // In GUI mode the home is not cached and the OperatorGui property is removed from
                // the JVM-wide system properties, so later lookups cache as usual.
                if (System.getProperty("OperatorGui") != null && System.getProperty("OperatorGui").equalsIgnoreCase("true") )
				{
					Properties props = System.getProperties();
					props.remove("OperatorGui");
				}
				else
                {
                    log.debug("caching home...");
                    homeCache.put(bureauID, home);
                }
            }
            catch( Exception e )
            {
                // The exception is only logged; home stays null, which getRemote and then
                // deliverPackagesRequest turn into an error.
                log.error("DestinationDeliveryBeanProxy.getHome(): Cannot find a Destination Delivery Bean with the JNDI NAME '" + jndiName + "'."+
                        "  DestinationDeliveryBean is not deployed correctly", e );
            }
        }
        
        if (log.isDebugEnabled())
        {
            log.debug("Returning home interface: " + home);
        }

        log.trace("exit: getHome(String bureauID)");
        
        return home;
    }

    private void setDefaultJndiName()
    {
        String serviceName = "SERVICE.NAME";
        
        // An empty service name falls back to the bare default and raises an alarm message;
        // otherwise the service name is appended directly, with no separator.
        if (serviceName == null || serviceName.equals(""))
        {
            defaultJndiName = DEFAULT_JNDI_NAME;
            Message.alarm("DestinationDeliveryBeanProxy: Default JNDI name for DestinationDeliveryBean " +
                    "will be used: '" + defaultJndiName + "'." );
        }
        else
        {
            // With the service name set above, the result is sds/DestinationDeliverySERVICE.NAME.
            defaultJndiName = DEFAULT_JNDI_NAME + serviceName;
        	log.debug("DestinationDeliveryBeanProxy: Setting default JNDI name for DestinationDeliveryBean " +
            		"to '" + defaultJndiName + "'." );
        }
    }
    
    /***************************************************************************
     * Determines the Delivery Bean JNDI to use for the specified bureau, taken
     * from the DEFAULT_DELIVERY_JNDI_NAME system property or else the default
     * JNDI name.
     * 
     * @param bureauID system to return jndi name for
     * @return JNDI name for specified bureau
     */
    private String getJndiName(String bureauID)
    {
        // A non-empty DEFAULT_DELIVERY_JNDI_NAME system property overrides defaultJndiName for
        // every bureau key, since bureauID plays no part in the choice.
        String jndiName = System.getProperty( "DEFAULT_DELIVERY_JNDI_NAME" );
        if((jndiName == null) || jndiName.equals(""))
        {
            jndiName = defaultJndiName;
        }
        return jndiName;
    }
}

/*
 * Routes bureau delivery notices, error notices, result handling and encryption-setting queries to
 * a remote BureauManager bean, found either by bureau type or by a bureau scope and id. Each
 * public call gets a manager through getRemoteByType or getRemoteByBureau, which ask getHomeByType
 * or getHomeByBureau for a home interface, then call create() on it. Those methods check a map
 * keyed by type or by bureau first; on a miss they derive a JNDI name from
 * DestinationConfigManager, falling back to a default name, and look it up with retries in
 * getHome. A RemoteException from the bean clears both home maps, so later calls look homes up
 * again. One shared instance, built when the class loads, holds the maps and the last file name
 * and bureau id passed in.
 */
package com.evvalio.stdsds.ejbimpl.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.destination.DestinationConfigManager;
import com.evvalio.standardinfrastructure.ejb.utils.EJBHomeFactory;
import com.evvalio.standardinfrastructure.ejb.utils.HomeFactoryException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.stdsds.ejb.bureaudelivery.BureauManager;
import com.evvalio.stdsds.ejb.bureaudelivery.BureauManagerHome;
import com.evvalio.stdsds.ejb.bureaudelivery.exception.BureauManagerException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BureauManagerBeanProxy
{
    private static final Logger log = Logger.getLogger(BureauManagerBeanProxy.class);

    /**
     * Number of lookup attempts getHome makes when the system property sds.lookup.maxretries is
     * not set.
     */
    public static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * JNDI name used when the configuration gives no default name or the default is empty.
     */
    private static final String DEFAULT_JNDI_NAME = "ejb/BureauManager";
    /**
     * Built during class initialisation, so the constructor's configuration read, and any alarm it
     * raises, happen the first time the class is used.
     */
    private static final BureauManagerBeanProxy instance = new BureauManagerBeanProxy();

    /**
     * Home interfaces keyed by the 'scope|id' string from getBureauID and read by getHomeByBureau;
     * an entry is removed when create() on it fails, and the whole map is cleared on any
     * RemoteException from the bean.
     */
    private final Map<String, BureauManagerHome> homeCacheByBureau;
    /**
     * Home interfaces keyed by bureau type, read by getHomeByType and emptied under the same
     * conditions as the bureau map.
     */
    private final Map<String, BureauManagerHome> homeCacheByType;
    /**
     * Fallback JNDI name for both type and bureau lookups, set once by the constructor and never
     * null or empty afterwards.
     */
    private String defaultJndiName = null;
    /**
     * Last file name passed to handleResults; because the instance is shared by all callers, it
     * holds only the latest value.
     */
    private String fileName = null;
    /**
     * Last bureau id passed to notifyError by scope and id, shared in the same way as fileName.
     */
    private String bureauId = null;

    /** Constructor
     *
     * This is private as the class is a singleton obtained through getInstance()
     */
    private BureauManagerBeanProxy()
    {
        log.trace("enter: BureauManagerBeanProxy()");

        homeCacheByBureau = new HashMap<String, BureauManagerHome>();
        homeCacheByType = new HashMap<String, BureauManagerHome>();

        defaultJndiName = DestinationConfigManager.getInstance().getDefaultProperty(DestinationConfigManager.JNDI_MAPPING);
        // A missing or empty default mapping counts as not configured: the built-in name is used
        // and an alarm is raised, so construction does not fail.
        if ((defaultJndiName == null) || defaultJndiName.equals(""))
        {
            defaultJndiName = DEFAULT_JNDI_NAME;

            // getDefaultError names the configuration entry in the alarm text, so operators can
            // see which setting to supply.
            String alarmMsg =  "BureauManagerBeanProxy: " + DestinationConfigManager.getInstance().getDefaultError(DestinationConfigManager.JNDI_MAPPING) +
                        " has not been set. Default JNDI name for BureauManager bean is '" + defaultJndiName + "'.";
            Message.alarm(alarmMsg);
            log.error(alarmMsg);
        }
        else
        {
            log.debug("BureauManagerBeanProxy: Setting default JNDI name for BureauManagerBean to '" + defaultJndiName + "'.");
        }

        log.trace("exit: BureauManagerBeanProxy()");
    }

    static public BureauManagerBeanProxy getInstance()
    {
        return instance;
    }

    public void notifyDelivery(String bureauType, BureauDataObject data) throws BureauManagerException
    {
        log.trace("BureauManagerBeanProxy.notifyDelivery() by bureauType: " +
                     bureauType);
        // Resolves the manager by type and hands off to the private overload, which turns a null
        // manager into an exception.
        notifyDelivery(getRemoteByType(bureauType), data);
    }

    public void notifyDelivery(String bureauScope, String bureauId, BureauDataObject data) throws BureauManagerException
    {
        log.trace("BureauManagerBeanProxy.notifyDelivery() by bureauId: scope=" +
                        bureauScope + ", id=" + bureauId);
        // A failed lookup by scope and id yields null here, which the private overload turns into
        // an exception.
        notifyDelivery(getRemoteByBureau(bureauScope, bureauId), data);
    }

    /**
     * Shared tail of both public object-delivery calls: it rejects a null manager and forwards
     * data to the bean unchanged.
     */
    private void notifyDelivery(BureauManager mgr, BureauDataObject data) throws BureauManagerException
    {
        log.trace("enter: notifyDelivery(BureauManager mgr, BureauDataObject data)");
        try
        {
	        if (mgr == null)
	        {
                log.error("BureauManagerBeanProxy.notifyDelivery(): " +
                                 "Unable to find BureauManagerBean");
	            throw new BureauManagerException(
	                "Unable to find BureauManagerBean");
	        }
	        else
	        {
	            mgr.notifyDelivery(data);
	        }
        }
        catch (RemoteException re)
        {
            // Clearing both maps drops every home, not only the one that failed, so the next call
            // on either lookup path goes back to JNDI.
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            // The RemoteException's text is concatenated into the message; the exception itself is
            // not chained as a cause.
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
        log.trace("exit: notifyDelivery(BureauManager mgr, BureauDataObject data)");
    }

    public void notifyDelivery(String bureauType, String data) throws BureauManagerException
    {
        log.trace("BureauManagerBeanProxy.notifyDelivery() by bureauType: " +
                     bureauType);
        notifyDelivery(getRemoteByType(bureauType), data);
    }

    public void notifyDelivery(String bureauScope, String bureauId, String data) throws BureauManagerException
    {
        // The guard avoids building the concatenated message when trace logging is off.
        if(log.isTraceEnabled())
        {
            log.trace("BureauManagerBeanProxy.notifyDelivery() by bureauId: scope=" +
                     bureauScope + ", id=" + bureauId);
        }
        notifyDelivery(getRemoteByBureau(bureauScope, bureauId), data);
    }

    /**
     * Same flow as the object overload, but the data goes to the bean's String form of
     * notifyDelivery.
     */
    private void notifyDelivery(BureauManager mgr, String data) throws BureauManagerException
    {
        log.trace("enter: notifyDelivery(BureauManager mgr, String data)");
        try
        {
	        if (mgr == null)
	        {
                log.error("BureauManagerBeanProxy.notifyDelivery(): " +
                                 "Unable to find BureauManagerBean");
	            throw new BureauManagerException(
	                "Unable to find BureauManagerBean");
	        }
	        else
	        {
	            mgr.notifyDelivery(data);
	        }
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
        log.trace("exit: notifyDelivery(BureauManager mgr, String data)");
    }


    public void notifyError(String bureauScope, String bureauId, BureauError error) throws BureauManagerException
    {
        if(log.isTraceEnabled())
        {
            log.trace("BureauManagerBeanProxy.notifyError() by bureauId: scope=" +
                     bureauScope + ", bureauId=" + bureauId);
        }
        // Records the id on the shared instance before the lookup, so getBureauId reflects this
        // call even if the lookup or the notify then fails.
        setBureauId(bureauId);
        notifyError(getRemoteByBureau(bureauScope, bureauId), error);
    }

    public void notifyError(String bureauType, BureauError error) throws BureauManagerException
    {
        log.trace("BureauManagerBeanProxy.notifyError() by bureauType: " +
                     bureauType);
        notifyError(getRemoteByType(bureauType), error);
    }

    private void notifyError(BureauManager mgr, BureauError error) throws BureauManagerException
    {
        log.trace("enter: notifyError(BureauManager mgr, BureauError error)");
        try
        {
	        // Unlike the delivery and result paths, a missing manager is only logged here, and the
	        // call returns normally without notifying anyone.
	        if (mgr == null)
	        {
                log.error("BureauManagerBeanProxy.notifyError(): " +
                                 "Unable to find BureauManagerBean");
	        }
	        else
	        {
	            mgr.notifyError(error);
	        }
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
        log.trace("exit: notifyError(BureauManager mgr, BureauError error)");
    }


    /**
     * Records the file name, resolves the manager by type and asks it to handle results for that
     * file at the given priority; a null manager or a RemoteException becomes a
     * BureauManagerException.
     */
    public void handleResults(String bureauType, String filename, int priority)
        throws BureauManagerException, WorkflowException
    {
        if(log.isTraceEnabled())
        {
            log.trace("enter: handleResults(String bureauType, " +
                    "String filename) ... bureauType=" + bureauType + ", filename=" +
                    filename);
        }
        try
        {
            // Set before the lookup, so getFileName returns this name even when the call then
            // fails.
            setFileName(filename);
            BureauManager mgr = getRemoteByType(bureauType);
	        if (mgr == null)
	        {
                log.error("BureauManagerBeanProxy.handleResults(): " +
                                 "Unable to find BureauManagerBean");
	            throw new BureauManagerException(
	                "Unable to find BureauManagerBean");
	        }
	        else
	        {
	            mgr.handleResults(filename, priority);
	        }
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
        log.trace("exit: handleResults(String bureauType, String filename)");
    }


    /**
     * Same as the three-argument form, but also passes a message string through to the bean.
     */
    public void handleResults(String bureauType, String filename, String message, int priority)
        throws BureauManagerException, WorkflowException
    {
        log.trace("enter: handleResults(String bureauType, " +
                     "String filename, String message)");
        try
        {
            setFileName(filename);
            BureauManager mgr = getRemoteByType(bureauType);
	        if (mgr == null)
	        {
                log.error("BureauManagerBeanProxy.handleResults(): " +
                                 "Unable to find BureauManagerBean");
	            throw new BureauManagerException(
	                "Unable to find BureauManagerBean");
	        }
	        else
	        {
	            mgr.handleResults(filename, message, priority);
	        }
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
        log.trace("exit: handleResults(String bureauType, " +
                     "String filename, String message)");
    }

    /**
     * Returns a newly created manager bean for the bureau, or null when no home is found or
     * create() fails twice. After a first create() failure it drops this bureau's map entry, looks
     * the home up again and retries once. Any Throwable from the retry, including a
     * NullPointerException when the fresh lookup finds no home, is logged and leaves the result
     * null.
     */
    private BureauManager getRemoteByBureau(String bureauScope, String bureauId)
    {
        log.trace("enter: getRemoteByBureau(String bureauScope, " +
                "String bureauId)");

        BureauManager mgr = null;

        BureauManagerHome bureauManagerHome = this.getHomeByBureau(bureauScope, bureauId);
        if (bureauManagerHome != null)
        {
            try
            {
                mgr = bureauManagerHome.create();
            }
            catch (Throwable thr)
            {
                try
                {
                    log.trace("Exception using cached bureau manager home, refreshing...");
                    // The key has to come from getBureauID so it matches the form getHomeByBureau
                    // uses.
                    this.homeCacheByBureau.remove(this.getBureauID(bureauScope, bureauId));
                    bureauManagerHome = this.getHomeByBureau(bureauScope, bureauId);
                    mgr = bureauManagerHome.create();
                }
                catch (Throwable t)
                {
                    log.error("BureauManagerBeanProxy.getRemoteByBureau(): " +
                                     "Could not create BureauManager bean from the Home interface: " +
                                     t.getMessage(), t);
                }
            }
        }
        else
        {
            log.error("BureauManagerBeanProxy.getRemoteByBureau(): " +
                            "Could not retrieve BureauManager bean's Home interface");
        }

        log.trace("exit: getRemoteByBureau(String bureauScope, " +
                     "String bureauId)");

        return (mgr);
    }

    /**
     * Type-keyed counterpart of getRemoteByBureau, with the same single refresh-and-retry and the
     * same null result on failure.
     */
    private BureauManager getRemoteByType(String bureauType)
    {
        log.trace("enter: getRemoteByType(String bureauType) ... bureauType=" + bureauType);

        BureauManager mgr = null;

        BureauManagerHome bureauManagerHome = this.getHomeByType(bureauType);
        if (bureauManagerHome != null)
        {
            try
            {
                mgr = bureauManagerHome.create();
            }
            catch (Throwable thr)
            {
                try
                {
                    log.trace("Exception using cached bureau manager home, refreshing...");
                    this.homeCacheByType.remove(bureauType);
                    bureauManagerHome = this.getHomeByType(bureauType);
                    mgr = bureauManagerHome.create();
                }
                catch (Throwable t)
                {
                    log.error("BureauManagerBeanProxy.getRemoteByBureau(): " +
                                    "Could not create BureauManager bean from the Home interface: " +
                                    t.getMessage(), t);
                }
            }
        }
        else
        {
            log.error("BureauManagerBeanProxy.getRemoteByType(): " +
                            "Could not retrieve BureauManager bean's Home interface: bureauType=" + bureauType);
        }

        log.trace("exit: getRemoteByType(String bureauType)");

        return (mgr);
    }

    /**
     * Returns the map entry for the type when there is one; otherwise it resolves the type's JNDI
     * name and looks it up, giving null if every lookup attempt fails.
     */
    private BureauManagerHome getHomeByType(String bureauType)
    {
        log.trace("enter: getHomeByType(String bureauType) ... bureauType=" + bureauType);
        // Try the cache first.

        BureauManagerHome home = this.homeCacheByType.get(bureauType);
        if (home == null)
        {
            log.trace("Didn't find bureauType in cache.");

            //-----------------------------------------------------
            // Get JNDI name from the destination/bureau config table.
            //-----------------------------------------------------
            String jndiName = this.getJndiNameByType(bureauType);
            log.trace("Getting Home using JNDI name " + jndiName);
            home = this.getHome(jndiName);
        }

        log.trace("exit: getHomeByType(String bureauType)");
        return home;
    }

    /**
     * Bureau-keyed counterpart of getHomeByType, using the 'scope|id' key and the per-bureau JNDI
     * mapping.
     */
    private BureauManagerHome getHomeByBureau(String bureauScope, String bureauId)
    {
        log.trace("enter: getHomeByBureau(String bureauScope, String bureauId)");
        BureauManagerHome home = null;
        // Try the cache first.
        String cacheKey = this.getBureauID(bureauScope, bureauId);
        log.trace("Trying to get home from cache using: " + cacheKey);
        home = this.homeCacheByBureau.get(cacheKey);
        if (home == null)
        {
            log.trace("BureauManagerHome is not already in the cache - looking up by JNDI name instead");

            //-----------------------------------------------------
            // Get JNDI name from the destination table.
            //-----------------------------------------------------
            String jndiName = this.getJndiNameByBureau(bureauScope, bureauId);
            log.trace("Will get Home using JNDI name: " + jndiName);
            home = this.getHome(jndiName);
        }
        log.trace("exit: getHomeByBureau(String bureauScope, String bureauId)");

        return home;
    }

    /**
     * Looks up the BureauManager home interface under the given JNDI name,
     * returning null if it could not be found.
     */
    private BureauManagerHome getHome(String jndiName)
    {
        log.trace("enter: getHome(String jndiName) ... jndiName = " + jndiName);
        //-----------------------------------------------------
        // Retry the lookup up to the configured number of times
        //-----------------------------------------------------
        int maxRetries = Integer.getInteger("sds.lookup.maxretries", DEFAULT_RETRY_COUNT).intValue();
        int retryCount = 0;
        BureauManagerHome home = null;
        // Attempts run back to back with no delay. Example: with the default of 3, two
        // HomeFactoryExceptions followed by a successful lookup use all three attempts, and three
        // failures return null.
        while ((home == null) && (retryCount < maxRetries))
        {
            try
            {
                log.trace("BureauManagerBeanProxy: finding colocated manager bean: '" +
                        jndiName + "'");
                EJBHomeFactory factory = EJBHomeFactory.getFactory();
                home = (BureauManagerHome) factory.lookUpHome(BureauManagerHome.class, jndiName);
            }
            catch (HomeFactoryException hfe)
            {
                // A failed attempt is logged only at trace level; a home that is never found shows
                // up as the caller's error log entry.
                log.trace("BureauManagerBeanProxy: colocated bean not found: "
                            + hfe.getMessage());
            }
            retryCount++;
        }

        log.trace((home == null) ? "Didn't find colocated manager bean" :
                                      "Found colocated manager bean");
        log.trace("exit: getHome(String jndiName)");
        return home;
    }

    /**
     * A failed lookup, a null manager, is reported as a BureauManagerException.
     */
    public String getKeyAlias(Scope bureauScope, String bureauId) throws BureauManagerException
    {
        // A null Scope fails here with a NullPointerException before any lookup.
        BureauManager bureauManager = getRemoteByBureau(bureauScope.getName(), bureauId);
        if (bureauManager == null)
        {
            throw new BureauManagerException("Unable to find BureauManagerBean");
        }
        try
        {
            // Returns the outbound-file key alias as the bean reports it; a RemoteException clears
            // both home maps, as in the notify calls.
            return bureauManager.getOutboundFilesKeyAlias();
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
    }

    /**
     * Asks the bureau's manager whether outbound files use encryption; a failed lookup and a
     * RemoteException are handled as in getKeyAlias.
     */
    public boolean isUseEncryption(Scope bureauScope, String bureauId) throws BureauManagerException
    {
        BureauManager bureauManager = getRemoteByBureau(bureauScope.getName(), bureauId);
        if (bureauManager == null)
        {
            throw new BureauManagerException("Unable to find BureauManagerBean");
        }
        try
        {
            return bureauManager.isOutboundFilesUseEncryption();
        }
        catch (RemoteException re)
        {
            homeCacheByBureau.clear();
            homeCacheByType.clear();
            throw new BureauManagerException(
                "Remote exception thrown by BureauManagerBean" + re);
        }
    }

    /**
     * Reads the type's JNDI mapping from DestinationConfigManager; a null or empty entry falls
     * back to defaultJndiName, so the returned name is never null or empty.
     */
    private String getJndiNameByType(String bureauType)
    {
        log.trace("enter: getJndiNameByType(String bureauType) ... bureauType=" + bureauType);

        //-----------------------------------------------------
        // Get jndiName using the type property
        //-----------------------------------------------------
        String jndiName = DestinationConfigManager.getInstance()
            .getPropertyByType(bureauType, DestinationConfigManager.JNDI_MAPPING);
        log.trace("Bureau Type JNDI Name=\"" + jndiName + "\", type=" + bureauType);

        //-----------------------------------------------------
        // Use default JNDI name if none is defined in the
        // destination/bureau config table
        //-----------------------------------------------------
        if ((jndiName == null) || jndiName.equals(""))
        {
            log.trace("Since jndiName is null or empty, using defaultJndiName=" + this.defaultJndiName);
            jndiName = this.defaultJndiName;
        }

        log.trace("exit: getJndiNameByType(String bureauType)");
        return jndiName;
    }

    /**
     * Same fallback as getJndiNameByType, but the mapping is read for the bureau's scope and id.
     */
    private String getJndiNameByBureau(String scope, String id)
    {
        log.trace("enter: getJndiNameByBureau(String scope, String id)... scope=" + scope + ", id=" + id);

        //-----------------------------------------------------
        // Get jndiName using the bureau's scope and id
        //-----------------------------------------------------
        String jndiName = DestinationConfigManager.getInstance().
                           getProperty(scope, id,
                                       DestinationConfigManager.JNDI_MAPPING);
        log.trace("jndiName=" + jndiName);

        //-----------------------------------------------------
        // Use default JNDI name if none is defined in the
        // destination/bureau config table
        //-----------------------------------------------------
        if ((jndiName == null) || jndiName.equals(""))
        {
            log.trace("jndiName is null or empty - Using default JNDI name: " + defaultJndiName);
            jndiName = this.defaultJndiName;
        }

        log.trace("exit: getJndiNameByBureau(String scope, String id)");
        return jndiName;
    }

    /**
     * Builds the map key: for example, scope 'east' and id '42' give 'east|42'; a null part
     * becomes the text 'null' through string concatenation.
     */
    private String getBureauID(String scopeName, String bureauId)
    {
        return (scopeName + "|" + bureauId);
    }

    /**
     * Also written by both handleResults methods before their lookup.
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * Also written by notifyError(scope, id, error) before its lookup.
     */
    public void setBureauId(String bId)
    {
        this.bureauId = bId;
    }
    public String getBureauId()
    {
        return this.bureauId;
    }
}

/*
 * Client-side proxy that drives one card's online delivery through a remote EJB. The home
 * interface is looked up once for the class, at load time or on a later call if that failed, and
 * every proxy shares it. Each proxy creates its own remote bean on first use from its card ID,
 * scope and terminal details. Callers run initialise, then getNextCardScript repeatedly, then
 * terminateDelivery, which removes the bean and marks the proxy unusable. Remote, create and
 * remove failures become OnlineDeliveryException, and optimistic lock failures are retried from a
 * per-proxy budget.
 */
package com.evvalio.stdsds.ejb.online;

import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.DeliveryResultsInfo;
import com.evvalio.sds.ejb.online.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.eclipse.persistence.exceptions.OptimisticLockException;

public class OnlineDeliveryEJBProxy extends OnlineDeliveryProxy {

	//  The Default JNDI name property
	private static final String DEFAULT_JNDI_NAME = "OnlineDeliveryBean_PR";
	/**
	 * System property read once in the static block; when it is absent or empty, DEFAULT_JNDI_NAME
	 * is used and a warning is logged.
	 */
	private static final String DEFAULT_JNDI_PROPERTY =	"sds.online.jndi.name";

	/** Logger */
	private static Category cat = Category.getInstance ("EJBproxy");

	/**
	 * Compile-time switch: while it is false, the start-time capture and the elapsed-millisecond
	 * logging in each business method never run.
	 */
	private static final boolean TIMING_INFO = false;
	private static final Category timing = Category.getInstance ("EJBproxy Timing");

	// The OnlineDelivery EJB Home interface
	private static OnlineDeliveryHome  onlineDeliveryHome;

	// JNDI name for OnlineDelivery EJB
	private static String jndiName;

	/**
	 * Remote bean for this proxy, created lazily by getRemote and reused for every later call
	 * until terminateDelivery removes it.
	 */
	private OnlineDelivery     onlineDelivery;
	/**
	 * Set once terminateDelivery has removed the bean; getNextCardScript and terminateDelivery
	 * then refuse to run, but initialise does not check it.
	 */
	private boolean				   invalid = false;

	// Number of retries for optimistic lock exception
    private static final int OPT_LOCK_NUM_RETRIES = 2;
    /**
     * Remaining optimistic-lock retries, held per proxy and shared by all three business methods.
     * It is put back to OPT_LOCK_NUM_RETRIES only when the budget runs out, so retries used by one
     * call leave fewer for the next.
     */
    private int retry = OPT_LOCK_NUM_RETRIES;
    
    // Retrieve current JNDI name.
    static {
        // Runs once at class load, so the JNDI name and the shared home are fixed for every proxy
        // in this class loader. A failed home lookup leaves the field null, and getHome tries
        // again later.
        jndiName = System.getProperty (DEFAULT_JNDI_PROPERTY);
        if (jndiName == null || jndiName.equals (""))
        {
            jndiName = DEFAULT_JNDI_NAME;

            alarm ("OnlineDeliveryProxy: Property '" + DEFAULT_JNDI_PROPERTY + "' has not been set. Default JNDI name for "
                    + "OnlineDelivery bean is '" + jndiName + "'.");
        }
        else {
            Message.trace ("OnlineDeliveryProxy: Setting JNDI name for OnlineDeliveryBean to '" + jndiName + "'.");
        }
        // Get the OnlineDelivery EJB Home interface
        onlineDeliveryHome = getHome ();
    }


	/**
	 * Only stores the delivery details; no remote call is made until a business method reaches
	 * getRemote.
	 */
	public OnlineDeliveryEJBProxy (String cardID, String scope, String terminalName, String terminalVersion) {
		super (cardID, scope, terminalName, terminalVersion);
	}



	void initialise () throws OnlineDeliveryException, NoDeliveryRequiredException,DeliveryInProgressException, InvalidTerminalException{
		long start=0;
		try {
			if (TIMING_INFO) start = System.currentTimeMillis ();
			// A null bean means the home could not be found; it is reported here as an
			// OnlineDeliveryException rather than surfacing as a NullPointerException.
			OnlineDelivery bean = getRemote ();
			if (bean == null) {
				error ("OnlineDeliveryEJBProxy.initialise(): Unable to find OnlineDeliveryBean");
				throw new OnlineDeliveryException ("Unable to find OnlineDeliveryBean");
			}
			Message.trace (cardID +": Calling OnlineDeliveryBean.initialise()");
			bean.initialise();
			if (TIMING_INFO) trace ("initialise () method: "+(System.currentTimeMillis ()-start));
		} catch (RemoteException re) {
			// re.detail is the nested cause carried by the RemoteException, logged together with
			// its stack trace.
			error (cardID +": Caught RemoteException in EJB Proxy!", re.detail);
			throw new OnlineDeliveryException ("Remote exception thrown by OnlineDeliveryBean" + re);
		} catch (CreateException ce) {
			throw new OnlineDeliveryException ("Unable to create OnlineDeliveryBean" + ce);			
		} catch (OptimisticLockException e) {
			// Catch optimistic locking violation exception and retry business transaction.
            if (retry<=0) {
                // The budget is restored before throwing, so a later call on this proxy starts
                // again with full retries.
                retry = OPT_LOCK_NUM_RETRIES;
                throw new OnlineDeliveryException ("Optimistic Lock exception thrown by OnlineDeliveryBean.");                
            }
            // With the budget at 2, the first lock failure leaves 1 and retries, the second leaves
            // 0 and retries, and a third resets it to 2 and throws, giving three attempts in all.
            Message.trace ("***  OnlineDeliveryEJBProxy.initialise(): Encountered 'OptimisticLockException' " +
                                    "retrying initialise()...");
            // Re-try business transaction
            retry--;
            // The recursive call reuses the same cached bean and handles its own lock failures, so
            // the budget bounds the recursion depth.
            initialise();
        }
	}

	public DeliveryMessage getNextCardScript (CardScriptResult response, boolean returnProgressInfo) throws OnlineDeliveryException, NoDeliveryRequiredException,DeliveryInProgressException {
		long start=0;
		// Stops a call from reaching a bean that terminateDelivery has already removed.
		if (invalid) {
			throw new OnlineDeliveryException ("Fatal error: Delivery has already been terminated!");
		}
		DeliveryMessage message = null;
		try {
			if (TIMING_INFO) start = System.currentTimeMillis ();
			OnlineDelivery bean = getRemote ();
			if (bean == null) {
				error ("OnlineDeliveryEJBProxy.getNextCardScript(): Unable to find OnlineDeliveryBean");
				throw new OnlineDeliveryException ("Unable to find OnlineDeliveryBean");
			}
			Message.trace (cardID +": Calling OnlineDeliveryBean.getNextCardScript()");
			message = bean.getNextCardScript (response, returnProgressInfo);
			if (TIMING_INFO) trace ("getNextScript () method: "+(System.currentTimeMillis ()-start));
		} catch (RemoteException re) {
			error (cardID +": Caught RemoteException in EJB Proxy!", re.detail);
			throw new OnlineDeliveryException ("Remote exception thrown by OnlineDeliveryBean: " + re);
		} catch (CreateException ce) {
			throw new OnlineDeliveryException ("Unable to create OnlineDeliveryBean: " + ce);			
		} catch (OptimisticLockException e) {
			// Catch optimistic locking violation exception and retry business transaction.
            if (retry<=0) {
                retry = OPT_LOCK_NUM_RETRIES;
                throw new OnlineDeliveryException ("Optimistic Lock exception thrown by OnlineDeliveryBean.");                
            }
            Message.trace ("***  OnlineDeliveryEJBProxy.getNextCardScript(): Encountered 'OptimisticLockException' " +
                                    "retrying getNextCardScript()...");
            // Re-try business transaction
            retry--;
            // The retried call's result replaces message; if the retry throws, that exception
            // propagates instead.
            message = getNextCardScript(response, returnProgressInfo);
        }
		return message;
	}
	
	public void terminateDelivery (DeliveryResultsInfo result) throws OnlineDeliveryException {
		long start=0;
		if (invalid) {
			throw new OnlineDeliveryException ("Fatal error: Delivery has already been terminated!");
		}
		try {
			if (TIMING_INFO) start = System.currentTimeMillis ();
			OnlineDelivery bean = getRemote ();
			if (bean == null) {
				error ("OnlineDeliveryEJBProxy.terminateDelivery(): Unable to find OnlineDeliveryBean");
				throw new OnlineDeliveryException ("Unable to find OnlineDeliveryBean");
			}
			Message.trace (cardID +": Calling OnlineDeliveryBean.terminateDelivery("+result+")");
			bean.terminateDelivery (result);
			Message.trace (cardID +": Calling OnlineDeliveryBean.remove()");
			// The bean is removed only after terminateDelivery succeeds. If remove fails, invalid
			// stays false and the cached reference is kept.
			bean.remove();
			// Do not use onlineDelivery now
			invalid = true;
			Message.trace (cardID +": Removed bean successfully");
			if (TIMING_INFO) trace ("terminateDelivery () method: "+(System.currentTimeMillis ()-start));
		} catch (RemoteException re) {
			error (cardID +": Caught RemoteException in EJB Proxy!", re.detail);
			throw new OnlineDeliveryException ("Remote exception thrown by OnlineDeliveryBean: " + re);
		} catch (CreateException ce) {
			throw new OnlineDeliveryException ("Unable to create OnlineDeliveryBean: " + ce);			
		} catch (RemoveException re) {
			throw new OnlineDeliveryException ("Unable to remove OnlineDeliveryBean: " + re);			
		} catch (OptimisticLockException e) {
			// Catch optimistic locking violation exception and retry business transaction.
            if (retry<=0) {
                retry = OPT_LOCK_NUM_RETRIES;
                throw new OnlineDeliveryException ("Optimistic Lock exception thrown by OnlineDeliveryBean.");                
            }
            Message.trace ("***  OnlineDeliveryEJBProxy.terminateDelivery(): Encountered 'OptimisticLockException' " +
                                    "retrying terminateDelivery()...");
            // Re-try business transaction
            retry--;
            // A lock failure from either terminateDelivery or remove repeats the whole sequence on
            // the same bean, including the terminate call.
            terminateDelivery(result);
        }
	}


	/**
	 * Retreives the remote reference to the OnlineDelivery EJB. The Remote 
	 * reference is cached in this proxy once created.
	 */
	private OnlineDelivery getRemote() throws RemoteException, CreateException {
        // If creation fails, the field stays null and the failure is thrown on to the caller, so
        // the next call tries again.
        if (onlineDelivery == null) {
            // Initialise the EJB
            OnlineDeliveryHome home= getHome();
            if (home != null) {
            	try {
            		// The home is shared, but each proxy gets its own bean, created from its own
            		// card and terminal values.
            		onlineDelivery = home.create(cardID, scope, terminalName, terminalVersion);
            	} catch(Exception e) {
            		error ("OnlineDeliveryEJBProxy.getRemote(): Error creating home: "+e);
            		// Rethrowing a variable typed Exception compiles because the try body can only
            		// throw the declared RemoteException and CreateException, or unchecked
            		// exceptions.
            		throw e;
            	}
            } else {
                // With no home, null is returned and each caller reports it as an
                // OnlineDeliveryException; the next call looks up the home again.
                error ("OnlineDeliveryEJBProxy.getRemote(): Could not retrieve OnlineDelivery bean's Home interface");
            }
        }
        return onlineDelivery;
	}



	/**
	 * Retreives the OnlineDelivery Home interface
	 * @return the cached Home interface, or null if the lookup failed
	 */
	private static OnlineDeliveryHome getHome () {
		// A home that has already been found is returned without another lookup.
		if (onlineDeliveryHome == null) {
			try {

        		// The name service and port shown in this trace come from system properties that
        		// the lookup itself does not use.
        		Message.trace ("Looking up [jndiName @ nameService : port]... [" + jndiName + "@" + 
        				System.getProperty("SVCnameroot") + ":" + System.getProperty("vbroker.agent.port") + "]");
        				
				// A context that cannot be created is reported as a NamingException below, and the
				// home stays null until a later call finds it.
				Context ctx = getInitialContext ();
								
				System.out.println ("classpath.>>" + System.getProperty ("java.class.path"));				
				System.out.println("JNDI Name>>" + jndiName);
				
				Object ref = ctx.lookup (jndiName);
				System.out.println("jndiName="+jndiName+"\tref="+ref);
				// narrow converts the IIOP stub returned by the lookup to the home type, where a
				// plain Java cast may not work on such stubs.
				onlineDeliveryHome = (OnlineDeliveryHome) PortableRemoteObject.narrow (ref, OnlineDeliveryHome.class);

			} catch (NamingException e) {
				e.printStackTrace();
				// A failed lookup is only logged. The home stays null, so the static block still
				// completes and the next getRemote tries again.
				error ("OnlineDeliveryEJBProxy.getHome(): " +
						"Can not find a OnlineDelivery Bean with the JNDI name '" + jndiName + "'.  " +
						"OnlineDeliveryBean is not deployed correctly or name service isn't running", e);
			}
		}
		return onlineDeliveryHome;
	}

	/**
	 * Set up the initial context
	 * 
	 * @return  Initial context
	 * @throws NamingException if it could not be created
	 */	
    private static Context getInitialContext () throws NamingException {
        try{
        	
        	Properties p = new Properties ();

        	// Get the Provider URL from System properties
        	String initialContextFactory = "com.ibm.websphere.naming.WsnInitialContextFactory";
        	// The provider URL comes from the onlineProviderURL property and defaults to a local
        	// IIOP endpoint on port 18012.
        	String providerURL = System.getProperty ("onlineProviderURL", "iiop://localhost:18012");
        	
        	Message.trace ("Getting Websphere Initial context factory at URL " + providerURL);

        	// Configure Initial Context Factory and Provider URL
        	p.put (Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        	p.put (Context.PROVIDER_URL, providerURL);
        	Message.trace ("Context Factory --> " + p.get (Context.INITIAL_CONTEXT_FACTORY));
        	Message.trace ("Provider URL    --> " + p.get (Context.PROVIDER_URL));
        	
        	Message.trace("Create Initial Context.");
        	Context initialContext = new InitialContext (p);
        	
        	Message.trace ("Got Initial Context. Returning it");
        	return initialContext;
        	}
        	catch ( Exception e ){
        	Message.trace ("Exception: " + e.toString ());
        	// Any failure, checked or unchecked, is wrapped with its root cause, so callers need
        	// only handle NamingException.
        	NamingException ne = new NamingException ("Could not create the initial context: " + e);
        	ne.setRootCause (e);
        	throw ne;
        	}
    }

	
	/**
	 * Log helpers over the EJBproxy category: trace logs at info, alarm at warn, and error can
	 * attach a throwable.
	 */
	private static void trace (String msg) {
		cat.info (msg);
	}
	private static void error (String msg) {
		cat.error (msg);
	}
	private static void error (String msg, Throwable e) {
		cat.error (msg, e);
	}
	private static void alarm (String msg) {
		cat.warn (msg);
	}
}

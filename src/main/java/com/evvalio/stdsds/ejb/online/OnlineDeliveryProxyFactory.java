/*
 * Creates delivery proxies through reflection from a class named in a system property, so the
 * client is not bound to one implementation. A single lazily created factory reads the property
 * and resolves a constructor taking four Strings once. Each createProxy call then builds a proxy
 * from the card and terminal details and runs its initialise before handing it back.
 */
package com.evvalio.stdsds.ejb.online;

import com.evvalio.sds.ejb.online.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryException;
import com.evvalio.sds.ejb.online.exception.OnlineDeliveryProxyFactoryException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A factory to create OnlineDeliveryProxy's
 * created by the terminal to access an EJB.
 * We can't hard code this behaviour directly
 * into the client to allow for switching to
 * new platform, etc. This class handles this.
  */
public class OnlineDeliveryProxyFactory {
	private static final String ONLINE_DELIVERY_PROXY_CLASS_PROPERTY =
						"sds.online.proxy.class";

	private static OnlineDeliveryProxyFactory instance;
	private 	String proxyClassName;
	private 	Class  proxyClass;
	private     Class  stringClass = new String().getClass();
	/**
	 * Constructor signature every proxy class must offer: card ID, scope, terminal name and
	 * terminal version, all Strings.
	 */
	private 	Class[] paramClassArray = {stringClass, stringClass, stringClass, stringClass};
	private 	Constructor proxyConstructor;
	private 	String		errStr;

	/**
	 * Configuration problems are only printed here; the factory is still built, with
	 * proxyConstructor left null.
	 */
	protected OnlineDeliveryProxyFactory() {
			proxyClassName = System.getProperty(ONLINE_DELIVERY_PROXY_CLASS_PROPERTY);
                	if (proxyClassName == null || proxyClassName.equals("")) {
                        	System.out.println("Configuration Error: Property '"
                        			+ONLINE_DELIVERY_PROXY_CLASS_PROPERTY+
                        			"' has not been set.");
	                }
                  else {
		              System.out.println("OnlineDeliveryProxyFactory():  Proxy class is '"
					+ proxyClassName +"'.");
                  }
		      errStr = "Configuration error: Class '" + proxyClassName + 
						"' in property '" + ONLINE_DELIVERY_PROXY_CLASS_PROPERTY + "'";
			try {
				proxyClass = Class.forName(proxyClassName);
 				proxyConstructor = proxyClass.getConstructor(paramClassArray);
			} 
			catch(ClassNotFoundException e) {
				String s = errStr + " does not exist.";
				System.out.println(s);
			}
			catch(Exception e) {
				String s = errStr + " is invalid.";
				System.out.println(s);
			}
	}

	public static synchronized OnlineDeliveryProxyFactory getInstance() {
		// Lazy creation; synchronised, so concurrent first calls share one fully built factory.
		if(instance == null)
			instance = new OnlineDeliveryProxyFactory();
		return instance;
		
	}

	public OnlineDeliveryProxy createProxy(String cardID, 
					String scope, String terminalName, String terminalVersion) 
		throws OnlineDeliveryProxyFactoryException, OnlineDeliveryException,  
		DeliveryInProgressException, InvalidTerminalException, NoDeliveryRequiredException{

			String s;
		OnlineDeliveryProxy proxy = null;
		System.out.println("OnlineDeliveryProxyFactory.createProxy():  Creating proxy '"+ proxyClassName+"'.");
		try {
						Object[] paramValueArray = { cardID, scope, terminalName, terminalVersion };
						// Arguments are passed in the same order as paramClassArray.
						proxy = (OnlineDeliveryProxy)proxyConstructor.newInstance(paramValueArray);
		}
		catch(ClassCastException e) {
				s = errStr + " must implement com.evvalio.sds.ejb.online.OnlineDeliveryProxy";
				System.out.println(s);
				throw new OnlineDeliveryProxyFactoryException(s);
		}
		catch(InvocationTargetException e) {
				s = "Error instantiating proxy: ";
				System.out.println(s + e.getTargetException());
				e.getTargetException().printStackTrace();
				throw new OnlineDeliveryProxyFactoryException(s + e.getTargetException());
		}
		catch(Exception e) {
			s = errStr + " is invalid.";
			System.out.println(s);
			throw new OnlineDeliveryProxyFactoryException(s + e);
		}
		
		// The proxy is initialised before it is returned, so callers get one ready for
		// getNextCardScript; any initialise exception reaches the caller, and the proxy is not
		// returned.
		proxy.initialise();
		
	return proxy;
	}
}

package com.evvalio.stdsds.ejb.destinationquery;

/**
 * Creates the client-side delegate of the DestinationQuery bean.
 */
public class DestinationQueryBeanProxyFactory {

	/**
	 * @return the delegate, backed by the shared DestinationQueryBeanProxy
	 */
	public DestinationQueryDelegate createQueryProxy() {
		// The factory keeps no state; every call goes to getInstance().
		return DestinationQueryBeanProxy.getInstance();
	}
}

package com.evvalio.stdsds.ejb.destinationdelivery;

/*******************************************************************************
 * Creates the client-side delegate of the DestinationDelivery bean.
 * 
 */
public class DestinationDeliveryBeanProxyFactory
{
	/***************************************************************************
	 * @return the delegate, backed by the shared DestinationDeliveryBeanProxy
	 */
	public DestinationDeliveryDelegate createDeliveryProxy()
	{
		// The factory holds no state, so any number of factory instances may be created.
		return DestinationDeliveryBeanProxy.getInstance();
	}
}

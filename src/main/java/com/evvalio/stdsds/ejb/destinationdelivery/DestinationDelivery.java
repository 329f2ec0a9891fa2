package com.evvalio.stdsds.ejb.destinationdelivery;

import javax.ejb.EJBObject;

/*******************************************************************************
 * Main interface to the DestinationDelivery bean (SBB)
 * 
 */
public interface DestinationDelivery extends EJBObject, DestinationDeliveryBusiness
{
}

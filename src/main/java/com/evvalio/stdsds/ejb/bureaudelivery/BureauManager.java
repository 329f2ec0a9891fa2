package com.evvalio.stdsds.ejb.bureaudelivery;

import javax.ejb.EJBObject;

/*******************************************************************************
 * Main interface to the BureauDelivery bean (SBB)
 * 
 *
 */

public interface BureauManager extends EJBObject, BureauManagerBusiness
{
}

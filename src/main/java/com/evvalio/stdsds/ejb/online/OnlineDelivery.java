/*
 * Remote interface that joins the EJB object contract with the delivery business methods.
 */
package com.evvalio.stdsds.ejb.online;

import javax.ejb.EJBObject;

public interface OnlineDelivery extends EJBObject, OnlineDeliveryBusiness {
}

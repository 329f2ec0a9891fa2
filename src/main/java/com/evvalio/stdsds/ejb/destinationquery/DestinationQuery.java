package com.evvalio.stdsds.ejb.destinationquery;

import javax.ejb.EJBObject;

/**
 * Remote interface of the DestinationQuery bean.
 */
public interface DestinationQuery extends EJBObject, DestinationQueryBusiness {
}

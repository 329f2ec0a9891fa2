// Stand-in for the maker's SDS core bureau destinations (not available): the remote interface of the package sender session bean.
package com.evvalio.sds.bureaudestination;

import javax.ejb.EJBObject;

public interface PackageSender extends EJBObject, PackageSenderBusiness {
}

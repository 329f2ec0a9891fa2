// Stand-in for the maker's SDS core bureau destinations (not available): the home of the package sender session bean.
package com.evvalio.sds.bureaudestination;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PackageSenderHome extends EJBHome {
    PackageSender create() throws RemoteException, CreateException;
}

// Stand-in for the maker's SDS core bureau destinations (not available): the business method of the package sender session bean
// (StdBatchPackageSender), which sends a direct bureau's package at once in a batch of its own.
package com.evvalio.sds.bureaudestination;

import java.rmi.RemoteException;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

public interface PackageSenderBusiness {
    void send(DirectBureau bureau, DeliveryPackage pkg, int priority) throws PackageSendException, RemoteException;
}

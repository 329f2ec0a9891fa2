// Stand-in for the maker's SDS core bureau destinations (not available): sends a built batch file to the bureau under a file name.
package com.evvalio.sds.bureaudestination;

import java.io.InputStream;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.oroinc.net.ftp.FTPConnectionClosedException;

public interface BatchDispatcher {
    void setFilename(String filename);

    String getFilename();

    /** Sends the data as it is. */
    void copy(InputStream data) throws DispatchException, TransportException, FTPConnectionClosedException;

    /** Sends the data, encrypted under the key of keyAlias when encrypt is set. */
    void dispatch(InputStream data, boolean encrypt, String keyAlias)
            throws FTPConnectionClosedException, DispatchException, TransportException, EncryptionException;
}

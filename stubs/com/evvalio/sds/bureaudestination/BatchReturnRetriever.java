// Stand-in for the maker's SDS core bureau destinations (not available): fetches a file (a bureau return, or a batch file) from the bureau's exchange.
package com.evvalio.sds.bureaudestination;

import java.io.InputStream;

import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.oroinc.net.ftp.FTPConnectionClosedException;

public interface BatchReturnRetriever {
    /** The content of the file. */
    InputStream getBatchReturn() throws RetrieveException, TransportException, FTPConnectionClosedException;
}

// Stand-in for the maker's SDS core bureau destinations (not available): the FTP dispatcher and retriever of batch files. It puts
// and gets a file in folder ftp.external.batches (default ".") of the bureau's FTP site: ftpserver.name (default localhost),
// ftpserver.port, ftpserver.login and ftpserver.password.
package com.evvalio.sds.bureaudestination;

import java.io.IOException;
import java.io.InputStream;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.BureauFtpSite;
import com.evvalio.sds.common.FTPFramework;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.oroinc.net.ftp.FTPConnectionClosedException;

public class FTPBatchTransfer implements BatchDispatcher, BatchReturnRetriever {

    private String filename;

    public FTPBatchTransfer(String filename) {
        this.filename = filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void copy(InputStream data) throws DispatchException, TransportException, FTPConnectionClosedException {
        try {
            dispatch(data, false, null);
        } catch (EncryptionException e) {
            throw new DispatchException(e.getMessage());
        }
    }

    public void dispatch(InputStream data, boolean encrypt, String keyAlias)
            throws FTPConnectionClosedException, DispatchException, TransportException, EncryptionException {
        if (filename == null)
            throw new DispatchException("No file name to dispatch the batch as");
        FTPFramework ftp = open();
        try {
            boolean stored = encrypt ? ftp.putFile(filename, data, true, keyAlias) : ftp.putFile(filename, data, true);
            if (!stored)
                throw new TransportException("FTP put of " + filename + " failed: " + ftp.getReplyString());
            Message.trace("Batch file " + filename + " put on the bureau's FTP site" + (encrypt ? ", encrypted under " + keyAlias : ""));
        } catch (FTPConnectionClosedException e) {
            throw e;
        } catch (IOException e) {
            throw new TransportException("FTP put of " + filename + " failed: " + e.getMessage());
        } finally {
            close(ftp);
        }
    }

    public InputStream getBatchReturn() throws RetrieveException, TransportException, FTPConnectionClosedException {
        FTPFramework ftp = open();
        try {
            InputStream in = ftp.getFile(filename);
            if (in == null)
                throw new RetrieveException("FTP get of " + filename + " failed: " + ftp.getReplyString());
            return in;
        } catch (FTPConnectionClosedException e) {
            throw e;
        } catch (IOException e) {
            throw new TransportException("FTP get of " + filename + " failed: " + e.getMessage());
        } finally {
            close(ftp);
        }
    }

    private FTPFramework open() throws TransportException, FTPConnectionClosedException {
        FTPFramework ftp = new FTPFramework(System.getProperty("ftpserver.name", "localhost"),
                System.getProperty("ftpserver.login", BureauFtpSite.DEFAULT_LOGIN),
                System.getProperty("ftpserver.password", BureauFtpSite.DEFAULT_PASSWORD));
        try {
            ftp.connect();
            ftp.changeDirectory(System.getProperty("ftp.external.batches", "."));
            return ftp;
        } catch (FTPConnectionClosedException e) {
            throw e;
        } catch (IOException e) {
            close(ftp);
            throw new TransportException("Cannot reach the bureau's FTP site: " + e.getMessage());
        }
    }

    private void close(FTPFramework ftp) {
        try {
            ftp.disconnect();
        } catch (IOException e) {
            Message.trace("FTP disconnect failed: " + e);
        }
    }
}

// Stand-in for the maker's SDS core bureau destinations (not available): the dispatcher and retriever of batch files when
// batch.transport=LOCAL: the file is written to and read from the local folder local.internal.batches (default target/ftpsite).
package com.evvalio.sds.bureaudestination;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.BureauFtpSite;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

public class LocalBatchTransfer implements BatchDispatcher, BatchReturnRetriever {

    private String filename;

    public LocalBatchTransfer(String filename) {
        this.filename = filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void copy(InputStream data) throws DispatchException, TransportException {
        try {
            dispatch(data, false, null);
        } catch (EncryptionException e) {
            throw new DispatchException(e.getMessage());
        }
    }

    public void dispatch(InputStream data, boolean encrypt, String keyAlias)
            throws DispatchException, TransportException, EncryptionException {
        if (filename == null)
            throw new DispatchException("No file name to dispatch the batch as");
        File file = file();
        try {
            byte[] bytes = data.readAllBytes();
            if (encrypt)
                bytes = EncryptionUtils.encrypt(bytes, keyAlias, EncryptionPropertiesUtils.getEncoding());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            Message.trace("Batch file written to " + file);
        } catch (IOException e) {
            throw new TransportException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    public InputStream getBatchReturn() throws RetrieveException {
        File file = file();
        if (!file.isFile())
            throw new RetrieveException("No file " + file);
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RetrieveException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private File file() {
        return new File(System.getProperty("local.internal.batches", BureauFtpSite.DEFAULT_ROOT), filename).getAbsoluteFile();
    }
}

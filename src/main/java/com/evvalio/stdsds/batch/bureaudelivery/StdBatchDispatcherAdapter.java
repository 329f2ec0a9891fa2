package com.evvalio.stdsds.batch.bureaudelivery;

import com.oroinc.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.BatchDispatcher;
import com.evvalio.sds.bureaudestination.InboundFileType;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import java.io.InputStream;

/**
 * Adapter added to the standard infrastructure batch dispatcher. This adapter <ul> <li>prefixes
 * the incoming filename with 'DP'</li> <li>if the incoming filename does not end with '.xml', any
 * existing extension is replaced by '.xml'</li> <li>has the option of ciphering the file</li> </ul>
 *
 *
 * @see com.evvalio.sds.bureaudestination.BatchDispatcher
 */

public class StdBatchDispatcherAdapter implements BatchDispatcher
{
    /** the maximum filename size */
    public static final int MAX_FILENAME_LENGTH = -1; // do not limit the sizes of the filenames

    /** the default prefix for data packages */
    public static final String DP_FILE_PREFIX = "DP";

    /** the default extension for data packages */
    public static final String DP_FILE_EXT = ".xml";

    /** the wrapped dispatch object */
    protected BatchDispatcher dispatcher = null;

    /** the destination file type */
    protected InboundFileType fileType = null;

    /**
     * Constructor
     *
     * @param dispatcher
     *        the dispatcher object to wrap
     * @param inboundFileType
     *        the inbound file type
     */
    public StdBatchDispatcherAdapter(BatchDispatcher dispatcher, InboundFileType inboundFileType)
    {
        this.dispatcher = dispatcher;
        this.fileType = inboundFileType;
    }

    /**
     * The filename passes straight through to the wrapped dispatcher; it is normalised only when
     * copy or dispatch runs.
     */
    public void setFilename(String fileName)
    {
        dispatcher.setFilename(fileName);
    }

    public String getFilename()
    {
        return dispatcher.getFilename();
    }

    /**
     * Wrapper for the copy method
     *
     * @param data
     *        the data to dispatch
     * @exception DispatchException
     *            for fatal errors
     * @exception TransportException
     *            for fatal transport errors
     * @exception FTPConnectionClosedException
     */
    public void copy(InputStream data) throws DispatchException, TransportException,
            FTPConnectionClosedException
    {
        // Add the required prefix and suffix, if not already there
        String fileName = dispatcher.getFilename();
        // A generated name already has both the prefix and the extension, so the two checks below
        // leave it unchanged.
        if(fileName == null)
        {
            fileName = DP_FILE_PREFIX + UniqueFilenameGenerator.getInstance().getUniqueFilename() +
                    DP_FILE_EXT;
            // Each change is written back, so the wrapped dispatcher holds the final name before
            // its copy is called.
            dispatcher.setFilename(fileName);
        }
        // The prefix is added before the extension is fixed, so "batch.dat" becomes "DPbatch.dat"
        // and then "DPbatch.xml".
        if(!fileName.startsWith(DP_FILE_PREFIX))
        {
            fileName = DP_FILE_PREFIX + fileName;
            dispatcher.setFilename(fileName);
        }
        // The test is case-sensitive, so "DPx.XML" is rewritten to "DPx.xml". Only the text after
        // the last dot is replaced, so "DPa.b.txt" becomes "DPa.b.xml", and a name without a dot
        // just gains ".xml".
        if(!fileName.endsWith(DP_FILE_EXT))
        {
            // remove old extension if needed
            int posOfDot = fileName.lastIndexOf('.');
            if(posOfDot != -1)
            {
                fileName = fileName.substring(0, posOfDot);
            }
            fileName = fileName + DP_FILE_EXT;
            dispatcher.setFilename(fileName);
        }
        // write out the file
        dispatcher.copy(data);
    }

    /**
     * Dispatch the Delivery Package to a file.
     *
     * @param data
     *        the delivery package
     * @param encrypt
     *        flag used to indicate that the wrapped dispatcher should encrypt the DP
     * @param keyAlias
     *        alias of the key to be used to encrypt the output file
     * @exception DispatchException
     *            An error has been detected with dispatching the the file to the underlying system
     * @exception TransportException
     *            An error has been detected with transporting the the file to a physical destination
     * @exception FTPConnectionClosedException
     * @exception EncryptionException
     */
    public void dispatch(InputStream data, boolean encrypt, String keyAlias)
            throws FTPConnectionClosedException, DispatchException, TransportException,
            EncryptionException
    {
        // The naming rules are the same as in copy. The name is settled before the wrapped
        // dispatch call, which receives encrypt and keyAlias unchanged.
        String fileName = dispatcher.getFilename();
        if(fileName == null)
        {
            fileName = DP_FILE_PREFIX + UniqueFilenameGenerator.getInstance().getUniqueFilename() +
                    DP_FILE_EXT;
            dispatcher.setFilename(fileName);
        }
        if(!fileName.startsWith(DP_FILE_PREFIX))
        {
            fileName = DP_FILE_PREFIX + fileName;
            dispatcher.setFilename(fileName);
        }
        if(!fileName.endsWith(DP_FILE_EXT))
        {
            // remove old extension if needed
            int posOfDot = fileName.lastIndexOf('.');
            if(posOfDot != -1)
            {
                fileName = fileName.substring(0, posOfDot);
            }
            fileName = fileName + DP_FILE_EXT;
            dispatcher.setFilename(fileName);
        }
        // call the dispatch method of the wrapped dispatcher
        dispatcher.dispatch(data, encrypt, keyAlias);
    }
}

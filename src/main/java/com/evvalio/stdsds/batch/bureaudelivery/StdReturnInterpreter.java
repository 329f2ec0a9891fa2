package com.evvalio.stdsds.batch.bureaudelivery;

import com.ibm.websphere.ce.cm.StaleConnectionException;
import com.oroinc.net.ftp.FTPConnectionClosedException;
import com.evvalio.affinainterface.sds.BureauReturnFile;
import com.evvalio.affinainterface.sds.BureauType;
import com.evvalio.affinainterface.sds.FileInfoType;
import com.evvalio.affinainterface.sds.NVPType;
import com.evvalio.affinainterface.sds.RejectionType;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudestination.BatchReturnCounter;
import com.evvalio.sds.bureaudestination.BatchReturnInterpreter;
import com.evvalio.sds.bureaudestination.BatchReturnRetriever;
import com.evvalio.sds.bureaudestination.BureauDestination;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.bureaudestination.BureauErrorConstants;
import com.evvalio.sds.bureaudestination.BureauNotifier;
import com.evvalio.sds.bureaudestination.BureauReturnRequest;
import com.evvalio.sds.bureaudestination.BureauReturnRequestDetail;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.sds.bureaudestination.ProviderError;
import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageLocator;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.evvalio.stdsds.batch.bureaudelivery.exception.ReturnDataValidatorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.eclipse.persistence.exceptions.EclipseLinkException;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SDS specific Batch Return parser for handling returned files from the Bureau into the SDS.
 */
public class StdReturnInterpreter extends BatchReturnInterpreter implements BureauErrorConstants, ElementHandler, ErrorHandler {

    private static Logger log = Logger.getLogger(StdReturnInterpreter.class);

    // Specified schema names.
    public static final String BRF_ROOT_PATH = "/BureauReturnFile";
    /**
     * These are exact paths from the document root. Elements with the same name elsewhere do not
     * reach the handler.
     */
    public static final String BRF_FILE_INFO_PATH = BRF_ROOT_PATH + "/FileInformation";
    public static final String BRF_BUREAU_PATH = BRF_ROOT_PATH + "/Bureau";
    public static final String BRF_DP_RESULT_PATH = BRF_ROOT_PATH + "/DeliveryPackageResult";
    public static final String BRF_DP_RESULT_COUNT_PATH = BRF_ROOT_PATH + "/DeliveryPackageResultCount";

    /**
     * This is the largest number of records processed in one processReturn run when the property
     * is missing or not positive.
     */
    public static final int DEFAULT_REC_PROCESS_SIZE = 100;
    public static final String REC_PROCESS_SIZE_PROPERTY = "bureau.returnProcessSize";
    
	//Bureau that we are bound to
	private BureauDestination m_bureau = null;

	//Bureau Notifier used to log the error against the Bureau
	private BureauNotifier m_bureauNotifier = null;

    //Name of the return file
    private String m_filename = null;

    // Batch persistence object
    private BatchReturnRetriever m_retriever;

    //JAXB Unmarshaller for parsing the return
    private Unmarshaller m_unmarshaller;

    //Are we preparsing the file
    private boolean m_preParsing = false;

    //Completed record proessing
    private boolean m_completedProcessing = false;

    //Exception caught while processing for invalid format of the bureau return file
    private InvalidBatchReturnException m_invalidBatchException = null;

    //Exception caught while processing for failure to process the bureau return file (usually DB related)
    private ReturnProcessingFailedException m_processingFailedException = null;

    //Delivery Package Locater of the bureau this return file comes from
    private DeliveryPackageLocator m_usingLocator;

    //Number of Delivery Package results that have been found so far
    private int m_recordCount = 0;

    // Last number of records processed.
    private int m_recordsProcessedLastRun = 0;

    // Number of records currently processed.
    private int m_recordsProcessedThisRun = 0;

    //Maximum number of Records we process in any one run
    private int m_recProcessSize = DEFAULT_REC_PROCESS_SIZE;

    //Used to validate All return data
    private ReturnDataValidator m_returnDataValidator = null;

    //Whats the next element we are expecting to find in the return
    private String m_expectElement = null;

    private UnitOfWork m_uow = null;
    // Details on bureau return - to be added to the DB.
    private GenericBureauReturnRequest genericBureauReturnRequest = null;
    private BureauReturnRequestDetail bureauReturnRequestDetail = null;
        
    private StdReturnInterpreter() {
    }

    /**
     * Standard constructor
     * @param retriever Used to retrieve the return file
     * @param bureauNotifier Used for subscribing/specifing the name of the  bureau we are binding
     * too.
     * @param filename File name
     * @throws InvalidBatchReturnException If the parsing of the batch fails
     * @throws ReturnProcessingFailedException If more
     * fatal errors raise this exception
     */
    public StdReturnInterpreter(BatchReturnRetriever retriever , BureauNotifier bureauNotifier, String filename) throws InvalidBatchReturnException, ReturnProcessingFailedException {
        super(retriever,bureauNotifier);
        m_bureauNotifier = bureauNotifier;
        m_retriever = retriever;
        m_filename = filename;

        // The batch size is read once, when the instance is constructed.
        String szBatchSize = System.getProperty(REC_PROCESS_SIZE_PROPERTY);
        if (szBatchSize == null) {
            if (log.isTraceEnabled()) {
                log.trace(REC_PROCESS_SIZE_PROPERTY + " not specified in system properties defaulting to " + DEFAULT_REC_PROCESS_SIZE);
            }
        }
        else {
            // A non-numeric value throws NumberFormatException out of the constructor. Only zero
            // or negative values fall back to the default.
            m_recProcessSize = new Integer(szBatchSize);
            if (m_recProcessSize <= 0) {
                if (log.isTraceEnabled()) {
                    log.trace(REC_PROCESS_SIZE_PROPERTY + " has an invalid value, value was: " + m_recProcessSize);
                }
                m_recProcessSize = DEFAULT_REC_PROCESS_SIZE;
            }
            if (log.isTraceEnabled()) {
                log.trace("Bureau return process size=" + m_recProcessSize);
            }
        }
    }

    /**
     * Returns the InputStream of the brFile we are going to process
     */
    private InputStream getInputStream() throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException {
        log.trace("enter: getInputStream()");
        InputStream is = null;
        // Up to 6 attempts. Only FTPConnectionClosedException is retried, with a 30 second wait
        // after each of the first 5 failures, so at most 150 seconds of waiting. A null stream
        // returned without an exception is also retried up to the same limit.
        int noOfRetries = 0;
        int max_no_retries = 6;

        try {
            while (is == null && noOfRetries < max_no_retries) {            	 
                noOfRetries ++;

                try {
                    is = m_retriever.getBatchReturn();
                    
                } catch (FTPConnectionClosedException e) {
                    
                    if (noOfRetries >= max_no_retries) {
                        log.error("Error retrieving return file: " + e.getMessage(), e);
                        throw new ReturnProcessingFailedException(e.getMessage());
                    } else {
	                    try {
	                        log.debug (" Workflow re-trying due to problem in FTP server connection.");
	                        log.debug ("Waiting 30 seconds before retrying...");
	                    	Thread.sleep(30000);
	                    } catch (Exception e1) {
	                    	log.warn("Sleep interrupted");
	                        // An interrupted wait is reported with the FTP exception message, not
	                        // the interruption.
	                        throw new ReturnProcessingFailedException(e.getMessage());
	                    }
                    }
                }
            }
                
        } catch (RetrieveException e) {
            // A retrieval failure rejects the whole consignment with code 101. m_uow is normally
            // set here, because parseFile assigns it before calling this method.
            log.warn("Failed to get Batch Return as an InputStream", e);
            if (m_uow != null) {
                m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject(
                        genericBureauReturnRequest,
                        101,
                        e.getMessage()));
            }
            notifyError(getError(101,  e.getMessage()));
            throw new InvalidBatchReturnException(e.toString());
        } catch (TransportException e) {
            log.error("Error retrieving return file", e);
            throw new ReturnProcessingFailedException (e.getMessage());
        }

        log.trace("exit: getInputStream()");
        is = EncryptionUtils.getClearStream(is);
        return is;
    }


    /**
     * Pre parsing is used to verify the trailer exists and
     * validate the trailer count. I.e is it going to be worth
     * us processing this brFile.
     *
     * @param uow handle to the unit of work
     * @throws InvalidBatchReturnException If the parsing of the batch fails
     * @throws ReturnProcessingFailedException If more
     * fatal errors raise this exception.
     */
    public void preParse(UnitOfWork uow) throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException {
        log.trace("enter: preParse(UnitOfWork uow)");

        try {
            m_preParsing= true;
            //Setup the Dom4j reader
            SAXReader reader = new SAXReader();
            log.trace("About to Pre-Parse the return file");
            parseFile(uow,reader);

            log.trace("Completed a SUCCESSFUL Pre-Parse of the return file");

        }
        finally {
            m_preParsing = false;
            // The record counter is reset so the next processReturn starts counting from the first
            // result again. The recorded error fields are never cleared, so an error recorded in
            // one parse makes onEnd skip every element and is thrown again by every later
            // parseFile on this instance.
            m_recordCount = 0; //Reset the local counter
        }

        log.trace("exit: preParse(UnitOfWork uow)");
    }

    /**
     * Pre parsing is used to verify the trailer exists and
     * validate the trailer count. I.e is it going to be worth
     * us processing this brFile.
     *
     * @param uow handle to the unit of work
     * @param bureauReturnRequest BureauReturnRequest Details of the br file.
     * @throws InvalidBatchReturnException If the parsing of the batch fails
     * @throws ReturnProcessingFailedException If more
     * fatal errors raise this exception.
     */
    public void preParse(UnitOfWork uow, BureauReturnRequest bureauReturnRequest) throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException {

        try {
            m_preParsing= true;
            // The request must be a GenericBureauReturnRequest, or the cast throws
            // ClassCastException.
            genericBureauReturnRequest = (GenericBureauReturnRequest) bureauReturnRequest;

            //Setup the Dom4j reader
            SAXReader reader = new SAXReader();

            log.trace("About to Pre-Parse the return file");
            parseFile(uow,reader);
            log.trace("Completed a SUCCESSFUL Pre-Parse of the return file");
        }
        finally {
            m_preParsing = false;
                m_recordCount = 0; //Reset the local counter
        }
    }

    /**
     * prepareReturn
     * @param uow
     * @throws InvalidBatchReturnException
     * @throws ReturnProcessingFailedException
     */
    public void prepareReturn(UnitOfWork uow) throws InvalidBatchReturnException, ReturnProcessingFailedException {
        //Nothing to do in here (done in pre-parsing)
    }

    /**
     * processReturn
     * @param uow
     * @param positionCounter
     * @throws InvalidBatchReturnException
     * @throws ReturnProcessingFailedException
     */
    public void processReturn(UnitOfWork uow, BatchReturnCounter positionCounter) throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException {
        m_preParsing = false;

        try {
            //Update the record tracker so we dont reparse records we have already processed
            m_recordCount = 0;
            m_recordsProcessedThisRun = 0;
            m_recordsProcessedLastRun = positionCounter.getCount();
            m_completedProcessing = false;
            // The position counter must also be a GenericBureauReturnRequest, because rejects and
            // details are recorded against it.
            genericBureauReturnRequest = (GenericBureauReturnRequest) positionCounter;

            log.trace("Setting up dom4j for bureau return file parsing");
            //Setup the Dom4j reader for processing
            SAXReader reader = new SAXReader();
    
            //Parse the brFile.
            log.trace("About to Parse the return file");
    
            parseFile(uow,reader);
            // This is reached only if parseFile returns normally. If it throws, the finally below
            // stores the old position, so records handled before the failure are offered again on
            // the next run.
            m_recordsProcessedLastRun += m_recordsProcessedThisRun;
            
            log.trace("Completed parsing return file");
        }
        finally {
            //Store the record counter back into the persistence bean
            positionCounter.storePosition(m_recordsProcessedLastRun);
        }

        //Have we completed processing returns
        if(m_completedProcessing) {
            log.trace("Bureau return file processing is complete.");
        }
    }

    /**
     * Parses a Bureau Return brFile and verifies if it is completed successfully or not.
     * @param reader Dom4j reader used to parse the file.
     */
    private synchronized void parseFile(UnitOfWork uow, SAXReader reader) throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException {
        log.trace("enter: parseFile(UnitOfWork uow, SAXReader reader)");
        try {
            // The unit of work is held only for the handler callbacks during this parse and is
            // cleared in the finally below.
            m_uow = uow;
            //Setup the JAXB components for element processing
            JAXBContext jc = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
            m_unmarshaller = jc.createUnmarshaller();

            //Get the required stream
            InputStream is = getInputStream();

            // First Element we expect to see when we start processing the document
            m_expectElement = BRF_ROOT_PATH;

            // Add all the element handlers and error handler for processing
            reader.addHandler(BRF_ROOT_PATH, this);
            reader.addHandler(BRF_FILE_INFO_PATH, this);
            reader.addHandler(BRF_BUREAU_PATH, this);
            reader.addHandler(BRF_DP_RESULT_PATH, this);
            reader.addHandler(BRF_DP_RESULT_COUNT_PATH, this);
            // This instance is also the SAX error handler, so even warnings mark the batch
            // invalid.
            reader.setErrorHandler(this);

            // Do not resolve external entities or DTDs named in the return file
            try {
                // If the parser rejects one of these features, only a warning is logged and
                // parsing goes on.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (SAXException e) {
                log.warn("Could not disable external entities: " + e.getMessage());
            }

            // Parse the file.
            reader.read(is);

            // Close the stream
            is.close();

            // If no error was recorded, check that every element we expected was found in the file
            if (m_processingFailedException == null && m_invalidBatchException == null && m_expectElement != null) {
                String msg = "Invalid bureau return file: Element \"" +
                            m_expectElement + "\" expected but not found, file=" + m_filename;
                log.error(msg);
                if (m_uow != null)
                    m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject(
                                            genericBureauReturnRequest,
                                            102,
                                            msg));
                notifyError(getError(102,  msg));
                throw new InvalidBatchReturnException (msg);
            }
        }
        catch (JAXBException e) {
            log.error("Failure parsing return (JAXB): " + e.getMessage(), e);
            if (m_uow != null)
                m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject(
                                        genericBureauReturnRequest,
                                        102,
                                        e.getMessage()));
            notifyError(getError(102,  e.getMessage()));
            throw new InvalidBatchReturnException("Failure parsing return: " + e.getMessage() + ", file=" + m_filename);
        }
        catch (DocumentException e) {
            // A stale connection anywhere in the cause chain is a processing failure so the run
            // can be retried. Other non-SAX causes, or a null cause, make the batch invalid,
            // unless the exception text mentions java.sql.SQLException.
            Throwable nestedException = e.getNestedException();
            if ( isStaleConnection(nestedException) ) {
                if (log.isDebugEnabled()) log.debug("Stale Connection found, will retry...");
                throw new ReturnProcessingFailedException(nestedException.getMessage());
            }
            else if (nestedException == null || !(nestedException instanceof org.xml.sax.SAXException)) {
                String BRfileXSDfailed = "Invalid BR file schema";
                log.error("Failure parsing return (Dom4j): " + BRfileXSDfailed, e);

                // Database problems are detected here by a text match on the exception's string
                // form.
                if(e.toString().indexOf("java.sql.SQLException") > -1){
                    String msg = "TOPLink Exception encountered parsing return file: Message: " + e.getMessage();
                    //A database problem is reported as a processing failure rather than an invalid batch
                    throw new ReturnProcessingFailedException(msg);
                }
                else{
                    if (m_uow != null)
                        m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject(
                            genericBureauReturnRequest,
                            102,
                            e.getMessage()));
                    notifyError(getError(102, BRfileXSDfailed));
                    throw new InvalidBatchReturnException("Failure parsing return (Dom4j): " + BRfileXSDfailed + ", name=" + m_filename);
                }
            }

            String msg = null;

            // It is a SAX exception, Check if the parsing exception is a toplink exception, if it is, we will throw a processing failed exception
            nestedException =((org.xml.sax.SAXException)nestedException).getException();
            // A SAXException with no wrapped exception falls through, so an error recorded by the
            // ErrorHandler callbacks is thrown after the finally.
            if(nestedException != null) {

                if(nestedException instanceof EclipseLinkException) {
                    EclipseLinkException tlException = (EclipseLinkException) nestedException;
                    msg = "TOPLink Exception encountered parsing return file: Code: " + tlException.getErrorCode() + ", Message: "+ tlException.getMessage();
                }
                else{
                    Class c = nestedException.getClass();
                    msg = "Other Exception encountered parsing return file: (class=" + c.getName() + ", message=" + nestedException.getMessage()+")";
                }
                log.error(msg, nestedException);
                //Report a processing failure rather than an invalid batch
                throw new ReturnProcessingFailedException(msg);
            }
        }
        catch (IOException e) {
            // Only closing the stream throws IOException here. It is logged, and any recorded
            // error is still thrown below.
            log.error("Could not close stream: " + e.getMessage(), e);
        }
        finally {
            // After parsing, the handler methods no longer have a unit of work.
            m_uow = null;
        }

        //Throw processing failed error in the event of an error rather than invalid batch
        if (m_processingFailedException != null)
            throw m_processingFailedException;

        //Throw invalid batch in the event of an invalid batch error
        if (m_invalidBatchException != null)
            throw m_invalidBatchException;

        log.trace("exit: parseFile(UnitOfWork uow, SAXReader reader)");
    }
    
    /* isStaleConnection - returns true if it finds a Stale Connection in the exception Hierarchy  */
    private static boolean isStaleConnection(Throwable t)
    {
        if (t == null) {
            return false;
        } else if (t instanceof StaleConnectionException) {
            return true;
        } else {
            // Walks the getCause chain until a StaleConnectionException is found or the chain
            // ends.
            return isStaleConnection(t.getCause());
        }
    }
        
    //-From ElementHandler----------------------------------------------------
    /**
     * Invoked when an Element start tag is encountered during parsing.  The specified
     * ElementPath object will not be pruned.  If it is pruned, then onEnd() is called immediately.
     *
     * @param elementPath provides information about the currently focused element in the
     * document that has been encountered.
     */
    public void onStart(ElementPath elementPath)
    {
        // If the root element was encountered, need to setup validation of elements
        // in the heirarchy
        // Other validation of continuity in the hierarchy is handled by validElement in onEnd
        if (elementPath.getPath().equals(BRF_ROOT_PATH)) {
            // The root has no onEnd branch, so its start tag is where the sequence check moves on
            // to FileInformation.
            validElement(BRF_ROOT_PATH, BRF_FILE_INFO_PATH);
        }
    }

    /**
     * Invoked when an Element end tag is encountered during parsing.
     *
     * @param elementPath provides information about the currently focused element in the
     * document that has been encountered.
     */
    public void onEnd(ElementPath elementPath)
    {
        Element element = elementPath.getCurrent();

        // Once any batch or processing error is recorded, later elements are not checked or
        // processed; they are only detached below.
        try {
         // If there is no exception thrown before we will process the xml.
            // (The Sequence check is handled by validElement)
            if (m_processingFailedException == null && m_invalidBatchException == null) {
                //Convert the Dom4j element to a stringbuffer for use with
                //JAXB reader below
                StringBuffer xmlStr = new StringBuffer(element.asXML());

                // Validate the information element.
                if (elementPath.getPath().equals(BRF_FILE_INFO_PATH)) {
                    if (validElement(BRF_FILE_INFO_PATH, BRF_BUREAU_PATH)) {
                        Object o = m_unmarshaller.unmarshal(new StreamSource(new StringReader(xmlStr.toString())), FileInfoType.class);
                        FileInfoType fileInfoType = (FileInfoType)((JAXBElement)o).getValue();
                        processFileInformationElement(fileInfoType);
                    }
                }
                // Validate the bureau element.
                else if (elementPath.getPath().equals(BRF_BUREAU_PATH)) {
                    if (validElement(BRF_BUREAU_PATH, BRF_DP_RESULT_PATH)) {
                        Object o = m_unmarshaller.unmarshal(new StreamSource(new StringReader(xmlStr.toString())), BureauType.class);
                        BureauType bureauType = (BureauType)((JAXBElement)o).getValue();
                        processBureauElement(bureauType);
                    }
                }
                // Validate the result element.
                else if (elementPath.getPath().equals(BRF_DP_RESULT_PATH)) {
                    // A result expects another result next, so results may repeat. The count
                    // element is checked against the same path below, so a file with zero results,
                    // where the count follows Bureau directly, passes the sequence check.
                    if (validElement(BRF_DP_RESULT_PATH, BRF_DP_RESULT_PATH)) {
                        // This is a 1-based count of every result in file order, whether or not it
                        // is processed.
                        m_recordCount++;

                        //Only process the result if we are not preparsing, we have passed our
                        //tracked position, and we havent reached our maximum processing count
                        if (!m_preParsing && m_recordCount > m_recordsProcessedLastRun &&
                                             m_recordsProcessedThisRun < m_recProcessSize) {
                            // Resume rule: every result is counted, but only those past the stored
                            // position are processed, and at most m_recProcessSize per run.
                            // Example: stored position 200, size 100: records 201 to 300 are
                            // processed this run and 301 onwards are only counted and skipped.
                            if (log.isTraceEnabled())
                                log.trace("=>Processing DeliveryPackageResult, number: " + m_recordCount);
    
                            Object o = m_unmarshaller.unmarshal(new StreamSource(new StringReader(xmlStr.toString())), BureauReturnFile.DeliveryPackageResult.class);
                            BureauReturnFile.DeliveryPackageResult deliveryPackageResult =
                                (BureauReturnFile.DeliveryPackageResult)((JAXBElement)o).getValue();
                            processDeliveryPackageResultElement(deliveryPackageResult);
                            
                            // This counts every record handed to
                            // processDeliveryPackageResultElement, including those it rejected, so
                            // rejected records also move the stored position forward and are not
                            // offered again.
                            m_recordsProcessedThisRun++;
                        }
                    }
                }
                // Validate the result count element.
                else if (elementPath.getPath().equals(BRF_DP_RESULT_COUNT_PATH)) {
                    // The count is accepted only while a DeliveryPackageResult is expected. An
                    // out-of-sequence message therefore names DeliveryPackageResult rather than
                    // the count element.
                    if (validElement(BRF_DP_RESULT_PATH, null)) {
                        // The trailer count is compared only during pre-parse, when every result
                        // has been counted.
                        if (m_preParsing) {
                            JAXBElement<BigInteger> jaxbElement =
                                    m_unmarshaller.unmarshal(new StreamSource(new StringReader(xmlStr.toString())), BigInteger.class);
                            BigInteger deliveryPackageResultCount = jaxbElement.getValue();
                            processDeliveryPackageResultCountElement(m_recordCount, deliveryPackageResultCount);
                        }
                        
                        // Check if all records have been processed.
                        if (m_preParsing || m_recordCount == m_recordsProcessedLastRun + m_recordsProcessedThisRun) {
                            m_completedProcessing = true;
                        }
                    }
                }
            }
        }
        catch (JAXBException e) {
            // An error while unmarshalling is an invalid batch error.
            handleInvalidBatchInDom4jParser(getError(102,
                                                     "Failure parsing return (JAXB): " + e.getMessage()), e);
        }
        finally {
            //In order to reduce memory usage in the SDS we will detach the element from the document once we have
            //finished with it.
            element.detach();
        }
    }
    //-----------------------------------------------------------------------

    //Check that we have found an expected element
    private boolean validElement(String thisElement, String nextElement) {
        // After the count element the expectation is null, so any further handled element is
        // reported as out of sequence.
        if (m_expectElement != null && m_expectElement.equals(thisElement)) {
           //It is what we were expecting, set what we expect to see next
           m_expectElement = nextElement;
           return true;
        }
        else { //Out of sequence
            handleInvalidBatchInDom4jParser(getError(102,
                                                     "Invalid Return File: Expecting \"" + m_expectElement +
                                                     "\" element next in file, but found \"" + thisElement + "\" element."));
            return false;
        }

    }

    /**
     * Processes the brf information element and records an invalid batch if it is missing.
     */
    private void processFileInformationElement(FileInfoType fileInformation) {
        if (fileInformation == null) {
            handleInvalidBatchInDom4jParser
                        (getError(102, "Return file is missing the FileInformation element"));
        }
        else if (log.isTraceEnabled()){
            log.trace("FileInformation: instance=" + fileInformation.getFileInstance()
                                        + ", date=" + fileInformation.getFileCreationDate());
        }
    }

    private void processBureauElement(BureauType bureau) {
        try {
            if (bureau == null) {
                handleInvalidBatchInDom4jParser(getError(102, "Return file missing Bureau Id Element."));
            }
            else {
                if (log.isTraceEnabled()) {
                    log.trace("Bureau: scope=" + bureau.getScope() + ", name=" + bureau.getId());
                }
                m_bureau = BureauDestination.locate(m_uow, bureau.getScope(), bureau.getId());
                if (m_bureau == null) {
                    handleInvalidBatchInDom4jParser(getError(300, "No Bureau Destination in SDS for " +
                                                               "bureau destination: bureau=" + bureau.getScope() + "/" + bureau.getId()));
                }
                else {
                    // Because any failure above records an error that makes onEnd skip the rest,
                    // results are processed only after this locator has been set.
                    m_usingLocator = m_bureau.getPackageLocator();
                    m_bureauNotifier.setBureauID(bureau.getScope(), bureau.getId());
                }
            }
        }
        catch (InvalidBureauIdException e) {
            handleInvalidBatchInDom4jParser(getError(300, e.getMessage()));
        }
        catch (MultipleBureauIdException e) {
            // Duplicate bureau destinations are treated as an SDS configuration failure, not as an
            // invalid file.
            handleProcessingFailInDom4jParser("Multiple Bureau Destinations exist in the SDS db for bureau destination: "
                                                                                 +"scope=" + bureau.getScope() + ", "
                                                                                 +"id=" + bureau.getId()
                                                                                 + ", INVALID SDS CONFIGURATION");
        }
    }

    private void processDeliveryPackageResultElement(BureauReturnFile.DeliveryPackageResult result) {
        //Prepopulate the variable so we can use it if we hit an orror
        TrackingReferenceType trn = null;

        try {
            //Check if there is a result ID
            if (result == null) {
                // A missing result rejects the whole batch, not just the record, because no detail
                // exists yet to reject.
                handleInvalidBatchInDom4jParser(getError(102, "Return file missing DeliveryPackageResult Element."));
                return;
            }
            //Create the detail object and store the primary box object
            trn = result.getTrackingReference();
            // The detail must be created before any record-level rejection, because
            // handleInvalidRecordInDom4jParser marks and registers this field. It is overwritten
            // for every processed record.
            bureauReturnRequestDetail =
                new BureauReturnRequestDetail(trn.getId(), genericBureauReturnRequest, 0);

            if (log.isTraceEnabled())
                log.trace("DeliveryPackageResult: TRN: scope=" + trn.getScope() + ", id=" + trn.getId());

            //See if we can locate the Delivery Package
            DeliveryPackage readOnlyPkg = null;
            // A scope that is missing, whether as null or as ScopeNotFoundException, is treated
            // like a missing package: code 200 rejects only this record.
            Scope scope = Scope.locate(m_uow, trn.getScope());
            if (scope == null) {
                BureauError err = getError(200,
                                           "Unable to Locate Delivery Package specified in BureauReturnFile (Invalid Scope): "
                                           + "scope=" + trn.getScope() + ", id=" + trn.getId());
                err.setTRN(trn.getScope(), trn.getId());
                handleInvalidRecordInDom4jParser(err);
                return;
            }

            readOnlyPkg = m_usingLocator.getPackage(m_uow, trn.getId(), scope);
            if (readOnlyPkg == null) {
                BureauError err = getError(200,
                        "Unable to Locate Delivery Package specified in BureauReturnFile: "
                        + "scope=" + trn.getScope() + ", id=" + trn.getId());
                err.setTRN(trn.getScope(), trn.getId());
                handleInvalidRecordInDom4jParser(err);
                return;
            }

            // The validator is chosen from the card platform of the first located package and is
            // then reused for all later records and runs on this instance.
            if (m_returnDataValidator == null) {
                m_returnDataValidator = ReturnDataValidatorFactory.createReturnDataValidator(readOnlyPkg.getCardPlatform());
            }


            //Register the object into the unit of work
            DeliveryPackage dp = (DeliveryPackage)m_uow.registerExistingObject(readOnlyPkg);

            //Process Pass or Fail
            BureauReturnFile.DeliveryPackageResult.Pass pass = result.getPass();
            RejectionType fail = result.getFail();
            // If a result has both Pass and Fail, only Pass is processed.
            if (pass != null) {
                processPass(dp, result, pass);
            }
            else if (fail != null) {
                processFail(dp, result, fail);
                // Count the failure unless the record was already rejected
                if (bureauReturnRequestDetail.getState() != 1) {
                    genericBureauReturnRequest.updateRecordsFailed();
                    bureauReturnRequestDetail.setState(2);
                }
            }
            else {
                handleInvalidBatchInDom4jParser(getError(102, "DeliveryPackageResult had neither Pass or Fail element, invalid result."));
            }
            // The detail is registered for every located result, rejected or not. The early
            // returns above skip this registration.
            m_uow.registerObject(bureauReturnRequestDetail);
        }
        catch (ScopeNotFoundException e) {
            //If we cant find the scope of the record then we might aswell throw the same message as if we couldnt find it.
            BureauError err = getError(200,
                                       "Unable to Locate Delivery Package specified in BureauReturnFile (Scope not found): "
                                       + "scope=" + trn.getScope() + ", id=" + trn.getId());
            err.setTRN(trn.getScope(), trn.getId());
            handleInvalidRecordInDom4jParser(err);
        }
        catch (DuplicateDeliveryPackageException e) {
            handleProcessingFailInDom4jParser("Multiple Delivery Packages exist in the SDS db: "
                                                                                 +"scope=" + trn.getScope() + ", "
                                                                                 +"id=" + trn.getId()
                                                                                 + ", INVALID SDS CONFIGURATION",
                                                                                   e);
        }
    }

    /**
     * intValue keeps only the low 32 bits, so a trailer above Integer.MAX_VALUE is not compared as
     * its true value.
     */
    private void processDeliveryPackageResultCountElement(int totalRecordsFound, BigInteger count) {
        if (count == null) {
            handleInvalidBatchInDom4jParser(getError(102, "Return file missing DeliveryPackageResultCount Element."));
        }
        else {
            if (log.isTraceEnabled())
                log.trace("DeliveryPackageResultCount: expected=" +
                                               count.toString() + ", found=" + totalRecordsFound);
            //Check if the found count matches
            if (totalRecordsFound != count.intValue()) {
                handleInvalidBatchInDom4jParser(getError(104,
                                         "Return file has incorrect record count (expected=" + count.intValue() +
                                         ",found=" + totalRecordsFound + ")"));
            }
            else {
                log.trace ("Number of records processed matches trailer count.");
            }
        }
    }

    /**
     * Results are accepted for packages in DELIVERING, DELIVERED or PARTIALLY_DELIVERED.
     * processFail accepts only DELIVERING and DELIVERED.
     */
    private synchronized void processPass(DeliveryPackage pkg, BureauReturnFile.DeliveryPackageResult result,
                                          BureauReturnFile.DeliveryPackageResult.Pass pass) {
        log.debug (" processPass begin()");
        boolean validationRequired = true;

        //Check that the delivery package is expecting a result
        if (pkg.getState() != DeliveryPackageState.DELIVERING &&
            pkg.getState() != DeliveryPackageState.DELIVERED &&
            pkg.getState() != DeliveryPackageState.PARTIALLY_DELIVERED) {
            BureauError err = getError(202,
                                       "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() +
                                       ", id=" + pkg.getPackageId());
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            handleInvalidRecordInDom4jParser(err);
            return;
        }


        //Setup the delivery package result to pass to the DP
        DeliveryPackageResult dpResult = new DeliveryPackageResult (pkg.getPackageId(), pkg.getScope(), pkg.getClientId() , 0, "Delivery of package to bureau was successful.");
        //Set the personalisation date
        Date date = new Date(result.getCardPersonalisationDate().longValue());
        // The personalisation date is taken as milliseconds since the epoch.
        dpResult.setDateApplied(date);

        //Validate the card personalization date. 
        Calendar cal = Calendar.getInstance();
        // The year is read in the default time zone. Example: a value of 0 is 1 January 1970 in
        // UTC but 31 December 1969 in zones west of UTC, which falls below the 1970 bound and is
        // rejected with 208.
        cal.setLenient(false);
        try{
        	cal.setTime(date);
        	int year = cal.get(Calendar.YEAR);
        	int month = cal.get(Calendar.MONTH);
        	int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        	// Accepted personalisation years are 1970 to 8099 inclusive.
        	if(year < 1970 || year > 8099 ||  month < 0 || month > 11 || dayOfWeek < 1 || dayOfWeek >7){
        		BureauError err = getError(208,
        				"Invalid CardPersonalisationDate "+date.toString()+ " supplied)");
        		err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
        		handleInvalidRecordInDom4jParser(err);
        		return;

        	}
        }
        catch (Exception e){
        	// Any failure while reading the calendar fields is reported with the same code 208 as
        	// an out-of-range date.
        	log.trace("Exception caught while validating the CardPersonalisationDate "+e.toString());
        	BureauError err = getError(208,
        			"Invalid CardPersonalisationDate "+date.toString()+ " supplied)");
        	err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
        	handleInvalidRecordInDom4jParser(err);
        	return;
        }
        

        log.debug (" Del pkg result is created with personalisation date");
        //Set the card ID
        BureauReturnFile.DeliveryPackageResult.Pass.CardIdentifier cardId = pass.getCardIdentifier();
        TrackingReferenceType trn = result.getTrackingReference();


        // check to see if chip id is existing in the input file, if not throw exception.
        if (cardId.getValue() == null || cardId.getValue().equals("")) {
            //throw error - as chip id is required for package result update
            BureauError err = getError(200 ,
                    "Unable to find CardId in the request file)");
            err.setTRN(trn.getScope(), trn.getId());
            handleInvalidRecordInDom4jParser(err);
            return;
       }       
        
        dpResult.addResultDataElement(new EncodingDataStoreElement("ChipId",cardId.getValue()));
        if (log.isDebugEnabled()){
            log.debug (" cardid is set in del pkg result as chipID :" +cardId.getValue());
        }

        //Like and map all production data into one common set of key names
        List productionDataList = pass.getProductionData();
        log.debug (" read productiondata from PASS element");
        //Map all production data
        Map productionDataMap = new HashMap();
        if (productionDataList != null) {
            log.debug (" production data is not null");
            Iterator iter = productionDataList.iterator();
            NVPType nvp = null;
            while (iter.hasNext()) {
                nvp = (NVPType)iter.next();
                // Every production NVP, including the ValidateBRF flag, is stored in the result
                // data. Only the validator map leaves the flag out.
                dpResult.addResultDataElement(new EncodingDataStoreElement(nvp.getName(),nvp.getValue()));

                // check to see if ByPass flag is set to true or false.
                if (nvp.getName().equalsIgnoreCase("ValidateBRF") && nvp.getValue().equalsIgnoreCase("false")) {
                    // ValidateBRF=false (name and value case-insensitive) turns off the production
                    // data validator and all operation result checks below. For duplicate names in
                    // the map the last value wins, while all copies go into the result data.
                    validationRequired = false;
                    continue;
                }
                productionDataMap.put(nvp.getName(),nvp.getValue());
            }
        }
        else {
            log.debug("DeliveryPackageResult has no production data.");
        }
        // read IIN from CID and store in dpResult
        DataStoreElement gpiinElement = pkg.getFulfilmentDataElement("GP.IIN");
        if (gpiinElement != null) {
            String gpiin = (String) gpiinElement.getValue();
            dpResult.addResultDataElement(new EncodingDataStoreElement("GP.IIN",gpiin));
            productionDataMap.put("GP.IIN",gpiin) ;
        }

        if (m_returnDataValidator != null && validationRequired) {
            try {
                 //Validate the data coming through
                log.debug(" calling validator for productiondata");
                m_returnDataValidator.validateProductionData(productionDataMap);
                log.debug(" validation completed");
            }
            catch (ReturnDataValidatorException e) {
                BureauError err = getError(204,
                                           "Invalid Package Results: " + e.getMessage());
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(err);
                return;
            }
        }

        List opResultList = pass.getOperationResults();
        log.debug(" got operations data from PASS element");
        Iterator iter = pkg.getOperations();
        boolean invalidRecord = false;

        // Each package operation must be matched by a returned result with the same operation id
        // and AID, both compared case-insensitively. Matched results are removed from the list, so
        // anything left afterwards was not expected.
        if (opResultList != null && validationRequired) {
            Iterator resultIter = null;
            boolean found = false;

            //There are more than 0 operations
            while (iter.hasNext()) {
                found = false;
                AddOperation operation = (AddOperation)iter.next();

                //Check against the operation results 1 to 1
                resultIter = opResultList.iterator();
                String resultAID = null;
                OperationResult operationResult = null;
                // Only the first result with a matching operation id is considered. If its AID
                // differs, the record is rejected even when a later result with that id has the
                // right AID.
                while (resultIter.hasNext() && !found) {
                    BureauReturnFile.DeliveryPackageResult.Pass.OperationResults opResult =
                        (BureauReturnFile.DeliveryPackageResult.Pass.OperationResults)resultIter.next();
                    resultAID =  null;
                    log.debug(" validating operationId with del pkg data");
                    //Found the id, now check the AIDs match
                    if (opResult.getOperationId().equalsIgnoreCase(operation.getId())) {
                        log.debug(" operationID is found in del pkg");
                        resultAID =  null;
                        if (opResult.getAID() != null) {
                            // The AID bytes are converted over their full length before comparison
                            // with the stored AID string.
                            resultAID = ByteArrayUtilities.ByteBufferToStr(opResult.getAID(), opResult.getAID().length);
                            //If the returned AID is the same as what we expected it to be then add it
                            if (resultAID != null && resultAID.equalsIgnoreCase(operation.getAID())) {
                                if (log.isTraceEnabled()) {
                                    log.trace("Found results for operation: id=" +
                                    operation.getId() + " aid=" + resultAID);
                                }
                                //Add the results
                                operationResult = new OperationResult(true, "Bureau operation successful for AID: " + resultAID);
                                operationResult.setOperationId(operation.getId());
                                dpResult.addOperationResult(operationResult);
                                // The remove goes through the iterator of the list the Pass
                                // element returned, so the leftover check below sees only
                                // unmatched results.
                                resultIter.remove();//Remove it from the iterator so we can check later if there was any additioinal ones
                                found = true;
                            }
                            else { //Didnt get the right AID
                                BureauError err = getError(207,
                                                             "AID does not match original operation AID, invalid return record: "
                                                          +  "result=" + resultAID
                                                          + ", operation=" + operation.getAID());
                                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                                handleInvalidRecordInDom4jParser(err);
                                invalidRecord = true;
                                return;
                            }
                        }
                        else {
                            BureauError err = getError(207,
                                                       "AID of operation in return is INVALID or empty.");
                            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                            handleInvalidRecordInDom4jParser(err);
                            invalidRecord = true;
                            return;
                        }
                    }
                }
                //Check if we found the operation id against an operation
                if (!found) {
                    BureauError err = getError(206,
                                               "No operation results received for operation id=" + operation.getAID());
                    err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                    handleInvalidRecordInDom4jParser(err);
                    invalidRecord = true;
                    return;
                }
            }

            //Check for and unknown additional operations in the brfile
            resultIter = opResultList.iterator();
            if ( resultIter.hasNext() ) {
                log.debug(" unexpected operation results are found in Bureau return file..throw exception");

                BureauError err;
                Object opResultObj = resultIter.next();
                if (opResultObj instanceof BureauReturnFile.DeliveryPackageResult.Pass.OperationResults) {
                    BureauReturnFile.DeliveryPackageResult.Pass.OperationResults opResult = (BureauReturnFile.DeliveryPackageResult.Pass.OperationResults)opResultObj;
                    String errMsg = "Operation results not expected, operation id=" + opResult.getOperationId();
                    log.error(errMsg);
                    err = getError(205,errMsg);
                } else {
                    String errMsg = "Operation results not expected.  Cannot get operationId because opResultObj.getClass()=" + opResultObj.getClass();
                    log.error(errMsg);
                    err = getError(205,errMsg);
                }
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(err);
                invalidRecord = true;
                return;
            }
        }
        else {

            log.debug(" no operation data found in brf return file");

            // Operations were expected but no results were returned. This is not checked when
            // validation is turned off.
            if (iter.hasNext() && validationRequired) {
                log.debug(" ..but del pkg has operation data..throw exception");
                //No operations were sent back, but operations were expected.
                BureauError err = getError(207,
                                           "No operations returned, but operations expected.");
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(err);
                invalidRecord = true;
                return;
            }
            log.debug("No operations expected, no operation results received.");
        }

        //Send the delivery package result off to the DP
        try {
            if (!invalidRecord) {
                log.debug(" passing results to dp..");
                pkg.results(m_uow, dpResult);
            }
        }
        catch (InvalidStateException e) {
            BureauError err = getError(202,
                                       "2 DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() +
                                       ", id=" + pkg.getPackageId());
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            handleInvalidRecordInDom4jParser(err);
            invalidRecord = true;
        }
        catch (InvalidArgumentException e) {
            // An argument the package rejects is reported as a processing failure for the whole
            // file, not as a record rejection.
            invalidRecord = true;
            handleProcessingFailInDom4jParser("DeliveryPackageResult sent to DP is invalid: scope=" + pkg.getScope().getName() +
                                              ", id=" + pkg.getPackageId() + ": " + e.getMessage(),
                                              e);
        }

        //Remove the operations etc from the DP
        if(!invalidRecord) {
            // Fulfilment data, destination data and operations are cleared only after the package
            // accepted the result. GP.IIN has already been read from the fulfilment data above.
            log.debug(" everything went fine..so clean up data in SDS");
            pkg.setFulfilmentData(null);
            pkg.setDestinationSpecificData(null);
            pkg.setOperationsToNull(m_uow);
        }

    }

    private void processFail(DeliveryPackage pkg,
                             BureauReturnFile.DeliveryPackageResult result,
                             RejectionType fail) {
        int bureauCode = fail.getErrorCode().intValue();
        int sdsCode = 9999;
        String message = null;

        //Check that the delivery package is expecting a result
        if (pkg.getState() != DeliveryPackageState.DELIVERING && pkg.getState() != DeliveryPackageState.DELIVERED) {
            // The state is checked before the error code is mapped, so a package in the wrong
            // state is reported with 202 even for an unknown bureau code.
            BureauError err = getError(202,
                                  "3 DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() +
                                  ", id=" + pkg.getPackageId());
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            handleInvalidRecordInDom4jParser(err);
            return;
        }

        //Re-Map the bureau specific errors
        switch (bureauCode) {
            case -200 : message = "Card was not produced due to failure( Description=" + fail.getDescription() + ")";
                        sdsCode = bureauCode; break;
            case -210 : message = "Card was not produced as request was cancelled( Description=" + fail.getDescription() + ")";
                        sdsCode = bureauCode; break;
            default : {
              // Codes -200 and -210 get a fixed message. Codes from -211 down to -299 pass through
              // the bureau's own description and code. Every other code, including -201 to -209
              // and any positive code, rejects the record with 204.
              if ( (bureauCode <= -211) && (bureauCode >= -299) )  {
                //pass the bureau's own description and code through
                message = fail.getDescription()+" " ;
                sdsCode = bureauCode;
              }
              else {
                BureauError err = getError(204,
                                           "Unknown DeliveryPackage failure error: error=" + bureauCode +
                                           ", scope=" + pkg.getScope().getName() + ", id=" + pkg.getPackageId());
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(err);
                return;
              }
            }
        }

        //Setup the delivery package result to pass to the DP
        DeliveryPackageResult dpResult = new DeliveryPackageResult (pkg.getPackageId(),
                                                                    pkg.getScope(),
                                                                    pkg.getClientId() ,
                                                                    sdsCode,
                                                                    message);
        //Set the personalisation date
        dpResult.setDateApplied(new Date(result.getCardPersonalisationDate().longValue()));
        //Send the delivery package result off to the DP
        try {
            // Unlike processPass, the personalisation date is not range-checked here. A 202
            // rejection from this call sets the detail state to 1, so the caller does not count
            // the failure again.
            pkg.results(m_uow, dpResult);
        }
        catch (InvalidStateException e) {
            BureauError err = getError(202,
                                       "4 DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() +
                                       ", id=" + pkg.getPackageId());
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            handleInvalidRecordInDom4jParser(err);
        }
        catch (InvalidArgumentException e) {
            handleProcessingFailInDom4jParser("DeliveryPackageResult sent to DP is invalid: scope=" + pkg.getScope().getName() +
                                              ", id=" + pkg.getPackageId() + ": " + e.getMessage(),
                                              e);
        }
    }

    //-From ErrorHandler-----------------------------------------------------
    /**
     * warning
     * @param saxParseException
     * @throws org.xml.sax.SAXException
     */
    public void warning(SAXParseException saxParseException) throws SAXException {
        // Parser warnings invalidate the batch just like errors.
        handleInvalidBatchInDom4jParser
                    (getError(102, "Invalid Return File (Warning: " +
                      "line=" + saxParseException.getLineNumber() + "," +
                      "col=" + saxParseException.getColumnNumber() + "): " + saxParseException.getMessage()));
    }

    /**
     * error
     * @param saxParseException
     * @throws org.xml.sax.SAXException
     */
    public void error(SAXParseException saxParseException) throws SAXException {
        handleInvalidBatchInDom4jParser
                    (getError(102, "Invalid Return File (Error: " +
                      "line=" + saxParseException.getLineNumber() + "," +
                      "col=" + saxParseException.getColumnNumber() + "): " + saxParseException.getMessage()));
    }

    /**
     * fatalError
     * @param saxParseException
     * @throws org.xml.sax.SAXException
     */
    public void fatalError(SAXParseException saxParseException) throws SAXException {
        handleInvalidBatchInDom4jParser
                    (getError(102, "Invalid Return File (FATAL Error: " +
                      "line=" + saxParseException.getLineNumber() + "," +
                      "col=" + saxParseException.getColumnNumber() + "): " + saxParseException.getMessage()));
    }
    //-----------------------------------------------------------------------

    /**
     * If the error is a fatal internal SDS error we write an error to the log and record a processing failure
     * so the remaining elements are skipped and the failure is thrown after parsing
     * @param msg
     */
    public void handleProcessingFailInDom4jParser(String msg) {
        handleProcessingFailInDom4jParser(msg, null);
    }

    /**
     * If the error is a fatal internal SDS error we write an error to the log and record a processing failure
     * so the remaining elements are skipped and the failure is thrown after parsing
     * @param msg
     * @param e  Exception we can optionally pass in
     */
    public void handleProcessingFailInDom4jParser(String msg, Exception e) {
        if (e != null)
            log.error(msg, e);
        else
            log.error(msg);

        // Only the last processing failure is kept and thrown.
        m_processingFailedException = new ReturnProcessingFailedException(msg+", file="+m_filename);
    }

    /**
     * If the error is a fault in the overall file we write an error to the log and record an invalid batch
     * so the remaining elements are skipped and the failure is thrown after parsing
     * @param error
     */
    public void handleInvalidBatchInDom4jParser(BureauError error) {
        handleInvalidBatchInDom4jParser (error, null);
    }

    /**
     * If the error is a fault in the overall file we write an error to the log and record an invalid batch
     * so the remaining elements are skipped and the failure is thrown after parsing
     * @param error
     * @param e Exception we can optionally pass in
     */
    public void handleInvalidBatchInDom4jParser(BureauError error, Exception e) {
        if (e != null)
            log.error(error.toString(),e);
        else
            log.error(error.toString());

        // This needs m_uow, so it may only be called while parseFile is running. Every call
        // registers a consignment reject and notifies the bureau, but only the last error is kept
        // and thrown.
        m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject(
                genericBureauReturnRequest,
                error.getErrorCode(),
                error.getDescription()));
        notifyError(error);
        m_invalidBatchException = new InvalidBatchReturnException(error.toString());
    }

    /**
     * If the error is a fault in just a record, mark the record as rejected, write an error to the log
     * and notify the bureau of the error, while the parser goes on processing the batch.
     *
     * @param error
     */
    public void handleInvalidRecordInDom4jParser(BureauError error) {
        // Marks the current record with state 1, counts the failure on the request and registers
        // both the request and a reject tied to this record. It relies on
        // bureauReturnRequestDetail having been set for the current record.
        bureauReturnRequestDetail.setState(1);
        genericBureauReturnRequest.updateRecordsFailed();
        m_uow.registerObject(genericBureauReturnRequest);
        m_uow.registerObject(ProviderError.createBureauReturnRecordReject(
                bureauReturnRequestDetail,
                error.getErrorCode(),
                error.getDescription()));
        handleInvalidRecordInDom4jParser(error, null);
    }

    /**
     * If the error is a fault in just a record, write an error to the log
     * and notify the bureau of the error, while the parser goes on processing the batch.
     * @param error
     * @param e Exception we can optionally pass in
     */
    public void handleInvalidRecordInDom4jParser(BureauError error, Exception e) {
        if (e != null)
            log.error(error.toString(), e);
        else
            log.error(error.toString());
        notifyError(error);
    }

    /**
     * See if all records have processed successfully
     */
    public boolean processingComplete() {
        // This is also true right after a pre-parse, until processReturn clears it.
        return m_completedProcessing;
    }

    public BureauDestination getBureauDestination() {
        return m_bureau;
    }

    //Creates a bureau error for this processor
    private BureauError getError(int errorCode, String desc) {
        // Each error is stamped with the time it is created.
        return new BureauError(m_filename, errorCode, new java.util.Date(), desc);
    }
    //Creates a bureau error for this processor
    private BureauError getError(int errorCode, String trn, String desc) {
        return new BureauError(m_filename, errorCode, new java.util.Date(), desc);
    }
    private void notifyError(BureauError err) {
        String msg = "StdReturnInterpreter.notifyError(): Failed to notify bureau";
        try {
            // A failed notification is only logged and never stops processing.
            m_bureauNotifier.notifyError(err);
        }
        catch (NoExternalBureauException nob) {
            log.error(msg + ", no bureau reference.", nob);
        }
        catch (BureauNotificationFailedException bnf) {
            log.error(msg + ", notification failed.", bnf);
        }
    }
}

/*
 * Parses a bureau return file fetched through a BatchReturnRetriever, with a dom4j SAXReader that
 * streams the XML and calls onEnd for each registered child of the root element. onEnd turns each
 * matched element back into XML text, unmarshals the ones it handles into JAXB types with the
 * unmarshaller that generateReturn creates, traces their contents, and then detaches the element
 * so the parsed tree stays small. storeToFile writes the other direction: it appends marshalled
 * objects to a temporary file through one FileWriter kept in a field across calls. Callers open
 * the document with startDocument true, write children in later calls, and finish with endDocument
 * true; closeFile true closes the writer, and the next call reopens the same file in append mode.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.megginson.sax.DataWriter;
import com.oroinc.net.ftp.FTPConnectionClosedException;
import com.evvalio.affinainterface.sds.DeliveryPackageFile;
import com.evvalio.affinainterface.sds.FileInfoType;
import com.evvalio.affinainterface.sds.ObjectFactory;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudestination.BatchReturnRetriever;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A basic (non-transformation based) STD SDS implementation of the
 * <em>ReturnGenerator</em> interface used to process Bureau Return Files
 * (BRFs).
 * <P>
 * The following is a example BRF instance:
 * 
 * <pre>
 *   &lt;DeliveryPackageFile&gt;
 *     &lt;FileInformation fileInstance=&quot;01&quot; fileCreationDate=&quot;2005-02-14&quot;/&gt;
 *     &lt;ProcessType&gt;customerprocessing&lt;/ProcessType&gt;
 *     &lt;IssuingSystem id=&quot;std_sds&quot;/&gt;
 *     &lt;BusinessProduct businessProductType=&quot;living&quot; businessProductCode=&quot;801.100.200&quot;/&gt;
 *     &lt;Bureau bureauId=&quot;0k&quot; deliverySequenceNumber=&quot;1&quot;/&gt;
 *     &lt;StockReference&gt;
 *       &lt;Trn id=&quot;1100084288&quot; scope=&quot;Bureau&quot; typeReference=&quot;Catalog&quot;/&gt;
 *     &lt;/StockReference&gt;
 *     &lt;EncryptionKeys keyOwner=&quot;bureau&quot;&gt;
 *       &lt;Generation keyEncryptionType=&quot;none&quot; dataEncryptionType=&quot;none&quot; hashType=&quot;none&quot;&gt;
 *         &lt;KeyValue&gt;8&lt;/KeyValue&gt;
 *       &lt;/Generation&gt;
 *       &lt;Standard keyEncryptionType=&quot;none&quot; dataEncryptionType=&quot;none&quot; hashType=&quot;none&quot;/&gt;
 *     &lt;/EncryptionKeys&gt;
 *     &lt;DeliveryPackage hashValue=&quot;8x12x12&quot;&gt;
 *       &lt;TrackingReference scope=&quot;Bureau&quot; preferredExternalReference=&quot;yes&quot; provideReferenceSeparately=&quot;yes&quot;&gt;
 *         &lt;Trn id=&quot;1100084356&quot; scope=&quot;Bureau&quot; typeReference=&quot;SDS01&quot;/&gt;
 *         &lt;Trn id=&quot;46622195&quot; scope=&quot;PlasticPersoSystem&quot; typeReference=&quot;PlasticPersoSystem&quot;/&gt;
 *       &lt;/TrackingReference&gt;
 *       &lt;CardOperation type=&quot;addapplication&quot; operationId=&quot;11006305&quot;&gt;
 *         &lt;Profile&gt;6014722290037000&lt;/Profile&gt;
 *         &lt;Application aid=&quot;A00000015100000000&quot; applicationVersion=&quot;undefined&quot; applicationReference=&quot;9&quot;/&gt;
 *         &lt;ServiceCode&gt;101&lt;/ServiceCode&gt;
 *         &lt;ApplicationParameters&gt;
 *           &lt;BuildScript&gt;
 *             &lt;Script publicByteArray=&quot;NPxXyWJbUkFA9WL+P/wtCA==&quot;/&gt;
 *             &lt;Script publicByteArray=&quot;AI6x00IQpLuQOABzwU5Wsg==&quot;/&gt;
 *           &lt;/BuildScript&gt;
 *         &lt;/ApplicationParameters&gt;
 *       &lt;/CardOperation&gt;
 *     &lt;/DeliveryPackage&gt;
 *     &lt;DeliveryPackageCount&gt;1&lt;/DeliveryPackageCount&gt;
 *   &lt;/DeliveryPackageFile&gt;
 * 
 * </pre>
 * 
 */
public class StdReturnGenerator implements ReturnGenerator, ElementHandler,
    ErrorHandler
{
    /**
     * Root element of both the parsed return file and the file that storeToFile writes;
     * storeToFile also writes it as literal text in the closing tag.
     */
    public static final String ROOT_ELEMENT_NAME =
        "DeliveryPackageFile";

    /**
     * dom4j handler paths are absolute from the document root, so each path below is this root
     * plus one child name, for example "/DeliveryPackageFile/DeliveryPackage"; only direct
     * children of the root reach onEnd.
     */
    public static final String BDF_ROOT_PATH =
        "/" + ROOT_ELEMENT_NAME;

    public static final String BDF_FILE_INFO_PATH =
        BDF_ROOT_PATH + "/FileInformation";

    public static final String BDF_PROCESS_TYPE_PATH =
        BDF_ROOT_PATH + "/ProcessType";

    public static final String BDF_ISSUING_SYS_PATH =
        BDF_ROOT_PATH + "/IssuingSystem";

    public static final String BDF_BUS_PROD_PATH =
        BDF_ROOT_PATH + "/BusinessProduct";

    public static final String BDF_BUREAU_PATH =
        BDF_ROOT_PATH + "/Bureau";

    public static final String BDF_STOCK_REF_PATH =
        BDF_ROOT_PATH + "/StockReference";

    public static final String BDF_KEYS_PATH =
        BDF_ROOT_PATH + "/EncryptionKeys";

    public static final String BDF_DELIVERY_PACKAGE_PATH =
        BDF_ROOT_PATH + "/DeliveryPackage";

    public static final String BRF_DELIVERY_PACKAGE_COUNT_PATH =
        BDF_ROOT_PATH + "/DeliveryPackageCount";

    /**
     * Suffix given to the temporary file made by createTempBuildFile.
     */
    private static final String BATCH_FILE_EXT = ".xml";

    /**
     * Temporary file that storeToFile appends to; it is created on the first write, reused by
     * later calls, and deleted when a write fails.
     */
    private File m_brfFilename = null;

    private String m_bdfFilename = null;

    /**
     * Open append writer shared by successive storeToFile calls; null means the next call reopens
     * the file.
     */
    private FileWriter m_fileWriter = null;

    private BatchReturnRetriever m_retriever;

    /**
     * Set by generateReturn before parsing starts; onEnd depends on it, so onEnd must not be
     * called before generateReturn.
     */
    private Unmarshaller m_unmarshaller;

    private Marshaller m_marshaller;

    private ObjectFactory m_objectFactory = new ObjectFactory();

    /**
     * Built on first use by getJAXBContext and reused by every later storeToFile call.
     */
    private JAXBContext m_jaxbContext = null;

    /**
     * Private no args constructor (forcing instantiation to have parameters)
     */
    private StdReturnGenerator() {
    }

    /**
     * Create a new return generator using the specifed batch return retriever
     * to retrieve the batch.
     * 
     * @param retriever
     *            The batch return retriever.
     * @param bdfFilename
     *            The name of the delivery file; stored but not used.
     */
    public StdReturnGenerator(BatchReturnRetriever retriever, String bdfFilename)
    {
        // The retriever is only called in getInputStream, once for each attempt.
        m_retriever = retriever;
        m_bdfFilename = bdfFilename; //  not used anymore
    }

    /**
     * Fetches the return batch from the retriever and retries only when the FTP connection was
     * closed. Up to 6 attempts are made, each failure followed by a 30 second pause, so a run that
     * keeps failing waits about 6 x 30 = 180 seconds. Callers get null when every attempt fails, when
     * the pause is interrupted, or when a RetrieveException or TransportException is raised; those
     * two are logged and never retried.
     */
    private InputStream getInputStream() {
    	InputStream is = null;
    	int noOfRetries = 0;
    	final int max_no_retries = 6;
    	
    	try {
    		while (noOfRetries < max_no_retries) {
					try{
						is = m_retriever.getBatchReturn();
						return is; // no exception occurred
					} catch (FTPConnectionClosedException ftpConnectionClosedException ) {
						noOfRetries++;
						// On the sixth failure no retry message is traced, but the 30 second sleep
						// still runs before the loop ends.
						if (noOfRetries  < max_no_retries) {
							Message.trace(" Workflow re-trying due to problem in FTP server connection.");						
						}
						try {
							Thread.sleep(30000L);
						} 
						catch (Exception e) {		
							// Interrupted: keep the flag and stop retrying.
							Thread.currentThread().interrupt();
							return is;
						}
					}
    		}
    	}
    	catch(RetrieveException re) {
    	      Message.error("RetrieveException: " + re.getMessage(), re);
    	}
    	catch (TransportException te) {
		      Message.error("TransportException: " + te.getMessage(), te);
    	}
		// Reached with null after all attempts fail, or after one of the two retrieval exceptions
		// has been logged.
		return is;
	}

	/**
	 * Appends one fragment of the return document to the temp file: with startDocument it writes
	 * the XML declaration and the opening root tag, elementTag wraps the marshalled object in an
	 * extra element, and endDocument writes the closing root tag. Each call builds a new
	 * DataWriter, so the root tag opened by an earlier call's writer is closed as raw text rather
	 * than through this call's writer. A SAX or IO failure closes and deletes the file and is
	 * rethrown as JAXBException.
	 */
	protected void storeToFile(Object objectToStore, String elementTag, boolean closeFile, boolean startDocument, boolean endDocument) throws JAXBException 
    {

        try {
            // A fresh marshaller is made on every call from the shared context; only the context
            // is cached.
            Marshaller m = getJAXBContext().createMarshaller();
            // The output encoding comes from the "EncodingType" system property (default UTF-8).
            m.setProperty(Marshaller.JAXB_ENCODING, System.getProperty("EncodingType", "UTF-8"));  
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);      
        
            // First use creates the temp file in the default temp directory, because null is
            // passed as the build directory. The append flag means a reopen after closeFile
            // continues the existing file and does not truncate it.
            if (m_fileWriter == null) {
                if (m_brfFilename == null) {
                    createTempBuildFile(null);
                }
                m_fileWriter = new FileWriter(m_brfFilename.getAbsolutePath(), true /*append*/);
            }

            DataWriter writer = new DataWriter(m_fileWriter);
            // Calls that open or close the document indent by 2; middle calls that write only
            // children indent by 4.
            writer.setIndentStep(2);
            if( (! startDocument) && (! endDocument) ) {
            	writer.setIndentStep(4);            	
            }
            
			if (startDocument) {
				writer.startDocument();
				writer.startElement(ROOT_ELEMENT_NAME);
			}
			if (elementTag != null) {
				writer.startElement(elementTag);
			}

			if (objectToStore != null) {
				// Marshalled SAX events pass through MyFilter before they reach the DataWriter.
				MyFilter filter = new MyFilter();
				filter.setContentHandler(writer);
				m.marshal(objectToStore, filter);
			}
			
			if (elementTag != null) {
				writer.endElement(elementTag);
			} else {
				// With no wrapper tag, a newline is written after the content so the next fragment
				// starts on a fresh line.
				m_fileWriter.write("\n");
			}
			
			if(endDocument) {
				// The closing root tag is written before endDocument, so it is the last element
				// text in the file.
				m_fileWriter.write("</"+ROOT_ELEMENT_NAME+">");
				writer.endDocument();
			}
        }
        catch (SAXException e)
        {
            // On a write failure the partial file is closed and deleted, so no half-written return
            // file is left behind, and the caller is told.
            closeFile(true);
            Message.error("SAX Exception: " + e.getMessage(), e);
            throw new JAXBException("SAX Exception: " + e.getMessage(), e);
        }
        catch (IOException ioe)
        {
            closeFile(true);
            Message.error("Error writing to tmp (IOException) file \"" + m_brfFilename + "\": " + ioe.getMessage());
            throw new JAXBException("Error writing to tmp file \"" + m_brfFilename + "\": " + ioe.getMessage(), ioe);
        }
        finally {
            // The catch blocks have closed the file already.
            if (closeFile && m_fileWriter != null) {
                closeFile();
            }
        }
    }

    /**
     * Closes the shared writer and keeps the file on disk.
     */
    private void closeFile()
    {
        closeFile(false /*deleteFile*/);
    }
    
    /**
     * Flushes and closes the writer, logging only a trace if that fails, then clears m_fileWriter
     * so the next storeToFile reopens the file. With deleteFile the file is removed as well, but
     * m_brfFilename keeps the path, so a later append writer would create the file again under the
     * same name.
     */
    private void closeFile(boolean deleteFile)
    {
        try
        {
            m_fileWriter.flush();
            m_fileWriter.close();
        }
        catch (IOException e)
        {
            Message.trace("Unable to close temporary batch file: " + e);
        }
        m_fileWriter = null;
        if (deleteFile) {
            m_brfFilename.delete();
        }
    }

    /**
     * @see ReturnGenerator#generateReturn()
     */
    public void generateReturn()
    {
        
        // Builds the unmarshaller that onEnd uses; it must exist before reader.read is called.
        try {
            JAXBContext jc = JAXBContext.newInstance( "com.evvalio.affinainterface.sds" );
            m_unmarshaller = jc.createUnmarshaller();

            InputStream is = getInputStream();

            SAXReader reader = new SAXReader();
            // the return file comes from outside; do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Handlers are registered for the nine direct children of the root that appear in the
            // example return file; each matching element is passed to onEnd once its end tag has
            // been read.
            reader.addHandler(BDF_FILE_INFO_PATH, this);
            reader.addHandler(BDF_PROCESS_TYPE_PATH, this);
            reader.addHandler(BDF_ISSUING_SYS_PATH, this);
            reader.addHandler(BDF_BUS_PROD_PATH, this);
            reader.addHandler(BDF_BUREAU_PATH, this);
            reader.addHandler(BDF_STOCK_REF_PATH, this);
            reader.addHandler(BDF_KEYS_PATH, this);
            reader.addHandler(BDF_DELIVERY_PACKAGE_PATH, this);
            reader.addHandler(BRF_DELIVERY_PACKAGE_COUNT_PATH, this);
            // Warnings and errors go to the three handler methods below, which only log, so the
            // parser decides whether parsing goes on.
            reader.setErrorHandler(this);

            // Blocks until the whole stream is parsed; all processing happens in the onEnd
            // callbacks during this call.
            reader.read(is);
            
            is.close();			
        }
        catch (JAXBException e)
           {
           // Every failure is logged and not rethrown, so generateReturn returns normally even
           // when the file could not be processed.
           Message.error("JAXBException: " + e.getMessage(), e);
           }
        catch (SAXException se)
        {
            Message.error("SAXException: " + se.getMessage(), se);
        }
        catch (DocumentException de)
        {
            Message.error("DocumentException: " + de.getMessage(), de);
        }
        catch (IOException e) // Could not close stream
        {
            Message.error("Could not close stream: " + e.getMessage(), e);
        }

    }

    /**
     * A no op (and a NOP - no parsing!) - just meeting the demands of dom4j.
     * 
     * @see org.dom4j.ElementHandler#onStart(org.dom4j.ElementPath)
     */
    public void onStart(ElementPath path)
    {

    }

    /**
     * Process the header, delivery package, and delivery package count ELEMENTS
     * only (pruning the DOM tree).
     * 
     * @see org.dom4j.ElementHandler#onEnd(org.dom4j.ElementPath)
     */
    public void onEnd(ElementPath path)
    {
        // The element is detached in the finally block whatever the outcome, so each processed
        // subtree is dropped from the document and memory holds about one top-level element at a
        // time, even with many DeliveryPackage entries.
        Element element;

        element = path.getCurrent();
        
        try
        {   
            // Serialises the element on its own so JAXB can unmarshal it by declared type; for
            // example, the count element becomes "<DeliveryPackageCount>1</DeliveryPackageCount>"
            // and unmarshals to the BigInteger 1.
            StringBuffer xmlStr = new StringBuffer(element.asXML());
            
            Message.trace("->" + path.getPath() + " element found.");

            // Only FileInformation, DeliveryPackage and DeliveryPackageCount are unmarshalled; the
            // other header paths only emit a short trace marker.
            if (path.getPath().equals(BDF_FILE_INFO_PATH))
            {
                FileInfoType info = m_unmarshaller
                        .unmarshal(new StreamSource(new StringReader(xmlStr.toString())), FileInfoType.class).getValue();
                processFileInformationElement(info);
            } else if (path.getPath().equals(BDF_PROCESS_TYPE_PATH)) {
                Message.trace("AA");
            } else if (path.getPath().equals(BDF_ISSUING_SYS_PATH)) {
                Message.trace("BB");
            } else if (path.getPath().equals(BDF_BUS_PROD_PATH)) {
                Message.trace("CC");
            } else if (path.getPath().equals(BDF_BUREAU_PATH)) {
                Message.trace("DD");
            } else if (path.getPath().equals(BDF_STOCK_REF_PATH)) {
                Message.trace("EE");
            } else if (path.getPath().equals(BDF_KEYS_PATH)) {
                Message.trace("FF");
            } else if (path.getPath().equals(BDF_DELIVERY_PACKAGE_PATH)) {
                DeliveryPackageFile.DeliveryPackage pkg = m_unmarshaller
                        .unmarshal(new StreamSource(new StringReader(xmlStr.toString())), DeliveryPackageFile.DeliveryPackage.class).getValue();
                processDeliveryPackageElement(pkg);                
                
            } else if (path.getPath().equals(BRF_DELIVERY_PACKAGE_COUNT_PATH)) {
                BigInteger count = m_unmarshaller
                        .unmarshal(new StreamSource(new StringReader(xmlStr.toString())), BigInteger.class).getValue();

                processDeliveryPackageCountElement(count);
            }
        }
        catch (JAXBException e)
        {
        // A failed unmarshal is logged, and parsing continues with the next element.
        Message.error("JAXBException: " + e.getMessage(), e);
        }
        finally
        {
            // prune the tree
            element.detach();
        }

    }


    /**
     * @param info
     */
    private void processFileInformationElement(FileInfoType info)
    {
        // Only traces the file instance and creation date; a null value is logged as an error.
        try
        {
            if (info == null)
            {
                Message.error("null file info");
            }
            else
            {
                Message.trace("FileInformation: instance=" + info.getFileInstance() + ", date=" + info.getFileCreationDate());
            }

        }
        finally
        {

        }
    }

    /**
     * @param pkg
     */
    private void processDeliveryPackageElement(DeliveryPackageFile.DeliveryPackage pkg)
    {
        try
        {
            TrackingReferenceType trn;
            Iterator iter;

            if (pkg == null)
            {
                Message.error("null delivery package record encountered.");
            }
            else
            {
                // The trace reads the scope and id of the tracking reference, so a package that
                // has no TrackingReference fails here.
                trn = pkg.getTrackingReference();
                Message.trace("DeliveryPackageResult: trn(scope="
                        + trn.getScope() + ",id=" + trn.getId() + ")");
                // Walks the package's card operations in document order with a raw Iterator,
                // casting each entry to CardOperation.
                iter = pkg.getCardOperation().iterator();
                DeliveryPackageFile.DeliveryPackage.CardOperation operation = null;
                while (iter.hasNext())
                {
                    operation = (DeliveryPackageFile.DeliveryPackage.CardOperation) iter.next();
                    operation.getType();
                    operation.getOperationId();
                }

            }

        }
        finally
        {

        }
    }

    /**
     * @param count
     */
    private void processDeliveryPackageCountElement(BigInteger count)
    {
        // Only traces the declared package count; nothing compares it with the number of packages
        // parsed.
        try
        {
            if (count == null)
            {
                Message.error("null dp count");
            }
            else
            {
                Message.trace("DeliveryPackageCount: count=" + count.toString());
            }

        }
        finally
        {

        }
    }

    /**
     * Error handler to report warnings.
     * 
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException e) throws SAXException
    {
        // Warnings are logged at error level too; nothing is rethrown, so parsing continues.
        Message.error("dom4j Warning: " + e.getMessage(), e);
    }

    /**
     * Error handler to report errors.
     * 
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException e) throws SAXException
    {
        // Recoverable errors are logged without throwing, so the parser can continue past them.
        Message.error("dom4j Error: " + e.getMessage(), e);
    }

    /**
     * Error handler to report fatal errors.
     * 
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException e) throws SAXException
    {
        // Nothing is thrown here, but SAX allows the parser to stop after a fatal error anyway.
        Message.error("dom4j Fatal Error: " + e.getMessage(), e);
    }

    /**
     * Created once for the generated package and reused; generateReturn builds its own context
     * separately.
     */
    private JAXBContext getJAXBContext() throws JAXBException {
        if (m_jaxbContext == null) {
            m_jaxbContext = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
        }
        return m_jaxbContext;
    }
    
    /**
     * Names the file "bdf-", then a timestamp down to milliseconds, then "-". createTempFile adds
     * a unique part and ".xml" to that, so two calls in the same millisecond still get different
     * files. A missing or unwritable buildDir falls back to the default temp directory, and
     * storeToFile always passes null.
     */
    private void createTempBuildFile(File buildDir) throws IOException 
    {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between calls.
        DateFormat df = new SimpleDateFormat("yyMMdd-HHmmss-SSS");
        String prefix = "bdf-" + df.format(new Date()) + "-";

        if (buildDir != null) {
            if (! buildDir.isDirectory()) {
                Message.trace("The specified temporary bureau batch build directory does not exist: dir=" + buildDir); 
                buildDir = null;
            }
            else if (! buildDir.canWrite()) {
                Message.trace("The specified temporary bureau batch build directory does exists but is not writable: dir=" + buildDir);
                buildDir = null;
            }
        }
        
        if (buildDir != null) {
            m_brfFilename = File.createTempFile(prefix, BATCH_FILE_EXT, buildDir);    
        }
        else {
            m_brfFilename = File.createTempFile(prefix, BATCH_FILE_EXT);
        }
        
        Message.trace("Usind temporary batch file: " + m_brfFilename);
    }

    /**
     * Returns the single factory created when the instance was built.
     */
    private ObjectFactory getObjectFactory() {
        return m_objectFactory;
    }
    
}

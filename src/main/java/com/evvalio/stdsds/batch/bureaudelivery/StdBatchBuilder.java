/*
 * Builds one XML bureau delivery document in an in-memory buffer from a series of delivery
 * packages, then hands the bytes to a dispatcher or returns them as a string. A constructor checks
 * the bureau and, unless noFileBuild is set, writes the header: file information, process type,
 * bureau, stock reference and the transport keys the batch needs. The header's root element is
 * left open. Each build(pkg, uow) call creates m_deliveryPackage and lets the package visit this
 * builder, so its add operations and fulfilment data fill that shared object; the object is then
 * marshalled, loses its repeated XML declaration, is appended and is counted in m_count. dispatch
 * or dispatchMessage appends the package count and the closing root tag, then flushes and discards
 * the buffer, so the expected order is the constructor, any number of build calls, then one
 * dispatch. buildRecordSingleDeliveryPackage instead returns a complete one-package document as a
 * string rather than writing it to the buffer.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import com.megginson.sax.DataWriter;
import com.oroinc.net.ftp.FTPConnectionClosedException;
import com.evvalio.affinainterface.sds.AIDType;
import com.evvalio.affinainterface.sds.BureauType;
import com.evvalio.affinainterface.sds.CardCategoryType;
import com.evvalio.affinainterface.sds.CardRequestType;
import com.evvalio.affinainterface.sds.DeliveryPackageFile;
import com.evvalio.affinainterface.sds.EncodingType;
import com.evvalio.affinainterface.sds.EncryptionKeyType;
import com.evvalio.affinainterface.sds.EncryptionModeType;
import com.evvalio.affinainterface.sds.FileInfoType;
import com.evvalio.affinainterface.sds.KeyAlgorithmType;
import com.evvalio.affinainterface.sds.NVPType;
import com.evvalio.affinainterface.sds.ObjectFactory;
import com.evvalio.affinainterface.sds.SingleDeliveryPackage;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudestination.BatchBuilder;
import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.BatchDispatcher;
import com.evvalio.sds.bureaudestination.BureauDestination;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.bureaudestination.exception.BadKeyException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.PlatformType;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.FulfilmentDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedElementException;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecureString;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;
import com.evvalio.stdsds.ejbimpl.bureaudelivery.BureauManagerBeanProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import net.aconite.common.cons.Constants;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.xml.sax.SAXException;

/**
 * StdBatchBuilder
 * Class to convert SDS DeliveryPackages to the STD bureau XML delivery format
 */
public class StdBatchBuilder extends BatchBuilder
{
	private static final long serialVersionUID = 1680791072889289278L;
	/**
	 * Key looked up in each DPItem's optional data to fill the fixed SCPMApplication element of a
	 * card operation; when the item has no such entry an empty string is written instead.
	 */
	public static final String SCPM_APPLICATION_DATA_ITEM = "SCPMApplicationName";

	/**
	 * Root element of the batch document. The header writes its start tag and dispatch or
	 * dispatchMessage write its end tag. removeAdditionalHeader and
	 * buildRecordSingleDeliveryPackage cut text by searching for this name, so changing it changes
	 * every one of those cuts.
	 */
	private static final String ROOT_ELEMENT_NAME = "DeliveryPackageFile";
	/**
	 * Root wrapped around the output of convertToXmlSingleDP, which removes a marshaller
	 * declaration found directly after this start tag.
	 */
	private static final String ROOT_ELEMENT_NAME_SINGLE_DP = "SingleDeliveryPackage";

	/**
	 * Only used to strip an extension from the file instance name; batch names made by
	 * createTempBuildFile carry none, so for them the instance is the whole name.
	 */
	private static final String BATCH_FILE_EXT = ".xml";

	/**
	 * Timestamp part of the batch name: two-digit year, month and day, then hours, minutes and
	 * seconds, then milliseconds, in dash-separated groups.
	 */
	private final DateFormat df = new SimpleDateFormat("yyMMdd-HHmmss-SSS");

	/**
	 * Accepted RequestType values, checked before CardRequestType.fromValue is reached, so that an
	 * unknown value is reported as an invalid delivery package.
	 */
	private final String[] requestTypeArray = {"CreateRequest", "RenewRequest", "ReplaceRequest"};
	/**
	 * Accepted MessageStatus values; only "Production" makes StockReference and BusinessProduct
	 * mandatory.
	 */
	private final String[] messageStatusArray = {"Test", "Production"};

	private static final Logger logger = Logger.getLogger(StdBatchBuilder.class);
	
	/**
	 * Field positions in a comma-separated encrypted key value parsed by getBureauKeys: the DGI
	 * list, then either a key id alone or the parent, algorithm, key type and wrapped key data.
	 */
	private static final int DGIS_INDEX=0;
    private static final int PARENT_INDEX=1;
    /**
     * Shares position 1 with PARENT_INDEX because a two-field value carries the key id where a
     * five-field value carries its parent's id.
     */
    private static final int ID_INDEX=PARENT_INDEX;
    private static final int ALGO_INDEX=2;
    private static final int KEYTYPE_INDEX=3;
    private static final int VALUE_INDEX=4;
	/**
	 * Each DGI list entry is a four-character identifier followed by a three-character mode, so
	 * entries start seven characters apart.
	 */
	private static final int DGI_LEN = 4;
	private static final int MODE_LEN = 3;

	/**
	 * Held as the common type. Every bureau-specific step tests instanceof BatchBureau or
	 * DirectBureau and casts, so a bureau of neither kind gets no item builder, no PIN key and no
	 * named keys.
	 */
	private BureauDestination bureau;
	/**
	 * Number of records appended through build(String); written as DeliveryPackageCount when the
	 * batch is finished.
	 */
	private int m_count = 0;
	/**
	 * Card platform read from the constructor's package in setup; selects the required key name
	 * and the DPItem builder for every package built afterwards.
	 */
	private int m_platform = 0;
	/**
	 * Created on first use by getJAXBContext and then reused by this builder for every marshaller.
	 */
	private JAXBContext m_jaxbContext = null;
	private final ObjectFactory m_objectFactory = new ObjectFactory();
	/**
	 * Created on the first storeToFile call; writes the batch in the character encoding from
	 * getEncodingType, which must match the encoding named in the XML declarations.
	 */
	private OutputStreamWriter m_batchFileWriter = null;
	/**
	 * Replaced by createTempBuildFile during initialise; the default only shows up in error
	 * messages when no header was built.
	 */
	private String m_batchFilename = "In-Memory Byte Array";
	
	/**
	 * Holds the whole batch in memory; closeFile(true) sets it to null, after which nothing here
	 * can read the batch.
	 */
	private ByteArrayOutputStream byteArrayOutputStream = null;
	/**
	 * False until the first string is stored; that first string is written untouched and later
	 * ones lose their leading XML declaration.
	 */
	private boolean processedHeader = false;
	/**
	 * The record currently being built. buildJaxbObject creates it before visiting the package,
	 * and visitAddOperation and visitFulfilmentData add to it, so those visits must run only after
	 * it has been created.
	 */
	private DeliveryPackageFile.DeliveryPackage m_deliveryPackage;
	
	/**
	 * Constructor.
	 *
	 * @param pkg
	 * @param bureau
	 * @param buildDir
	 * @throws ExternalProblemException
	 * @throws BadKeyException
	 * @throws InvalidDeliveryPackageException
	 */
	public StdBatchBuilder(DeliveryPackage pkg, BatchBureau bureau, File buildDir, boolean noFileBuild, BigDecimal batchOID)
											throws ExternalProblemException, BadKeyException, InvalidDeliveryPackageException {
		// The base class receives the same arguments first; setup then checks the bureau and
		// records the platform. The header is written only when noFileBuild is false, so with
		// noFileBuild the first string later stored is treated as the header and kept whole.
		super(pkg, bureau, buildDir, noFileBuild, batchOID);
		setup(pkg, bureau, buildDir);
		if(!noFileBuild){
			initialise(pkg, bureau, buildDir, batchOID);
		}
	}

	/**
	 * Same sequence for a DirectBureau; because the declared type here is DirectBureau, the
	 * DirectBureau overloads of setup and initialise are the ones chosen.
	 */
	public StdBatchBuilder(DeliveryPackage pkg, DirectBureau bureau, File buildDir, boolean noFileBuild, BigDecimal batchOID)
			throws ExternalProblemException, BadKeyException, InvalidDeliveryPackageException {
		super(pkg, bureau, buildDir, noFileBuild, batchOID);
		setup(pkg, bureau, buildDir);
		if(!noFileBuild){
			initialise(pkg, bureau, buildDir, batchOID);
		}
	}

	/**
	 * Rejects a null bureau or one without an area and scope, since initialise and the key lookups
	 * read the scope name. buildDir must not be null because its path is logged.
	 */
	private void setup(DeliveryPackage pkg, BatchBureau bureau, File buildDir) throws ExternalProblemException{
		if (bureau==null) {
			throw new ExternalProblemException("BatchBureau is NULL!");
		}
		if (bureau.getArea()==null || bureau.getArea().getScope()==null) {
			throw new ExternalProblemException("BatchBureau id="+bureau.getDestinationId()
					+", is NOT associated with a Scope/Area.");
		}
		this.bureau = bureau;
		// The platform is taken from this package only, so later packages passed to build are
		// handled with this same platform.
		m_platform = pkg.getCardPlatform();
		StringBuilder info = new StringBuilder();
		info.append("StdBatchBuilder setup ok. ");
		info.append("platform=").append(m_platform);
		info.append(" bureau.Area()=").append(bureau.getArea());
		info.append(" Scope=").append(bureau.getScope());
		info.append(" DestinationId=").append(bureau.getDestinationId());
		info.append(" buildDir=").append(buildDir.getAbsolutePath());
		logger.trace(info.toString());
	}
	/**
	 * Same checks as the BatchBureau version without the trace log, so buildDir is not read here.
	 */
	private void setup(DeliveryPackage pkg, DirectBureau bureau, File buildDir) throws ExternalProblemException{
		if (bureau==null) {
			throw new ExternalProblemException("DirectBureau is NULL!");
		}
		if (bureau.getArea()==null || bureau.getArea().getScope()==null) {
			throw new ExternalProblemException("DirectBureau id="+bureau.getDestinationId()
					+", is NOT associated with a Scope/Area.");
		}
		this.bureau = bureau;
		m_platform = pkg.getCardPlatform();
	}

	/**
	 * Validates the package's destination-specific data, names the batch, builds the header object
	 * with its encryption keys and writes it to the buffer with its root element left open. The
	 * validation failures are thrown before anything is named or written.
	 */
	private void initialise(DeliveryPackage pkg, BatchBureau bureau, File buildDir, BigDecimal batchOID) throws ExternalProblemException, BadKeyException,
							InvalidDeliveryPackageException		{
		logger.debug(" ------> initialise");
		String destinationName = bureau.getDestinationId();
		String destinationScope = bureau.getArea().getScope().getName();
		DataStoreElement dse;
		//
		// Start with the mandatory elements
		// If any one is not defined in the DP the exception the transform to halt!!!!!!!
		if ((dse = pkg.getDestinationSpecificData("RequestType"))==null) {
			throw new InvalidDeliveryPackageException("No RequestType specified in DeliveryPackage");
		}
		// RequestType and MessageStatus must both be present; either one missing stops the build
		// before any output exists.
		String requestType = (String) dse.getValue();
		if ((dse = pkg.getDestinationSpecificData("MessageStatus"))==null) {
			throw new InvalidDeliveryPackageException("No MessageStatus specified in DeliveryPackage");
		}
		String messageStatus = (String) dse.getValue();
		//
		// Now the optional elements
		String issuingSystem = "";
		// IssuingSystem is optional and becomes an empty string when absent.
		if ((dse = pkg.getDestinationSpecificData("IssuingSystem"))==null) {
			// It was not defined, leave blank
			issuingSystem = "";
		} else {
			// It was sent in obtain value
			issuingSystem = (String) dse.getValue();
		}
		// StockReference and BusinessProduct start empty and are only looked up for Production.
		String stockReference = "", businessProduct = "";
		// The Production check runs before MessageStatus is validated, so a value such as
		// "production" in lower case skips these lookups and is then rejected by the check below.
		if (messageStatus.equals("Production")) {
			if ((dse = pkg.getDestinationSpecificData("StockReference"))==null) {
				throw new InvalidDeliveryPackageException("No Stock Reference specified in DeliveryPackage");
			}
			stockReference = (String) dse.getValue();
			if ((dse = pkg.getDestinationSpecificData("BusinessProduct"))==null) {
				throw new InvalidDeliveryPackageException("No BusinessProduct specified in DeliveryPackage");
			}
			businessProduct = (String) dse.getValue();
		} else {
			stockReference = "";     // These are only used for Productions so not required for Test.
			businessProduct = "";    // But leave them blank unless supplied.
		}
		//
		// Now finally validate what we popped above
		boolean requestTypeOk = false;
		// Exact, case-sensitive match against the accepted list; for example "RenewRequest" passes
		// and "Renew" throws.
		for (String element : requestTypeArray) {
			if (requestType.equals(element)) {
				requestTypeOk = true;
				break;
			}
		}
		if (!requestTypeOk) {
			throw new InvalidDeliveryPackageException("Invalid RequestType detected in DeliveryPackage, requestType="+requestType);
		}

		boolean messageStatusOk = false;
		for (String element : messageStatusArray) {
			if (messageStatus.equals(element)) {
				messageStatusOk = true;
				break;
			}
		}
		if (!messageStatusOk) {
			throw new InvalidDeliveryPackageException("Invalid MessageStatus detected in DeliveryPackage, messageStatus="+messageStatus);
		}

		// Set the batch name used as file instance
		createTempBuildFile(buildDir,batchOID);
		// By this point createTempBuildFile has set m_batchFilename, so the file instance below is
		// taken from the batch name.
		try {
			DeliveryPackageFile header = getObjectFactory().createDeliveryPackageFile();
			//
			// Set the file info
			FileInfoType fileInfoType = getObjectFactory().createFileInfoType();
			// Creation time in milliseconds since the epoch.
			fileInfoType.setFileCreationDate(BigInteger.valueOf(System.currentTimeMillis()));
			
			// set file instance to be filename w/o extension
			String fileInstance = m_batchFilename;
			// For a name such as "batch.xml" the instance becomes "batch". pos must be above zero,
			// so a name that starts with the extension is kept whole.
			int pos = fileInstance.indexOf(BATCH_FILE_EXT);
			if (pos > 0){
				fileInstance = fileInstance.substring(0, pos);
			}
			fileInfoType.setFileInstance(fileInstance);
			header.setFileInformation(fileInfoType);
			//
			// Now the process type
			DeliveryPackageFile.ProcessType processType = getObjectFactory().createDeliveryPackageFileProcessType();
			// Both values were checked against the accepted lists above, so these conversions only
			// receive listed values.
			processType.setRequestType( CardRequestType.fromValue(requestType) );
			processType.setCategory( CardCategoryType.fromValue(messageStatus) );
			header.setProcessType(processType);
			//
			// Issuing System works in much the same way
			header.setIssuingSystem(issuingSystem);
			//
			// Business product is ready to go
			header.setBusinessProduct(businessProduct);
			//
			// Do the bureau...
			BureauType bureauType = getObjectFactory().createBureauType();
			bureauType.setScope(destinationScope);
			bureauType.setId(destinationName);
			header.setBureau(bureauType);
			//
			// Stock "Reference" is ready too
			header.setStockReference(stockReference);
			/////////////////////////////////////////////////////
			// At this point we include dekeys inline
			/////////////////////////////////////////////////////
			// Get the key list
			List<EncryptionKeyType> keyList = header.getEncryptionKey();

			// The platform decides whether a platform key is needed. The PIN transport key is only
			// considered when one is, and is added when the factory reports the bureau has that
			// key configured.
			String keyName = DPItemBuilderFactory.getRequiredKeyName(m_platform);
			if(keyName != null){
				logger.trace("Adding platform specific key of type \""+keyName+"\" for platform "+PlatformType.getDescription(m_platform));
				keyList.add(createKey(keyName));
				if(this.isPINEncryptionRequired()){//if we send card PIN
					//then we have to send the key that encrypt the PIN
					String pinKeyName = "PinDataTransportKey";
					logger.trace("Adding platform specific key of type \""+pinKeyName+"\" for platform "+PlatformType.getDescription(m_platform));
					keyList.add(createKey(pinKeyName));
				}
			} else {
				logger.trace("No platform specific keys required for platform "+PlatformType.getDescription(m_platform));
			}


			// keyName is still null or the platform key name here (the PIN key has its own name), so
			// "DataTransportKey" is added only when it is not already the platform key and there is
			// encrypted data: each key is listed once.
			if(keyName == null || !keyName.equals("DataTransportKey")) {
				// Any fulfilment element encoded as SecureString makes the data key necessary; see
				// isDataEncryptionRequired.
				if(isDataEncryptionRequired(pkg)) {
					logger.trace("Adding production data key \"DataTransportKey\" as there is fulfilment data to be encrypted.");
					keyList.add(createKey("DataTransportKey"));
				} else {
					logger.trace("No production data to be encrypted, \"DataTransportKey\" not provided.");
				}
			}
			// Convert header to XML and store...
			String tempStrWithHeader = convertToXml(header,null,true,false);
			// removeAdditionalHeader keeps only what lies between the first root start tag,
			// written by DataWriter, and the first root end tag, which closes the marshalled
			// header. This drops the wrapper and the header's own end tag, so the root stays open
			// for the records that follow.
			storeToFile(removeAdditionalHeader(tempStrWithHeader));

		} catch (JAXBException e) {
			Message.alarm("JAXBException: " + e,e);
			throw new ExternalProblemException("Could not create header: " + e);
		} catch ( Exception e) {
			// The catch-all also turns unchecked failures and BadKeyException from createKey into
			// ExternalProblemException, so callers never see BadKeyException from this method.
			logger.error("Exception intializing stdbatchbuilder : " + e,e);
			throw new ExternalProblemException("Could not create header: " + e);
		}
	}
	/**
	 * True only when the bureau is a BatchBureau or DirectBureau and the factory reports a PIN
	 * transport key for it; any other bureau type gives false.
	 */
	private boolean isPINEncryptionRequired() {
		if(bureau instanceof BatchBureau){
			return DPItemBuilderFactory.isPINDataTransportKeyPresent((BatchBureau)bureau);
		} else if(bureau instanceof DirectBureau){
			return DPItemBuilderFactory.isPINDataTransportKeyPresent((DirectBureau)bureau);
		}
		return false;
	}

	/**
	 * Same steps as the BatchBureau version, with extra debug logging of the header text; its
	 * catch-all logs only the message, without the stack trace.
	 */
	private void initialise(DeliveryPackage pkg, DirectBureau bureau, File buildDir, BigDecimal batchOID) throws ExternalProblemException, BadKeyException,
			InvalidDeliveryPackageException		{
		logger.debug("start initialise: " + buildDir.getAbsolutePath());

		String destinationName = bureau.getDestinationId();
		String destinationScope = bureau.getArea().getScope().getName();
		DataStoreElement dse;
		//
		// Start with the mandatory elements
		// If any one is not defined in the DP the exception the transform to halt!!!!!!!
		if ((dse = pkg.getDestinationSpecificData("RequestType"))==null) {
			throw new InvalidDeliveryPackageException("No RequestType specified in DeliveryPackage");
		}
		String requestType = (String) dse.getValue();
		if ((dse = pkg.getDestinationSpecificData("MessageStatus"))==null) {
			throw new InvalidDeliveryPackageException("No MessageStatus specified in DeliveryPackage");
		}
		String messageStatus = (String) dse.getValue();
		//
		// Now the optional elements
		String issuingSystem = "";
		if ((dse = pkg.getDestinationSpecificData("IssuingSystem"))==null) {
			// It was not defined, leave blank
			issuingSystem = "";
		} else {
			// It was sent in obtain value
			issuingSystem = (String) dse.getValue();
		}
		String stockReference = "", businessProduct = "";
		if (messageStatus.equals("Production")) {
			if ((dse = pkg.getDestinationSpecificData("StockReference"))==null) {
				throw new InvalidDeliveryPackageException("No Stock Reference specified in DeliveryPackage");
			}
			stockReference = (String) dse.getValue();
			if ((dse = pkg.getDestinationSpecificData("BusinessProduct"))==null) {
				throw new InvalidDeliveryPackageException("No BusinessProduct specified in DeliveryPackage");
			}
			businessProduct = (String) dse.getValue();
		} else {
			stockReference = "";     // These are only used for Productions so not required for Test.
			businessProduct = "";    // But leave them blank unless supplied.
		}
		//
		// Now finally validate what we popped above
		boolean requestTypeOk = false;
		for (String element : requestTypeArray) {
			if (requestType.equals(element)) {
				requestTypeOk = true;
				break;
			}
		}
		if (!requestTypeOk) {
			throw new InvalidDeliveryPackageException("Invalid RequestType detected in DeliveryPackage, requestType="+requestType);
		}

		boolean messageStatusOk = false;
		for (String element : messageStatusArray) {
			if (messageStatus.equals(element)) {
				messageStatusOk = true;
				break;
			}
		}
		if (!messageStatusOk) {
			throw new InvalidDeliveryPackageException("Invalid MessageStatus detected in DeliveryPackage, messageStatus="+messageStatus);
		}

		// Set the batch name used as file instance
		createTempBuildFile(buildDir,batchOID);
		
		try {
			DeliveryPackageFile header = getObjectFactory().createDeliveryPackageFile();
			logger.debug("header: " + header);
			//
			// Set the file info
			FileInfoType fileInfoType = getObjectFactory().createFileInfoType();
			fileInfoType.setFileCreationDate(BigInteger.valueOf(System.currentTimeMillis()));
			
			// set file instance to be filename w/o extension
			String fileInstance = m_batchFilename;
			int pos = fileInstance.indexOf(BATCH_FILE_EXT);
			if (pos > 0){
				fileInstance = fileInstance.substring(0, pos);
			}
			fileInfoType.setFileInstance(fileInstance);
			header.setFileInformation(fileInfoType);
			//
			// Now the process type
			DeliveryPackageFile.ProcessType processType = getObjectFactory().createDeliveryPackageFileProcessType();
			processType.setRequestType( CardRequestType.fromValue(requestType) );
			processType.setCategory( CardCategoryType.fromValue(messageStatus) );
			header.setProcessType(processType);
			//
			// Issuing System works in much the same way
			header.setIssuingSystem(issuingSystem);
			//
			// Business product is ready to go
			header.setBusinessProduct(businessProduct);
			//
			// Do the bureau...
			BureauType bureauType = getObjectFactory().createBureauType();
			bureauType.setScope(destinationScope);
			bureauType.setId(destinationName);
			header.setBureau(bureauType);
			//
			// Stock "Reference" is ready too
			header.setStockReference(stockReference);
			/////////////////////////////////////////////////////
			// At this point we include dekeys inline
			/////////////////////////////////////////////////////
			// Get the key list
			List<EncryptionKeyType> keyList = header.getEncryptionKey();

			String keyName = DPItemBuilderFactory.getRequiredKeyName(m_platform);
			if(keyName != null){
				logger.trace("Adding platform specific key of type \""+keyName+"\" for platform "+PlatformType.getDescription(m_platform));
				keyList.add(createKey(keyName));
				if(this.isPINEncryptionRequired()){//if we send card PIN
					//then we have to send the key that encrypt the PIN
					String pinKeyName = "PinDataTransportKey";
					logger.trace("Adding platform specific key of type \""+pinKeyName+"\" for platform "+PlatformType.getDescription(m_platform));
					keyList.add(createKey(pinKeyName));
				}
			} else {
				logger.trace("No platform specific keys required for platform "+PlatformType.getDescription(m_platform));
			}


			if(keyName == null || !keyName.equals("DataTransportKey")) {
				if(isDataEncryptionRequired(pkg)) {
					logger.trace("Adding production data key \"DataTransportKey\" as there is fulfilment data to be encrypted.");
					keyList.add(createKey("DataTransportKey"));
				} else {
					logger.trace("No production data to be encrypted, \"DataTransportKey\" not provided.");
				}
			}

			// Convert header to XML and store...
			String tempStrWithHeader = convertToXml(header,null,true,false);

			logger.debug("tempStrWithHeader1:  " + tempStrWithHeader);

			// The stored text is the cut header; tempStrWithHeader itself is not reassigned, so
			// the second log shows the same full text as the first.
			storeToFile(removeAdditionalHeader(tempStrWithHeader));

			logger.debug("tempStrWithHeader2: " + tempStrWithHeader);

		} catch (JAXBException e) {
			Message.alarm("JAXBException: " + e,e);
			throw new ExternalProblemException("Could not create header: " + e);
		} catch ( Exception e) {
			logger.error("Exception @ initialising stdbatchbuilder " + e.getMessage());
			throw new ExternalProblemException("Could not create header: " + e);
		}
	}

	/**
	 * Removes the XML declaration that each marshalled record begins with, so that the batch keeps
	 * only the declaration stored with the header.
	 */
	public String cutAdditionalHeader(String elementString){
		int startHeader = elementString.indexOf("<?xml version=");
		int endHeader = elementString.indexOf("?>");
		if(endHeader != -1 && startHeader != -1 && startHeader != 0){//if element do not start with header info
			String elementAfterHeader = elementString.substring(endHeader + 1, elementString.length());
			String beforeHeader = elementString.substring(0, startHeader - 1);
			elementString = beforeHeader + elementAfterHeader;
		} else if(startHeader == 0){//if element start with header info
			// For a record starting with a declaration and then a newline, the cut starts three
			// characters after the index of "?>": two for "?>" and one for the newline, leaving
			// the text to begin at the record's first element.
			elementString = elementString.substring(endHeader + 3, elementString.length());
		}
		while(elementString.lastIndexOf("\\n") == elementString.length()){
			elementString = elementString.substring(0, elementString.lastIndexOf("\\n") - 1);
		}
		
		return elementString;
	}
	
	/**
	 * Appends a string to the in-memory batch, creating the writer and an 8192-byte initial buffer
	 * on first use. Any failure discards the buffer and is reported as ExternalProblemException
	 * naming m_batchFilename.
	 */
	protected void storeToFile(String elementString) throws ExternalProblemException {
		logger.debug("Enter storeToFile(..)");

		try {
			if (m_batchFileWriter == null) {
				byteArrayOutputStream = new ByteArrayOutputStream(8192);
				m_batchFileWriter = new OutputStreamWriter(byteArrayOutputStream, getEncodingType());
			}
			//TODO: this should be removed ! ----------------- start
			if(processedHeader){
				// Every string after the first has its leading declaration removed; the first one
				// is taken to be the header and kept whole.
				elementString = cutAdditionalHeader(elementString);
			} else {
				processedHeader = true;
			}
			//TODO: this should be removed ! ----------------- end

			if(logger.isDebugEnabled()){
				logger.debug(" *** before writing to a file :" + elementString);
			}
			m_batchFileWriter.write(elementString);
		} catch (IOException ioe) {
			// The buffer is discarded before rethrowing, so after a write failure the batch cannot
			// be dispatched.
			closeFile(true);
			throw new ExternalProblemException("Error writing to tmp (IOException) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + ioe.getMessage());
		} catch ( Exception e) {
			closeFile(true);
			logger.error("@storeToFile " +  e.getMessage());
			throw new ExternalProblemException("Error writing to tmp (IOException) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + e.getMessage());
		}

		logger.trace("Exit storeToFile(..)");
	}

	/**
	 * Marshals an object to a string, optionally preceded by a document start and root start tag
	 * and followed by a root end tag, then makes sure the XML declaration names the encoding. The
	 * DataWriter and the marshaller write to the same StringWriter, so their output appears in
	 * call order.
	 */
	protected String convertToXml(Object objectToStore, String elementTag, boolean startDocument, boolean endDocument ) throws ExternalProblemException {
		Writer strWriter = new StringWriter();
		DataWriter writer = new DataWriter(strWriter);
		try {
			Marshaller m = getJAXBContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_ENCODING, getEncodingType());
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Indent steps only affect what the DataWriter writes; record fragments, with neither
			// flag set, get four.
			writer.setIndentStep(2);
			if (!startDocument && !endDocument) {
				writer.setIndentStep(4);
			}
			if (startDocument) {
				writer.startDocument();
				writer.startElement(ROOT_ELEMENT_NAME);
			}
			// With no object a single newline is written, so the result is not empty.
			if (objectToStore != null) {
				m.marshal(objectToStore, strWriter);
			} else {
				strWriter.write("\n");
			}
			
			// Written directly to the StringWriter so that it closes the root opened by the header
			// in an earlier call.
			if (endDocument) {
				strWriter.write("</"+ROOT_ELEMENT_NAME+">");
				writer.endDocument();
			}
		} catch (JAXBException e) {
			// Any marshalling or writing failure here discards the whole batch buffer, not just
			// this fragment.
			closeFile(true);
			logger.error("storeToFile() JAXB Exception: " + e.getMessage());
			throw new ExternalProblemException("Error writing to tmp (JAXB Exception) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + e.getMessage());
		} catch (SAXException e) {
			closeFile(true);
			logger.error("storeToFile() SAX Exception: " +  e,e);
			throw new ExternalProblemException("Error writing to tmp (SAX Exception) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + e.getMessage());
		} catch (IOException ioe) {
			closeFile(true);
			logger.error("IOEException at convertToXml " +  ioe.getMessage());
			throw new ExternalProblemException("Error writing to tmp (IOException) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + ioe.getMessage());
		} catch ( Exception e) {
			closeFile(true);
			logger.error("Error at convertToXml " +  e.getMessage());
			throw new ExternalProblemException("AF2628 Error writing to tmp (IOException) file \"" + m_batchFilename + "\"  in Std Batch Builder: " + e.getMessage());
		}
		//
		// The following code just inserts the encoding type into the
		// XML declaration, unless it is already there.
		String searchString = "<?xml version=\"1.0\"";
		// For example, <?xml version="1.0" standalone="yes"?> becomes <?xml version="1.0"
		// encoding="UTF-8" standalone="yes"?>: the insert point is one past the search string,
		// just after its following space. Text that already names an encoding right after the
		// version, or has no declaration at the start, is returned unchanged.
		if (strWriter.toString().startsWith(searchString)) {
			String encodingAlreadyThereString = "<?xml version=\"1.0\" encoding=";
			if (strWriter.toString().startsWith(encodingAlreadyThereString)) {
				logger.debug("encoding was not added as it is already there.");
				return strWriter.toString();
			} else {
				String rep = "encoding=\"" + getEncodingType() + "\" ";
				StringBuffer sb = new StringBuffer(strWriter.toString());
				sb.insert(searchString.length()+1,rep);
				logger.trace("Exit convertToXml(..) alt");
				return sb.toString();
			}
		}
		logger.debug("Exit convertToXml(..)");
		logger.trace(" created file output :"+strWriter.toString());
		return strWriter.toString();

	}
	/**
	 * Like convertToXml but with SingleDeliveryPackage as root and an optional wrapper element
	 * around the object. The encoding is inserted without first checking for an existing one, and
	 * a marshaller declaration directly after the root start tag is cut out.
	 */
	protected String convertToXmlSingleDP(Object objectToStore, String elementTag, boolean startDocument, boolean endDocument ) throws ExternalProblemException {
		Writer strWriter = new StringWriter();
		DataWriter writer = new DataWriter(strWriter);
		try {
			Marshaller m = getJAXBContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_ENCODING, getEncodingType());
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			writer.setIndentStep(2);
			if (!startDocument && !endDocument) {
				writer.setIndentStep(4);
			}
			if (startDocument) {
				writer.startDocument();
				writer.startElement(ROOT_ELEMENT_NAME_SINGLE_DP);
			}
			// elementTag opens and closes a wrapper element through the DataWriter around the
			// marshalled object.
			if (elementTag != null) {
				writer.startElement(elementTag);
			}
			if (objectToStore != null) {
				m.marshal(objectToStore, strWriter);
			}
			if (elementTag != null) {
				writer.endElement(elementTag);
			}
			if (endDocument) {
				strWriter.write("</"+ROOT_ELEMENT_NAME_SINGLE_DP+">");
				writer.endDocument();
			}
		} catch (JAXBException e) {
			Message.error("convertToXmlSingleDP() JAXB Exception: " + e,e);
			throw new ExternalProblemException("convertToXmlSingleDP() JAXB Exception: " + e.getMessage());
		} catch (SAXException e) {
			Message.error("convertToXmlSingleDP() SAX Exception: " +  e,e);
			throw new ExternalProblemException("convertToXmlSingleDP() SAXException: " + e.getMessage());
		} catch ( Exception e) {
			Message.error("convertToXmlSingleDP() General Exception: " + e,e);
			throw new ExternalProblemException("convertToXmlSingleDP() General Exception: " + e.getMessage());
		}
		//
		// The following code just inserts the encoding type into the XML declaration
		String searchString = "<?xml version=\"1.0\"";
		// Only text starting with a declaration is changed; anything else is returned as written.
		if (strWriter.toString().startsWith(searchString)) {
			String rep = "encoding=\"" + getEncodingType() + "\" ";
			StringBuffer sb = new StringBuffer(strWriter.toString());
			sb.insert(searchString.length()+1,rep);
			String s = sb.toString();
			// Remove needless element
			String search = "<"+ROOT_ELEMENT_NAME_SINGLE_DP+"><?xml version=";
			if (s.indexOf(search)>-1) {
				// The cut is the marshaller's declaration after the root start tag, up to its "?>".
				int start = s.indexOf(search)+ROOT_ELEMENT_NAME_SINGLE_DP.length()+2;
				int end = s.indexOf("?>", start)+2;
				sb = new StringBuffer(s);
				sb = sb.replace(start,end,"");
				return sb.toString();
			}
			return sb.toString();
		} else {
			return strWriter.toString();
		}

	}

	/**
	* HelperMethod to close the batch writer.
	* @param deleteFile boolean, if true then the writer is closed and the in-memory buffer is discarded.
	*/
	private void closeFile(boolean deleteFile) {
		// Flushing happens in both modes, so closeFile(false) is how the dispatch methods make the
		// buffer complete before reading it. The writer is closed only while a buffer is still
		// held, and an IOException is logged at trace level, not rethrown.
		if (m_batchFileWriter != null) {
			try {
				m_batchFileWriter.flush();
				if (deleteFile) {
					if(byteArrayOutputStream != null){
						m_batchFileWriter.close();
						byteArrayOutputStream = null;
					}
				}
			} catch (IOException e) {
				logger.trace("Unable to close batch file: " + e);
			}
		}
	}

	/**
	 * Builds the record object by visiting the package, marshals it as a fragment and appends it,
	 * counting it once.
	 */
	public void build(DeliveryPackage pkg, UnitOfWork uow) throws VisitFailedException, ExternalProblemException {
		build(convertToXml(buildJaxbObject(pkg, uow), null, false, false));
	}

	/**
	 *	Method called to add in data to the Std batch file..
	 */
	public void build(String pkgRecord) throws ExternalProblemException {
		logger.trace("Enter build(): "+pkgRecord);
		// A null or empty record is refused before anything is written.
		if (pkgRecord == null || pkgRecord.length() <= 0) {
			throw new ExternalProblemException("DP batch record string is NULL or EMPTY!");
		}
		// Just write record to file.
		storeToFile(pkgRecord);
		// Incremented after the store succeeds; a failed store throws first and leaves the count
		// unchanged.
		m_count++;
		logger.trace("Exit build():");
	}

	/**
	 * Returns the marshalled record without storing or counting it, so a caller may append it
	 * later through build(String).
	 */
	public String buildRecord(DeliveryPackage pkg, UnitOfWork uow) throws VisitFailedException, ExternalProblemException {
		return convertToXml(buildJaxbObject(pkg,uow),"DeliveryPackage",false,false);
	}


	/**
	 * Produces a complete document for one package: the header from buildJaxbObjectSingleDPHeader,
	 * the package record, a count of 1 and the closing root tag, joined as a string. Nothing is
	 * written to the batch buffer, and m_deliveryPackage is replaced by this package's record.
	 */
	public String buildRecordSingleDeliveryPackage(DeliveryPackage pkg, UnitOfWork uow) throws VisitFailedException, ExternalProblemException
	{
		logger.trace("Calling the convertToXmlSingleDP for single delivery package");

		String header = convertToXml(buildJaxbObjectSingleDPHeader(pkg,uow),null,true,false);

		logger.info("buildRecordSingleDeliveryPackage - header: " + header);
		//
		String search = "<"+ROOT_ELEMENT_NAME+"><?xml version=";
		// When the marshaller's declaration follows the root start tag directly, both are removed,
		// leaving the DataWriter's declaration followed by the marshalled header element.
		if (header.trim().indexOf(search)>-1) {
			logger.debug("Found 1");
			int start = header.indexOf(search);
			// This cuts the root tag and the declaration after it, up to its "?>". The substring
			// that follows drops the trailing closing root tag, which is "</" plus the root name
			// plus ">" plus one more character.
			int end = header.indexOf("?>", start)+2;
			StringBuffer sb = new StringBuffer(header);
			sb = sb.replace(start,end,"");
			header = sb.substring(0,sb.length()-(1+3+ROOT_ELEMENT_NAME.length()));
		}
		logger.debug("Header -->"+header);
		// The record's own declaration is removed below, so that the result has one declaration at
		// the top.
		String dp = convertToXml(buildJaxbObject(pkg,uow),"DeliveryPackage",false,false);

		search = "<?xml version=";
		if (dp.trim().indexOf(search)>-1) {
			logger.debug("Found 2");
			int start = dp.indexOf(search);
			int end = dp.indexOf("?>", start)+2;
			StringBuffer sb = new StringBuffer(dp);
			sb = sb.replace(start,end,"");
			dp = sb.toString();
		}
		logger.debug("DP -->"+dp);


		// The count is fixed at 1 because the result holds exactly this one package; the closing
		// tag closes the header element whose end tag was dropped above.
		String count = "<DeliveryPackageCount>1</DeliveryPackageCount>\n</"+ ROOT_ELEMENT_NAME + ">";
		logger.debug("header.concat(dp).concat(count): " + header.concat(dp).concat(count));

		return header.concat(dp).concat(count);
	}


	/**
	 * Creates a fresh m_deliveryPackage with a tracking reference made of the package's scope name
	 * and package id, then visits the package so the visit methods below fill it in the order the
	 * package presents its contents.
	 */
	protected Object buildJaxbObject(DeliveryPackage pkg,UnitOfWork uow) throws VisitFailedException, ExternalProblemException
	{
		logger.debug(" in buildJaxbObject");
		logger.debug("pkg id"+pkg.getPackageId());
		try {
			//////////////////////////////////////////////////////////////////
			// The real stuff starts here
			//////////////////////////////////////////////////////////////////
			//
			// Create the deliverypackage
			m_deliveryPackage = getObjectFactory().createDeliveryPackageFileDeliveryPackage();
			//
			// Set tracking reference - same as pkgId.
			TrackingReferenceType trackingReferenceType = getObjectFactory().createTrackingReferenceType();
			trackingReferenceType.setScope(pkg.getScope().getName());
			trackingReferenceType.setId(pkg.getPackageId());
			m_deliveryPackage.setTrackingReference(trackingReferenceType);
			//
			// Visit the pkg.
			pkg.visit(this);
			
		} catch (InvalidArgumentException e) {
			// Invalid arguments and terminal errors from the visit raise alarms and are rethrown
			// as ExternalProblemException; VisitFailedException from the visit methods passes
			// through unchanged.
			Message.alarm("Invalid Arg exception encountered on bureau delivery: " + e.toString());
			throw new ExternalProblemException("Invalid Arg exception encountered on bureau delivery: " + e.toString());
		} catch (CardTerminalException e) {
			Message.alarm("Terminal exception encountered on bureau delivery: " + e.toString());
			throw new ExternalProblemException("Terminal exception encountered on bureau delivery: " + e.toString());
		}
		logger.trace("Exit buildJaxbObject(..)");
		// Wrap the DeliveryPackage in a JAXBElement so that it can be marshalled.
		return new JAXBElement<DeliveryPackageFile.DeliveryPackage>(new QName("", "DeliveryPackage"), DeliveryPackageFile.DeliveryPackage.class, m_deliveryPackage);
	}

	//
	// Methods for the delivery package file with one delivery package
	//
	protected Object buildJaxbObjectSingleDP(DeliveryPackage pkg,UnitOfWork uow) throws VisitFailedException, ExternalProblemException	{
		// Applies the same validation and key rules as the header paths to a
		// SingleDeliveryPackage, adds its tracking reference and visits the package. Each checked
		// failure other than VisitFailedException raises an alarm and is rethrown as
		// ExternalProblemException.
		String destinationName = bureau.getDestinationId();
		String destinationScope = bureau.getArea().getScope().getName();
		logger.debug(" ----> buildJAXBObjectSingleDP");
		try
		{
		DataStoreElement dse;
		//
		// Start with the mandatory elements
		// If any one is not defined in the DP the exception the transform to halt!!!!!!!
		if ((dse = pkg.getDestinationSpecificData("RequestType"))==null) {
			throw new InvalidDeliveryPackageException("No RequestType specified in DeliveryPackage");
		}
		String requestType = (String) dse.getValue();
		if ((dse = pkg.getDestinationSpecificData("MessageStatus"))==null) {
			throw new InvalidDeliveryPackageException("No MessageStatus specified in DeliveryPackage");
		}
		String messageStatus = (String) dse.getValue();
		//
		// Now the optional elements
		String issuingSystem = "";
		if ((dse = pkg.getDestinationSpecificData("IssuingSystem"))==null) {
			// It was not defined, leave blank
			issuingSystem = "";
		} else {
			// It was sent in obtain value
			issuingSystem = (String) dse.getValue();
		}
		String stockReference = "", businessProduct = "";
		if (messageStatus.equals("Production")) {
			if ((dse = pkg.getDestinationSpecificData("StockReference"))==null) {
				throw new InvalidDeliveryPackageException("No Stock Reference specified in DeliveryPackage");
			}
			stockReference = (String) dse.getValue();
			if ((dse = pkg.getDestinationSpecificData("BusinessProduct"))==null) {
				throw new InvalidDeliveryPackageException("No BusinessProduct specified in DeliveryPackage");
			}
			businessProduct = (String) dse.getValue();
		} else {
			stockReference = "";     // These are only used for Productions so not required for Test.
			businessProduct = "";    // But leave them blank unless supplied.
		}
		//
		// Now finally validate what we popped above
		boolean requestTypeOk = false;
		for (String element : requestTypeArray) {
			if (requestType.equals(element)) {
				requestTypeOk = true;
				break;
			}
		}
		if (!requestTypeOk) {
			throw new InvalidDeliveryPackageException("Invalid RequestType detected in DeliveryPackage, requestType="+requestType);
		}

		boolean messageStatusOk = false;
		for (String element : messageStatusArray) {
			if (messageStatus.equals(element)) {
				messageStatusOk = true;
				break;
			}
		}
		if (!messageStatusOk) {
			throw new InvalidDeliveryPackageException("Invalid MessageStatus detected in DeliveryPackage, messageStatus="+messageStatus);
		}

		//////////////////////////////////////////////////////////////////
		// The real stuff starts here
		//////////////////////////////////////////////////////////////////
		//
		// Create the deliverypackage
		SingleDeliveryPackage singleDeliveryPackage = getObjectFactory().createSingleDeliveryPackage();
		//
		// Now the process type
		SingleDeliveryPackage.ProcessType processType = getObjectFactory().createSingleDeliveryPackageProcessType();
		processType.setRequestType( CardRequestType.fromValue(requestType) );
		processType.setCategory( CardCategoryType.fromValue(messageStatus) );
		singleDeliveryPackage.setProcessType(processType);
		//
		// Issuing System works in much the same way
		singleDeliveryPackage.setIssuingSystem(issuingSystem);
		//
		// Business product is ready to go
		singleDeliveryPackage.setBusinessProduct(businessProduct);
		//
		// Do the bureau...
		BureauType bureauType = getObjectFactory().createBureauType();
		bureauType.setScope(destinationScope);
		bureauType.setId(destinationName);
		singleDeliveryPackage.setBureau(bureauType);
		//
		// Stock "Reference" is ready too
		singleDeliveryPackage.setStockReference(stockReference);
		/////////////////////////////////////////////////////
		// At this point we include dekeys inline
		/////////////////////////////////////////////////////
		// Get the key list
		List<EncryptionKeyType> keyList = singleDeliveryPackage.getEncryptionKey();

		String keyName = DPItemBuilderFactory.getRequiredKeyName(m_platform);
		if(keyName != null){
			logger.trace("Adding platform specific key of type \""+keyName+"\" for platform "+PlatformType.getDescription(m_platform));
			keyList.add(createKey(keyName));
			if(this.isPINEncryptionRequired()){//if we send card PIN
				//then we have to send the key that encrypt the PIN
				String pinKeyName = "PinDataTransportKey";
				logger.trace("Adding platform specific key of type \""+pinKeyName+"\" for platform "+PlatformType.getDescription(m_platform));
				keyList.add(createKey(pinKeyName));
			}
		} else {
			logger.trace("No platform specific keys required for platform "+PlatformType.getDescription(m_platform));
		}

		if ((keyName == null || !keyName.equals("DataTransportKey")) && (keyName == null || !keyName.equals("DataTransportKey"))) {
			// As in the header paths, DataTransportKey is added at most once.
			if(isDataEncryptionRequired(pkg)) {
				// Adding the production data key
				logger.trace("Adding production data key \"DataTransportKey\" as there is fulfilment data to be encrypted.");
				keyList.add(createKey("DataTransportKey"));
			} else {
				logger.trace("No production data to be encrypted, \"DataTransportKey\" not provided.");
			}
		}

		// Create the delivery package tracking reference
		TrackingReferenceType trackingReferenceType = getObjectFactory().createTrackingReferenceType();
		// The tracking reference pairs the package's scope name with its package id.
		trackingReferenceType.setScope(pkg.getScope().getName());
		trackingReferenceType.setId(pkg.getPackageId());
		singleDeliveryPackage.setTrackingReference(trackingReferenceType);
		
		//	Now finally build everything else
		//
		// Visit the pkg.
		pkg.visit(this);

		// Returned without a JAXBElement wrapper, unlike buildJaxbObject.
		return singleDeliveryPackage;

		} catch (JAXBException e) {
			Message.alarm("JAXBException: " + e,e);
			throw new ExternalProblemException("Could not create build package: " + e);
		} catch (InvalidArgumentException e) {
			Message.alarm("Invalid Arg exception encountered on bureau delivery: " + e.toString());
			throw new ExternalProblemException("Invalid Arg exception encountered on bureau delivery: " + e.toString());
		} catch (CardTerminalException e) {
			Message.alarm("Terminal exception encountered on bureau delivery: " + e.toString());
			throw new ExternalProblemException("Terminal exception encountered on bureau delivery: " + e.toString());
		} catch (BadKeyException bke){
			Message.alarm("BadKeyException  exception encountered on bureau delivery: " + bke.toString());
			throw new ExternalProblemException("BadKeyException exception encountered on bureau delivery: " + bke.toString());
		} catch (InvalidDeliveryPackageException bke){
			Message.alarm("InvalidDeliveryPackageException  exception encountered on bureau delivery: " + bke.toString());
			throw new ExternalProblemException("InvalidDeliveryPackageException exception encountered on bureau delivery: " + bke.toString());
		}
	}
	
	/**
	 * Building the header of the xml file
	 */
	protected Object buildJaxbObjectSingleDPHeader(DeliveryPackage pkg,UnitOfWork uow) throws VisitFailedException, ExternalProblemException	{
		// Builds the same header object as initialise, without naming a batch or writing anything,
		// and uses the package id as the file instance. Key and package check failures raise
		// alarms and are rethrown as ExternalProblemException.
		String destinationName = bureau.getDestinationId();
		String destinationScope = bureau.getArea().getScope().getName();
		logger.debug(" ---> buildJaxbObjectSingleDPHeader");

		DeliveryPackageFile header = null;

		try{
			//
			// Start with the mandatory elements
			// If any one is not defined in the DP the exception the transform to halt!!!!!!!
			DataStoreElement dse;
			if ((dse = pkg.getDestinationSpecificData("RequestType"))==null) {
				throw new InvalidDeliveryPackageException("No RequestType specified in DeliveryPackage");
			}
			String requestType = (String) dse.getValue();
			if ((dse = pkg.getDestinationSpecificData("MessageStatus"))==null) {
				throw new InvalidDeliveryPackageException("No MessageStatus specified in DeliveryPackage");
			}
			String messageStatus = (String) dse.getValue();
			//
			// Now the optional elements
			String issuingSystem = "";
			if ((dse = pkg.getDestinationSpecificData("IssuingSystem"))==null) {
				// It was not defined, leave blank
				issuingSystem = "";
			} else {
				// It was sent in obtain value
				issuingSystem = (String) dse.getValue();
			}
			String stockReference = "", businessProduct = "";
			if (messageStatus.equals("Production")) {
				if ((dse = pkg.getDestinationSpecificData("StockReference"))==null) {
					throw new InvalidDeliveryPackageException("No Stock Reference specified in DeliveryPackage");
				}
				stockReference = (String) dse.getValue();
				if ((dse = pkg.getDestinationSpecificData("BusinessProduct"))==null) {
					throw new InvalidDeliveryPackageException("No BusinessProduct specified in DeliveryPackage");
				}
				businessProduct = (String) dse.getValue();
			} else {
				stockReference = "";     // These are only used for Productions so not required for Test.
				businessProduct = "";    // But leave them blank unless supplied.
			}
			//
			// Now finally validate what we popped above
			boolean requestTypeOk = false;
			for (String element : requestTypeArray) {
				if (requestType.equals(element)) {
					requestTypeOk = true;
					break;
				}
			}
			if (!requestTypeOk) {
				throw new InvalidDeliveryPackageException("Invalid RequestType detected in DeliveryPackage, requestType="+requestType);
			}

			boolean messageStatusOk = false;
			for (String element : messageStatusArray) {
				if (messageStatus.equals(element)) {
					messageStatusOk = true;
					break;
				}
			}
			if (!messageStatusOk) {
				throw new InvalidDeliveryPackageException("Invalid MessageStatus detected in DeliveryPackage, messageStatus="+messageStatus);
			}

			header = getObjectFactory().createDeliveryPackageFile();
			//
			// Set the file info
			FileInfoType fileInfoType = getObjectFactory().createFileInfoType();
			fileInfoType.setFileCreationDate(BigInteger.valueOf(System.currentTimeMillis()));
			
			// set file instance to be the package id w/o extension
			String fileInstance = pkg.getPackageId();
			// For a package id such as "pkg7.xml" the instance becomes "pkg7"; ids without the
			// extension are used whole.
			int pos = fileInstance.indexOf(BATCH_FILE_EXT);
			if (pos > 0){
				fileInstance = fileInstance.substring(0, pos);
			}
			fileInfoType.setFileInstance(fileInstance);
			header.setFileInformation(fileInfoType);
			//
			// Now the process type
			DeliveryPackageFile.ProcessType processType = getObjectFactory().createDeliveryPackageFileProcessType();
			processType.setRequestType( CardRequestType.fromValue(requestType) );
			processType.setCategory( CardCategoryType.fromValue(messageStatus) );
			header.setProcessType(processType);
			//
			// Issuing System works in much the same way
			header.setIssuingSystem(issuingSystem);
			//
			// Business product is ready to go
			header.setBusinessProduct(businessProduct);
			//
			// Do the bureau...
			BureauType bureauType = getObjectFactory().createBureauType();
			bureauType.setScope(destinationScope);
			bureauType.setId(destinationName);
			header.setBureau(bureauType);
			//
			// Stock "Reference" is ready too
			header.setStockReference(stockReference);
			/////////////////////////////////////////////////////
			// At this point we include dekeys inline
			/////////////////////////////////////////////////////
			// Get the key list
			List<EncryptionKeyType> keyList = header.getEncryptionKey();

			String keyName = DPItemBuilderFactory.getRequiredKeyName(m_platform);
			if(keyName != null){
				logger.trace("Adding platform specific key of type \""+keyName+"\" for platform "+PlatformType.getDescription(m_platform));
				keyList.add(createKey(keyName));
				if(this.isPINEncryptionRequired()){//if we send card PIN
					//then we have to send the key that encrypt the PIN
					String pinKeyName = "PinDataTransportKey";
					logger.trace("Adding platform specific key of type \""+pinKeyName+"\" for platform "+PlatformType.getDescription(m_platform));
					keyList.add(createKey(pinKeyName));
				}
			} else {
				logger.trace("No platform specific keys required for platform "+PlatformType.getDescription(m_platform));
			}


			if(keyName == null || !keyName.equals("DataTransportKey")) {
				if(isDataEncryptionRequired(pkg)) {
					logger.trace("Adding production data key \"DataTransportKey\" as there is fulfilment data to be encrypted.");
					keyList.add(createKey("DataTransportKey"));
				} else {
					logger.trace("No production data to be encrypted, \"DataTransportKey\" not provided.");
				}
			}

		} catch (JAXBException e) {
			Message.alarm("JAXBException: " + e,e);
			throw new ExternalProblemException("Could not create build package: " + e);
		} catch (BadKeyException bke){
			Message.alarm("BadKeyException  exception encountered on bureau delivery: " + bke.toString());
			throw new ExternalProblemException("BadKeyException exception encountered on bureau delivery: " + bke.toString());
		} catch (InvalidDeliveryPackageException bke){
			Message.alarm("InvalidDeliveryPackageException  exception encountered on bureau delivery: " + bke.toString());
			throw new ExternalProblemException("InvalidDeliveryPackageException exception encountered on bureau delivery: " + bke.toString());
		}

		logger.debug("header at the end of buildJaxbObjectSingleDPHeader: " + header);

		return header;
	}

	/**
	 * Picks a DPItem builder for the platform and bureau, builds the item, and turns it into a
	 * card operation with its type, id, SCPM application, AIDs and images, which is appended to
	 * m_deliveryPackage. An image of type GPCommonInstallPDI also adds the bureau keys carried in
	 * the operation's platform-specific data to the package's key list.
	 */
	public boolean visitAddOperation(AddOperation add) throws VisitFailedException, ExternalProblemException
	{		
		try {
			///////////////////////////
			//
			// For each request we try and build the appropriate DPItemBuilder object
			//
			// Get an object to build the DPItem
			DPItemBuilder builder = null;
			if(bureau instanceof BatchBureau){
				builder = DPItemBuilderFactory.createDPItemBuilder(m_platform, (BatchBureau) bureau);
			} else if(bureau instanceof DirectBureau){
				builder = DPItemBuilderFactory.createDPItemBuilder(m_platform, (DirectBureau) bureau);
			}
			// No builder means the platform is not supported for this bureau, or the bureau is
			// neither kind, and the visit fails.
			if (builder==null) {
				throw new VisitFailedException("Invalid operation: operations of type "+PlatformType.getDescription(m_platform)+" are not supported for this bureau.");
			}
			// Build the DPItem, all calls to DP items should be made through this now
			DPItem dpItem = builder.build(add);
			///////////////////////////
			//
			// Create CardOperation JAXB object
			DeliveryPackageFile.DeliveryPackage.CardOperation cardOp = getObjectFactory().createDeliveryPackageFileDeliveryPackageCardOperation();
			// Now we set the type using the dpItemType
			cardOp.setType( dpItem.getType() );
			// Now the id
			cardOp.setOperationId(add.getId());
			// Now the SCPMApplication which is a fixed element
			String SCPMApplication = dpItem.getOptDataValue(SCPM_APPLICATION_DATA_ITEM);
			if(SCPMApplication == null){
				SCPMApplication = "";
			}
			cardOp.setSCPMApplication(SCPMApplication);
			//
			// Now the aid's
			List<AIDType> aidList = cardOp.getAID();
			// AID values come back as strings and are converted to bytes with
			// ByteArrayUtilities.byteify.
			Iterator iter = dpItem.getAidNames();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				String value = dpItem.getAidValue(name);
				AIDType aid = getObjectFactory().createAIDType();
				aid.setName(name);
				aid.setValue(ByteArrayUtilities.byteify(value)); 
				aidList.add(aid);
			}
			//
			// Finally the images (reset the iter and loop)
			List<DeliveryPackageFile.DeliveryPackage.CardOperation.Image> imageList = cardOp.getImage();
			iter = dpItem.getImageNames();
			
			while (iter.hasNext()) {
				String type = (String) iter.next();
				DeliveryPackageFile.DeliveryPackage.CardOperation.Image image = getObjectFactory().createDeliveryPackageFileDeliveryPackageCardOperationImage();
				image.setImageType(type);
				image.setValue(dpItem.getImageValue(type));
				// Image values are passed through as strings and labelled HEX_STRING.
				image.setEncoding(EncodingType.HEX_STRING);
				imageList.add(image);
				
				// Only this image type triggers key parsing; the parsed keys go on the delivery
				// package, not on the card operation.
				if (type.equals("GPCommonInstallPDI")) {
					Collection<EncryptionKeyType> bureauKeys = getBureauKeys(add.getPlatformSpecificData());
					
					if (bureauKeys != null) {
						for (EncryptionKeyType kek : bureauKeys)
							m_deliveryPackage.getEncryptionKey().add(kek);
					} else {
						logger.warn("No EncryptionKey is added to the Delivery Package, " +
								"as either no DGI is encrypted or old DeliveryPackage is used.");
					}
				}
			}
			
			//
			// Finally add the created CardOperation to the CardOperation list
			List cardOpList = m_deliveryPackage.getCardOperation();
			// The card operation is added only after all its images, so a failure part-way leaves
			// the package without it.
			cardOpList.add(cardOp);
			
		} catch (com.evvalio.sds.exception.InvalidArgumentException e) {
			logger.trace("Inside InvalidArgumentException of visitadd " + e.toString());
			throw new VisitFailedException("VisitAddOperation failed: " + e,e);
		} catch (DispatchException e){
			throw new VisitFailedException("VisitAddOperation failed to build images: " + e,e);
		} catch (KeyNotFoundException e) {
			// A missing key is reported as an external problem rather than a visit failure.
			throw new ExternalProblemException("A required key was not found: " + e);
		}
		return true;
	}
	
	/**
	 * Parses each encrypted key named in Constants.ENCRYPTION_KEY_NAMES from the data store and
	 * returns the top-level keys, with wrapped child keys nested under their parents. Names absent
	 * from the store are skipped.
	 */
	private Collection<EncryptionKeyType> getBureauKeys(DataStore dataStore) throws VisitFailedException {
		HashMap<String, EncryptionKeyType> encKeys = new HashMap<String, EncryptionKeyType>(Constants.ENCRYPTION_KEY_NAMES.length);
		
		// Names are processed in the array's order, so a parent key must come earlier than any key
		// that refers to it.
		for (String keyName : Constants.ENCRYPTION_KEY_NAMES) {
			if (dataStore.getElement(keyName) == null)
				logger.debug("Could not get " + keyName);
			else {
				Object encryptedKeyValue = dataStore.getElement(keyName).getValue();
				
				String[] keyData;
				// A byte array value is turned into hex text without spaces before splitting; a
				// value that is neither that nor a String fails the visit.
				if (encryptedKeyValue instanceof byte[]) {
					logger.info("Can this ever happen? encryptedKeyValue instanceof byte[]: "+ByteArrayUtilities.stringify_nospaces((byte[])encryptedKeyValue));
					keyData = ( ByteArrayUtilities.stringify_nospaces((byte[])encryptedKeyValue) ).split(",");
				} else if (encryptedKeyValue instanceof String){
					logger.debug("encryptedKeyValue instanceof String" + encryptedKeyValue);
					keyData = ((String)encryptedKeyValue).split(",");
				} else {
					throw new VisitFailedException("encryptedKeyValue is of unexpected class: "+encryptedKeyValue);
				}
				//Format of the key data:
				//	<DGI list>,<parent>,<KeyAlgorithm>,<KeyType>,<wrappedKeyData>
				//	or <DGI list>,<keyId>
				//	where the DGI list is a sequence of 4 char DGI followed by 3 char mode (ECB/CBC)

				EncryptionKeyType encKey = getObjectFactory().createEncryptionKeyType();
				// For example, "0101ECB0202CBC" gives DGI "0101" with ECB and DGI "0202" with CBC,
				// stepping seven characters each time; the list length must be a multiple of
				// seven.
				for(int i=0; i<keyData[DGIS_INDEX].length(); i+=(DGI_LEN+MODE_LEN)){
					EncryptionKeyType.DGI dgi = getObjectFactory().createEncryptionKeyTypeDGI();
					dgi.setIdentifier(keyData[DGIS_INDEX].substring(i, i+DGI_LEN));
					String mode = keyData[DGIS_INDEX].substring(i+DGI_LEN, i+DGI_LEN+MODE_LEN);
					if(mode.equals("ECB")){
						dgi.setMode(EncryptionModeType.ECB);
					} else if(mode.equals("CBC")){
						dgi.setMode(EncryptionModeType.CBC);
					} else {
						throw new VisitFailedException("Expected ECB or CBC. " + "Unsupported mode="+mode);
					}
					encKey.getDGI().add(dgi);
				}

				// A two-field value defines a top-level key identified by its id under the
				// bureau's scope; it is stored by id so later five-field values can name it as
				// parent.
				if(keyData.length == 2){//If there are two elements then it is a keyId with no parent.
					String keyId = keyData[ID_INDEX];
					logger.info("Put EncryptionKey without parent to DeliveryPackage keyId=" + keyId);
					encKey.setScope(bureau.getScope().getName());
					encKey.setId(keyId);
					encKeys.put(keyId, encKey);
				} else if(keyData.length == 5){
					// A five-field value is a wrapped child key; only its parent is stored in the
					// map, so it reaches the result only through the parent's key list.
					encKey.setEncryptedValue(keyData[VALUE_INDEX]);
					EncryptionKeyType parent = encKeys.get(keyData[PARENT_INDEX]);
					if(parent == null) {
						throw new VisitFailedException("Key "+encKey+" refers to parent "+keyData[PARENT_INDEX]
								+"; but unfortunately this parent is not yet defined.");
					}
					logger.info("Put EncryptionKey under parent=" + parent.getId());
					// Child keys are marked ECB; algorithm "2" maps to DES_2_EDE, and any other
					// value leaves the algorithm unset after a warning.
					encKey.setMode(EncryptionModeType.ECB);
					if(keyData[ALGO_INDEX].equals("2")){
						encKey.setKeyAlgorithm(KeyAlgorithmType.DES_2_EDE);
					} else {
						logger.warn("Unexpected algorithm="+keyData[ALGO_INDEX]);
					}
					encKey.setKeyType(keyData[KEYTYPE_INDEX]);
					parent.getEncryptionKey().add(encKey);
				} else {
					throw new VisitFailedException("EncryptionKey " + encryptedKeyValue + " is not of form <DgiList>,<parent>,<KeyAlgorithm>,<KeyType>,<wrappedKeyData> " +
							"and also not of form <DgiList>,<keyId>.");
				}
			}
		}
		// Only top-level keys are returned; the collection is a view of the map's values.
		return encKeys.values();
	}

	/**
	 * Any delete operation in a package fails the whole visit, since this bureau format has no
	 * delete.
	 */
	public boolean visitDeleteOperation(DeleteOperation delete)	throws VisitFailedException {
		Message.error("reached invalid method visitDeleteOperation in StdBatchBuilder");
		throw new VisitFailedException("DeliveryPackage contains a DELETE operation, this is NOT VALID for an Std bureau.");
	}

	/**
	 * Command operations add nothing to the output and report success.
	 */
	public boolean visitCommandOperation(CommandOperation command) throws VisitFailedException {
		logger.trace("StdBatchBuilder.visitCommandOperation(): Command Id ="+command.getId()+", ignoring.");
		return true;
	}

	/**
	 * Copies each fulfilment data element into the record's card production data. SecureString
	 * values are re-encrypted under a transport key; GP.CDK keys are enciphered and followed by a
	 * KCV entry when the bureau requires keys in the package; GP.CIN is labelled hex; anything
	 * else is written as plain text.
	 */
	public boolean visitFulfilmentData(FulfilmentDataStore fulfilmentDataStore)	throws VisitFailedException, ExternalProblemException {
		MIEncryptedKey transportKey = null;
		boolean keysRequired = false;
		try {
			List<NVPType> prodDataList = m_deliveryPackage.getCardProductionData();
			Iterator iter = fulfilmentDataStore.getElements();
			while (iter.hasNext()) {
				// Reset for each element so a PIN key chosen for one element is not reused for the
				// next.
				transportKey = null;
				FulfilmentDataStoreElement element = (FulfilmentDataStoreElement) iter.next();
				String name = element.getName();
				NVPType nvp = getObjectFactory().createNVPType();
				if (element.getValue() instanceof SecureString) {
					nvp.setName(name);
					// A PIN element uses the PIN transport key when the bureau has one, and
					// otherwise falls back to the data transport key below.
					if("PIN".equals(name)){
						logger.trace("Note this is a special case of SecureString "+
								"and is sometimes encrypted under a different key");
						if(bureau instanceof BatchBureau){
							transportKey = DPItemBuilderFactory.getPINDataTransportKey((BatchBureau) bureau);
						} else if(bureau instanceof DirectBureau){
							transportKey = DPItemBuilderFactory.getPINDataTransportKey((DirectBureau) bureau);
						}
					}
					if(transportKey == null){
						if(bureau instanceof BatchBureau){
							transportKey = DPItemBuilderFactory.getDataTransportKey((BatchBureau) bureau);
						} else if(bureau instanceof DirectBureau){
							transportKey = DPItemBuilderFactory.getDataTransportKey((DirectBureau) bureau);
						}
					}
					SecureString sString = (SecureString) element.getValue();
					SecureString transportString = sString.reEncrypt(transportKey);
					// A null result from reEncrypt is written as an empty value rather than
					// skipped.
					if (transportString == null) {
						nvp.setValue("");
					} else {
						nvp.setValue(transportString.getEncryptedValue());
					}
					nvp.setEncoding(EncodingType.HEX_STRING);
					prodDataList.add(nvp);
				} else {
					// GP.CDK entries are dropped entirely when the bureau does not require keys in
					// the package.
					if(name.startsWith("GP.CDK")){//If it is key, then try to replace the key by vault key.
						if(transportKey == null){
							if(bureau instanceof BatchBureau){
								transportKey = DPItemBuilderFactory.getDataTransportKey((BatchBureau) bureau);
							} else if(bureau instanceof DirectBureau){
								transportKey = DPItemBuilderFactory.getDataTransportKey((DirectBureau) bureau);
							}
						}
						if(bureau instanceof BatchBureau){
							keysRequired = ((BatchBureau) bureau).getKeysRequiredInDP();
						} else if(bureau instanceof DirectBureau){
							keysRequired = ((DirectBureau) bureau).getKeysRequiredInDP();
						}
						if(keysRequired) {
							nvp.setName(name);
							try {
								SCIKey toEnc = (SCIKey)element.getValue();
								// The whole key is wrapped as one fragment at offset 0 so the
								// encipher call takes its data from the key object.
								SCIFragmentSet sfs = new SCIFragmentSet(
										toEnc,
										new SCIFragOffset(0, SCIFragmentType.WHOLE));
								SCIFragmentSetArray sfsa = new SCIFragmentSetArray(sfs);
								AffinaSCI sci = AffinaSCILocator.locate();
								// The check value is computed from the key before enciphering and
								// stored as a separate entry with ".KCV" appended to the name, for
								// example GP.CDK1 followed by GP.CDK1.KCV.
								byte[] kcv = sci.calculateKeyCheckValue(toEnc);
								//vault interprets ciphertext as rawvalue with padding included -- so we need a padding of the whole key
								byte[] result = sci.buildEncipher(new byte[toEnc.getKeyValue().length], transportKey, CipherMode.ECB, new byte[8], sfsa);
								if (result == null) {
									nvp.setValue("");
								} else {
									nvp.setValue(ByteArrayUtilities.stringify_nospaces(result));
								}
								nvp.setEncoding(EncodingType.HEX_STRING);
								prodDataList.add(nvp);
								NVPType kcvNvp = getObjectFactory().createNVPType();
								kcvNvp.setName(name+".KCV");
								if (kcv == null) {
									kcvNvp.setValue("");
								} else {
									kcvNvp.setValue(ByteArrayUtilities.stringify_nospaces(kcv));
								}
								kcvNvp.setEncoding(EncodingType.HEX_STRING);
								prodDataList.add(kcvNvp);
							} catch (SCILocatorException t) {
								throw new ExternalProblemException("VisitFulfilmentData: " + "Unable to locate SCI : " + t.toString());
							} catch (SecureCryptoException t) {
								throw new VisitFailedException("VisitFulfilmentData: " + "SCI Crypto error : " + t.toString(),t);
							} catch (SCIKeyException t) {
								throw new VisitFailedException("VisitFulfilmentData: " + "SCI Key error : " + t.toString(),t);
							}
						}
					} else if (name.equals("GP.CIN")){
						// GP.CIN is copied like other plain values but labelled HEX_STRING.
						nvp.setName(name);
						nvp.setValue(getElementString(element));
						nvp.setEncoding(EncodingType.HEX_STRING);
						prodDataList.add(nvp);
					} else {
						// Byte arrays become hex text and other values their toString, and the
						// entry is labelled NONE.
						nvp.setName(name);
						nvp.setValue(getElementString(element));
						nvp.setEncoding(EncodingType.NONE);
						prodDataList.add(nvp);
					}
				}
			}
			logger.debug(" returning fulfilmentdata");
		} catch (EncryptedElementException e) {
			// A re-encryption failure is reported as an external problem and stops the visit at
			// this element.
			throw new ExternalProblemException("Unable to re-encrypt SecureString: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Results are not produced when building a batch; any call throws.
	 */
	public OperationResult getResult(CardOperation operation) throws ExternalProblemException {
		throw new ExternalProblemException("getResult() should never be called for bureau build.");
	}

	/**
	 * Nothing to apply; all output is written by the build and dispatch methods.
	 */
	public void apply() throws VisitFailedException {}

	/**
	 * Returns true without adding anything for the package itself.
	 */
	public boolean visitDeliveryPackage(DeliveryPackage pkg) throws VisitFailedException {
		return true;
	}
	
	/**
	 * Returns a copy of the bytes written so far; text still held by the writer is included only
	 * after a flush such as closeFile(false), and the buffer must not yet have been discarded.
	 */
	public InputStream getStream(){
		return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	}

	/**
	 * Finishes the batch with its package count and closing root tag, asks the bureau manager
	 * whether and with which key alias to encrypt, hands the bytes to the dispatcher and then
	 * discards the buffer.
	 */
	public void dispatch(BatchDispatcher dispatcher, Scope scope, String bureauId) throws FTPConnectionClosedException, TransportException, DispatchException, FatalBatchBuildException	{
		try {
			logger.debug(" deliverypackage count");
			// Write final stuff to file - delivery package count
			DeliveryPackageFile header = getObjectFactory().createDeliveryPackageFile();
			// For example, after three build calls the count element reads 3.
			header.setDeliveryPackageCount(BigInteger.valueOf(m_count));
			// With endDocument set, the marshalled count element is followed by an extra root end
			// tag; removeAdditionalHeader keeps only what lies between the marshalled root start
			// tag and the first end tag, which is the DeliveryPackageCount element.
			String tempStr = convertToXml(header, null, false, true);

			//remove additional header
			String finalStr = removeAdditionalHeader(tempStr);
			// This end tag closes the root left open by the header written in initialise.
			finalStr +="</"+ ROOT_ELEMENT_NAME + ">";
			
			// This string holds no declaration, so storeToFile's declaration cut leaves it
			// unchanged.
			storeToFile(finalStr);
			// Flush the writer - but do not discard the buffer!!!!
			closeFile(false);

			// Get information on who to "dispatch" the file to from the BureauDestination. Need to know
			// whether or not to use encryption and if so, which key to use.
			boolean encrypt = BureauManagerBeanProxy.getInstance().isUseEncryption(scope, bureauId);
			String keyAlias = BureauManagerBeanProxy.getInstance().getKeyAlias(scope, bureauId);

			//wrap output stream in an input stream
			InputStream	fInStr = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			// Dispatch the file
			dispatcher.dispatch(fInStr, encrypt, keyAlias);
			// Now discard the batch buffer
			closeFile(true);

		} catch (FTPConnectionClosedException ftpConnectionClosedException) {
			// Connection-closed errors are rethrown as they are, encryption errors become
			// FatalBatchBuildException and everything else, Errors included, becomes
			// DispatchException. When the dispatcher throws, the buffer has been flushed but is
			// not discarded.
			logger.error("ftpConnectionClosedException @ dispatch " + ftpConnectionClosedException.getMessage());
			throw ftpConnectionClosedException;
		} catch (EncryptionException encryptionException){
			throw new FatalBatchBuildException(encryptionException.getMessage());
		} catch (Throwable e) {
			Message.error("error detected in StdBatchBuilder.dispatch: ", e);
			throw new DispatchException("error detected in StdBatchBuilder.dispatch: " + e.toString());
		}
	}
	
	/**
	 * cut DeliveryPackageFile tag
	 * 
	 * @param tmpStr the string you want cut the DeliveryPackageFile tag from
	 * @return the normalised tmpStr
	 */
	private String removeAdditionalHeader(String tmpStr){
		// Returns the text between the first root start tag and the first root end tag; text
		// without the root name is returned unchanged, and text naming it needs both tags in that
		// exact form.
		if(!tmpStr.contains(ROOT_ELEMENT_NAME)){
			logger.debug("!tmpStr.contains(\"DeliveryPackageFile\")");
			return tmpStr;
		}
		
		// Adding two to the name length steps over "<" and ">", for example 19 + 2 = 21 characters
		// for "<DeliveryPackageFile>".
		int start = tmpStr.indexOf("<"+ROOT_ELEMENT_NAME+">"); 
		String afterStartTag = tmpStr.substring(start + ROOT_ELEMENT_NAME.length()+2);
		int end = afterStartTag.indexOf("</"+ROOT_ELEMENT_NAME+">");
		String content = afterStartTag.substring(0, end);
		logger.debug("content: " + content);
		return content;
	}

	/**
	 * Finishes the batch the same way as dispatch but returns the whole document as a string
	 * instead of sending it, then discards the buffer.
	 */
	public String dispatchMessage(BatchDispatcher dispatcher) throws TransportException, DispatchException {
		try {
			// Write final stuff to file - delivery package count
			DeliveryPackageFile header = getObjectFactory().createDeliveryPackageFile();

			header.setDeliveryPackageCount(BigInteger.valueOf(m_count));
			String tempStr = convertToXml(header, null, false, true);
			//remove additional header
			String finalStr = removeAdditionalHeader(tempStr);
			finalStr +="</"+ ROOT_ELEMENT_NAME + ">";

			storeToFile(finalStr);
			// Flush the writer - but do not discard the buffer!!!!
			closeFile(false);
			// Decoded with the same encoding used to write it, and read after the flush in
			// closeFile(false) so the string holds every record.
			String dp = byteArrayOutputStream.toString(getEncodingType());
			// Now discard the batch buffer
			closeFile(true);
			return dp;
		} catch (Throwable e) {
			Message.error("error detected in StdBatchBuilder.dispatchMessage: ", e);
			throw new DispatchException("error detected in StdBatchBuilder.dispatchMessage: " + e.toString());
		}
	}

	protected Object buildJaxbObjectSingleDPCount(DeliveryPackage pkg,UnitOfWork uow) throws VisitFailedException, ExternalProblemException
	{
		// Reads the count from a newly created, unfilled DeliveryPackageFile, not from m_count.
		return getObjectFactory().createDeliveryPackageFile().getDeliveryPackageCount();
	}

	/**
	 * The batch lives only in memory, so there is nothing to release.
	 */
	public synchronized void release() {
		//
		// Not needed
	}

	/**
	 * Only logs; the batch is held in memory, so nothing is deleted here.
	 */
	@Override
	protected void finalize() throws Throwable {
		logger.debug("Normally now we would delete the file, but now we don't!!!");
		super.finalize();
	}

	/**
	 * The package name given covers the generated classes used by every marshaller here.
	 */
	private JAXBContext getJAXBContext() throws JAXBException {
		if (m_jaxbContext == null) {
			m_jaxbContext = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
		}
		return m_jaxbContext;
	}

	/**
	 * True as soon as any fulfilment element's encoding names the SecureString class; false when
	 * there is no fulfilment data or no such element.
	 */
	private boolean isDataEncryptionRequired(DeliveryPackage pkg) {
		FulfilmentDataStore fds = pkg.getFulfilmentData();
		if (fds != null) {
			Iterator iter = fds.getElements();
			while (iter!= null && iter.hasNext()) {
				DataStoreElement element = (DataStoreElement) iter.next();
				if(element.getEncoding().equals("com.evvalio.standardinfrastructure.security.SecureString")) return true;
			}
		}
		return false;
	}

	/**
	 * Builds a key reference holding the scope of the key's area, the key id and the requested
	 * name as key type; the key value itself is not included. A name the bureau lacks raises
	 * BadKeyException, and a key without area and scope raises ExternalProblemException.
	 */
	private EncryptionKeyType createKey(String keyName) throws BadKeyException, ExternalProblemException, JAXBException {
		EncryptionKeyType key  = getObjectFactory().createEncryptionKeyType();
		// A null name returns an empty key element.
		if(keyName != null){
			MIEncryptedKey miKey = null;
			if(bureau instanceof BatchBureau){
				miKey = ((BatchBureau)bureau).getNamedKey(keyName);
			} else if(bureau instanceof DirectBureau){
				miKey = ((DirectBureau)bureau).getNamedKey(keyName);
			}
			if (miKey==null) {
				String scopeStr = (bureau.getScope()!=null ? bureau.getScope().getName() : "");
				throw new BadKeyException("Key named \""+keyName+"\" is not configured for bureau "
						+"["+scopeStr+"]"+bureau.getDestinationId()+", but is required.");
			}
			if (miKey.getArea()==null || miKey.getArea().getScope()==null) {
				String scopeStr = (bureau.getScope()!=null ? bureau.getScope().getName() : "");
				throw new ExternalProblemException("BatchBureau [" + scopeStr+ "]" + bureau.getDestinationId()
						+" has a key of type \""+keyName+"\" key which is NOT associated with an AREA/SCOPE. "
						+miKey.toString());
			}
			key.setScope(miKey.getArea().getScope().getName());
			key.setId(miKey.getId());
			key.setKeyType(keyName);
		}
		return key;
	}

	/**
	 * batchOID is joined by string concatenation, so a null OID appears as "null" at the end of
	 * the name.
	 */
	private void createTempBuildFile(File buildDir, BigDecimal batchOID) throws ExternalProblemException {
		// For example, batch OID 42 at 14:05:09.123 on 7 March 2024 gives
		// "bdf-240307-140509-123-42". Each builder has its own SimpleDateFormat, which is not
		// thread-safe.
		m_batchFilename = "bdf-"+df.format(new Date())+"-"+batchOID;
		logger.debug("Using temporary batch file: " + m_batchFilename);
	}

	private ObjectFactory getObjectFactory() {
		return m_objectFactory;
	}

	/**
	 * Turns a data element's value into text: null becomes empty, a byte array becomes hex text
	 * without spaces and anything else uses toString. Any error, including one from toString,
	 * becomes VisitFailedException naming the element.
	 */
	private String getElementString(DataStoreElement element) throws VisitFailedException {
		try {
			String value;
			if (element.getValue() == null) {
				value = "";
			} else {
				Object v = element.getValue();
				if(v instanceof byte[]){
					byte[] byteValue = (byte[]) v;
					value = ByteArrayUtilities.stringify_nospaces(byteValue);
				} else {
					value = v.toString();
				}
			}
			return value;
		} catch (Throwable e) {
			throw new VisitFailedException("invalid fulfilment data - <value> element "+ element.getName()+" not String or SecureString");
		}
	}
	
	/**
	 * Named 'getEncodingType' but in reality returns the character encoding,
	 * e.g. UTF-8, ISO-8859-1 Latin-1
	 * @return encoding identifier
	 */
	private static String getEncodingType(){
		// Read from the system property on every call, so the writer, the marshaller and the
		// declarations agree only while the property stays unchanged during a batch.
		String encodingType = System.getProperty("EncodingType");
		if(encodingType == null){
			encodingType = "UTF-8";
		}
		return encodingType;
	}

}

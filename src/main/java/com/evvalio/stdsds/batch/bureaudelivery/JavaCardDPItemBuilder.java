package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.BuildableImageHelper;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds DPItems out of JavaCard AddOperations.
 * <p>
 * Only supports Global Platform perso.
 * 
 * @see DPItem
 * @see DPItemBuilder
 */

public class JavaCardDPItemBuilder implements DPItemBuilder {

    /**
     * Load and conventional items use the same string as their type and image name. Common items
     * are typed GPCommonInstall but store their images under the Data and PDI suffixed names.
     */
    public final static String GP_LOAD_TYPE = "GPLoad";

    public final static String GP_INSTALL_TYPE = "GPInstall";

    public final static String GP_COMMON_INSTALL_TYPE = "GPCommonInstall";

    public final static String GP_COMMON_INSTALL_DATA = GP_COMMON_INSTALL_TYPE + "Data";

    public final static String GP_COMMON_INSTALL_PDI = GP_COMMON_INSTALL_TYPE + "PDI";

    public final static String GP_CONVENTIONAL_INSTALL_TYPE = "GPConventionalInstall";

    /**
     * P1 value that marks a common-perso command whose data field is to be enciphered.
     */
    private static final byte P1_ENCRYPT = 0x60;

    /**
     * Command id whose data field is enciphered with the PIN transport key instead of the data
     * transport key.
     */
    private static final int PUTPIN_CMD = 0x11;

	private static final Logger logger = Logger.getLogger(JavaCardDPItemBuilder.class);

    public static final String DEFAULT_SCPM_APPLICATION_NAME = "scpmgp";
    /**
     * Read once when the class loads, so changing the system property afterwards has no effect.
     */
    private static final String SCPM_APPLICATION_NAME;
    static {
        SCPM_APPLICATION_NAME = System.getProperty(
            "JavaCardDPItemBuilder.SCPMApplicationName", DEFAULT_SCPM_APPLICATION_NAME);
    }

    private final MIEncryptedKey m_dtk;
    
	/**
	 * Eight-byte zero IV passed to every buildEncipher call.
	 */
	private final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0 };

    private final MIEncryptedKey m_ptk;
	
	/**
	 * Creates a builder without transport keys.
	 */
	public JavaCardDPItemBuilder() {
		// Builders made this way hold neither key; the factories use this constructor only for
		// platform type 9.
		m_dtk = null;
        m_ptk = null;
	}
	
	/**
	 * Requires a data transport key. A null PIN transport key falls back to it, so m_ptk is never
	 * null after this constructor.
	 */
	public JavaCardDPItemBuilder( MIEncryptedKey dtk, MIEncryptedKey ptk ) throws KeyNotFoundException {

        if((dtk == null) ) {
			throw new KeyNotFoundException( "JavaCardDPItemBuilder constructor: No DATA_TRANSPORT_KEY");
        }
        
        m_dtk = dtk;
        if(ptk == null) {
            logger.trace("Pin transport key is null - use dataTransportKey");
            ptk = m_dtk;
        }
        m_ptk = ptk;

	}	

	/**
	 * Reads the InstallRefControlParam bits: 0x02 selects load and wins over 0x04, which selects
	 * install. With neither bit set the item comes back untyped and empty. A missing IsCommonPerso
	 * element means common perso.
	 */
	public DPItem build(AddOperation op) throws DispatchException,
			ExternalProblemException {

		DPItem dpItem = new DPItem();

		// A ClassCastException from this method or the install methods, including the command and
		// image casts, is reported as a DispatchException.
		try {

			DataStoreElement dse = (DataStoreElement) getPlatformSpecificData(
					op, "InstallRefControlParam");

			Integer installParam = (Integer) dse.getValue();

			byte installParamByte = installParam.byteValue();

			if ((installParamByte & 0x02) == 0x02) {

				dpItem.setType( GP_LOAD_TYPE );
				installLoad(dpItem, op);

			} else if ((installParamByte & 0x04) == 0x04) {

                dse = op.getPlatformSpecificData("IsCommonPerso");

                if(dse == null || (Boolean)dse.getValue() == true) {

                    dpItem.setType( GP_COMMON_INSTALL_TYPE );
                    installInstallCommon(dpItem, op);
                }
                else {

				dpItem.setType( GP_CONVENTIONAL_INSTALL_TYPE );
				installInstall(dpItem, op);
				}
			}


		} catch (ClassCastException cce) {

			throw new DispatchException(
					"Wrong type of object passed in a platform specific data store: "
							+ cce.toString());
		}

		return dpItem;
	}
	
	/**
	 * Stores the padded, enciphered applet image under GPLoad and the operation AID as the load
	 * file AID.
	 */
	public void installLoad(DPItem dpItem, AddOperation op)
			throws DispatchException, ExternalProblemException {

		BuildableImage appletImage = op.getAppletImage();

		if (appletImage == null)
			throw new DispatchException(
					"JavaCardDPItemBuilder build: no 1code image found in AddOperation");

		try {

			if (appletImage.getImageDataLength() <= 0)
				throw new DispatchException(
						"JavaCardDPItemBuilder build: no code image data found in AddOperation");

			byte[] applImageData = appletImage.getImageData();

            // Padding always adds one to eight bytes, so the length is a multiple of eight before
            // enciphering.
            applImageData = padDataBlock( applImageData );

			// SCI encrypt the image data to be sent to the bureau

			AffinaSCI sci = AffinaSCILocator.locate();

            // The complete padded image is encrypted with the data transport key
            byte[] encryptedImageData = sci.buildEncipher( applImageData, m_dtk,CipherMode.ECB, iv, null);

			dpItem.storeImage(
					GP_LOAD_TYPE,
					ByteArrayUtilities.ByteBufferToStr(encryptedImageData,
							encryptedImageData.length).toUpperCase());

			dpItem.storeAid( "Loadfile AID", op.getAID() );
		}

		catch (SCILocatorException scile) {

			throw new ExternalProblemException(
					"JavaCardDPItemBuilder build: unable to locate SCI : "
							+ scile.toString());
		}

		catch (SecureCryptoException sce) {
			throw new DispatchException(
					"JavaCardDPItemBuilder build: SCI error : " + sce.toString());
		}
	}
	
	/**
	 * Concatenates every perso command into one image in iterator order. Only the data fields of
	 * 0x08 commands are enciphered here, and the first three bytes of each command stay clear.
	 */
	public void installInstall(DPItem dpItem,
			AddOperation op) throws DispatchException, ExternalProblemException {

		Message.trace("JavaCardDPItemBuilder: Performing CONVENTIONAL personalisation handling.");

		ByteArrayOutputStream bufferedPersoData = new ByteArrayOutputStream();

		try {

			Iterator persoCommands = op.getPersoCommands();
			if (persoCommands == null)
				throw new DispatchException(
						"JavaCardDPItemBuilder build: no perso COMMAND Operations found in AddOperation");

			AffinaSCI sci = AffinaSCILocator.locate();

			while (persoCommands.hasNext()) {
				// Process each command in turn.
				SimpleCommandOperation persoCommand = (SimpleCommandOperation) persoCommands
						.next();

				BuildableImageLeaf persoImage = (BuildableImageLeaf) persoCommand
						.getCommandBody();

				if ((persoImage == null)
						|| (persoImage.getImageDataLength() <= 0))
					throw new DispatchException(
							"JavaCardDPItemBuilder build: no perso image data found in AddOperation");

				byte[] persoImageData;

				if (persoCommand.getCommandId() == 0x07) {

					// put data data field

					byte[] imageData = persoImage.getImageData();

					// Optional first parameter may be available

					int paramOffset = 2;

					// A P1 of 0x00 means no P1 byte is written, so the built command is P2, Lc,
					// data. Example: five data bytes give seven bytes without P1 and eight with
					// it.
					if (persoCommand.getParam1().byteValue() == ((byte) 0x00)) {

						paramOffset = paramOffset - 1;

					}

					int i = 0;

					// Create the APDU for the Put Data command. This is not the same
					// as the imported image.

					persoImageData = new byte[imageData.length + paramOffset
							+ 1];

					if (paramOffset == 2)
						persoImageData[i++] = persoCommand.getParam1();

					persoImageData[i++] = persoCommand.getParam2();

					// Lc is cast to a single byte, so values above 255 wrap.
					persoImageData[i++] = (byte) persoCommand.getLc();

					System
							.arraycopy(imageData, 0, persoImageData, i,
									imageData.length);

				} else
					persoImageData = persoImage.getImageData();

                // Bytes 0 to 2 stay clear and the rest is enciphered, with the fragment set
                // shifted by -3 to match. A body under three bytes throws
                // NegativeArraySizeException.
                if (persoCommand.getCommandId() == 0x08) {

                    byte[] dataField = new byte[persoImageData.length - 3];

                    System.arraycopy(persoImageData, 3, dataField, 0, persoImageData.length - 3);

                    SCIFragmentSetArray fragSet = BuildableImageHelper.
                            createSciFragmentSetArray(persoImage, -3);

                    dataField = sci.buildEncipher(dataField, m_dtk, CipherMode.ECB, iv, fragSet);
                    // The enciphered field is written back over the same length, so the command
                    // keeps its original size.
                    System.arraycopy(dataField, 0, persoImageData, 3, persoImageData.length - 3);
                }

				bufferedPersoData.write(persoImageData);
			}

			byte[] encryptedImageData = bufferedPersoData.toByteArray();
			dpItem.storeImage(GP_CONVENTIONAL_INSTALL_TYPE,
					ByteArrayUtilities
							.ByteBufferToStr(encryptedImageData,
									encryptedImageData.length).toUpperCase());

			// Both elements must exist, or a DispatchException names the missing one; their values
			// are not checked for null.
			DataStoreElement dse = (DataStoreElement) getPlatformSpecificData(
					op, "AidLoadFile");
			String aidLoadFile = (String) dse.getValue();

			dse = (DataStoreElement) getPlatformSpecificData(op,
					"AidWithinLoadFile");
			String aidApplication = (String) dse.getValue();

			dpItem.storeAid( "Loadfile AID", aidLoadFile );
			dpItem.storeAid( "Application AID", aidApplication );
			dpItem.storeAid( "Application instance AID", op.getAID() );

			dpItem.storeOptData( "SCPMApplicationName", SCPM_APPLICATION_NAME );

		}

		catch (SCILocatorException scile) {

			throw new ExternalProblemException(
					"JavaCardDPItemBuilder build: unable to locate SCI : "
							+ scile.toString());

		}

		catch (SecureCryptoException sce) {

			throw new DispatchException(
					"JavaCardDPItemBuilder build: SCI error : " + sce.toString());
		}

		catch (InvalidArgumentException iae) {

			throw new DispatchException(
					"JavaCardDPItemBuilder build: Error creating SCI FragmentSetArray: "
							+ iae.toString());

		}

		catch (IOException ioe) {

			throw new ExternalProblemException(
					"JavaCardDPItemBuilder build: unable to write to byte buffer : "
							+ ioe.toString());
		}
	}	
	
    /**
     * Works like installInstall, but every command whose P1 is 0x60 has its data field enciphered,
     * and a PDI image is stored in clear alongside the commands.
     */
    public void installInstallCommon(DPItem dpItem,
            AddOperation op) throws DispatchException, ExternalProblemException {

        Message.trace("JavaCardDPItemBuilder: Performing COMMON personalisation handling.");

        ByteArrayOutputStream bufferedPersoData = new ByteArrayOutputStream();

        try {

            Iterator persoCommands = op.getPersoCommands();
            if (persoCommands == null) {
                throw new DispatchException(
                        "JavaCardDPItemBuilder build: no perso COMMAND Operations found in AddOperation");
            }

            AffinaSCI sci = AffinaSCILocator.locate();

            while (persoCommands.hasNext()) {

                // Process each command in turn.

                SimpleCommandOperation persoCommand = (SimpleCommandOperation) persoCommands
                        .next();

                BuildableImageLeaf persoImage = (BuildableImageLeaf) persoCommand
                        .getCommandBody();

                if ((persoImage == null)
                    || (persoImage.getImageDataLength() <= 0)) {
                    throw new DispatchException(
                            "JavaCardDPItemBuilder build: no perso image data found in AddOperation");
                }

                byte[] persoImageData;

                persoImageData = persoImage.getImageData();

                if (persoCommand.getParam1().equals(new Byte(P1_ENCRYPT))) {

                    byte[] dataField = new byte[persoImageData.length - 3];

                    // Skip the first three bytes of the command
                    System.arraycopy(persoImageData, 3, dataField, 0, persoImageData.length - 3);
                    SCIFragmentSetArray fragSet = BuildableImageHelper.
                            createSciFragmentSetArray(persoImage, -3);
                    
                    // With a fragment set, buildEncipher receives the set and PUTPIN commands use
                    // the PIN transport key. Without one, cipherImage enciphers the field under
                    // the data transport key only.
                    if(fragSet != null) {
                        logger.trace("Fragment Set Present");
                        logger.trace("Command Id " + persoCommand.getCommandId());
                        
                        MIEncryptedKey key = m_dtk; // Data Transport Key
                        
                        if (persoCommand.getCommandId() == PUTPIN_CMD) {
                            logger.trace("Use PIN Transport Key");
                            key = m_ptk; // Pin Transport Key
                        }
                        else {
                            logger.trace("Use Data Transport Key");
                        }

                        logger.trace("Image length " + dataField.length);

                        // Encrypt with the appropriate transport key
                        //
                        dataField = sci.buildEncipher(dataField, key, CipherMode.ECB, iv, fragSet);
                    }
                    else {
                        // Else encrypt the data field with the Data Transport Key
                        logger.trace("Encrypt clear data");

                        dataField = sci.cipherImage(dataField, EncDec.encrypt, m_dtk, CipherMode.ECB, null);
                    }
                    
                    // The field replaces bytes 3 onward in place, so the command length is
                    // unchanged.
                    System.arraycopy(dataField, 0, persoImageData, 3, persoImageData.length - 3);
                }

                bufferedPersoData.write(persoImageData);
            }

            byte[] encryptedImageData = bufferedPersoData.toByteArray();
            dpItem.storeImage(GP_COMMON_INSTALL_DATA,
                    ByteArrayUtilities
                    .ByteBufferToStr(encryptedImageData,
                    encryptedImageData.length).toUpperCase());


            // Add PDI ////////////////////////////////////////

            BuildableImage appletImage = op.getAppletImage();

            if (appletImage == null) {
                throw new DispatchException(
                        "JavaCardDPItemBuilder build: no pdi code image found in AddOperation");
            }

            // The applet image must be named exactly PDI and be non-empty; it is stored without
            // enciphering.
            if (!appletImage.getName().equals("PDI")) {

                throw new DispatchException(
                        "JavaCardDPItemBuilder build: no code image data with name = \"PDI\" found in AddOperation");
            }

            if (appletImage.getImageDataLength() <= 0) {

                throw new DispatchException(
                        "JavaCardDPItemBuilder build: pdi code image data in AddOperation has length = 0");
            }

            byte[] applImageData = appletImage.getImageData();
            dpItem.storeImage(GP_COMMON_INSTALL_PDI,
                    ByteArrayUtilities.ByteBufferToStr(applImageData,
                    applImageData.length).toUpperCase());

            // Add AID's etc ////////////////////////////////////////

            DataStoreElement dse = (DataStoreElement) getPlatformSpecificData(
                    op, "AidLoadFile");
            String aidLoadFile = (String) dse.getValue();

            dse = (DataStoreElement) getPlatformSpecificData(op,
                    "AidWithinLoadFile");
            String aidApplication = (String) dse.getValue();

            dpItem.storeAid( "Loadfile AID", aidLoadFile );
            dpItem.storeAid( "Application AID", aidApplication );
            dpItem.storeAid( "Application instance AID", op.getAID() );

            dpItem.storeOptData( "SCPMApplicationName", SCPM_APPLICATION_NAME );
        }

        catch (SCILocatorException scile) {

            throw new ExternalProblemException(
                    "JavaCardDPItemBuilder build: unable to locate SCI : "
                    + scile.toString());

        }

        catch (SecureCryptoException sce) {

            throw new DispatchException(
                    "JavaCardDPItemBuilder build: SCI error : " + sce.toString());
        }

        catch (InvalidArgumentException iae) {

            throw new DispatchException(
                    "JavaCardDPItemBuilder build: Error creating SCI FragmentSetArray: "
                    + iae.toString());

        }

        catch (IOException ioe) {

            throw new ExternalProblemException(
                    "JavaCardDPItemBuilder build: unable to write to byte buffer : "
                    + ioe.toString());
        }
    }	
	
    /**
     * Abstracts away the DataStoreElement that should contain the information <em>name</em>.
     *	<p>
     * By abstracting the data store element 7E not only avoids much repetition but also insulates
     * itself from direct changes to the APIs provided by the data stores on the operation. For example
     * you can switch from a DataStoreElement to a non data-store element, switch the type stored etc. 
     * The controller should ensure this method does not start handing out default values if missing.
     * In many cases acceptable defaults can be produced, but even then this should not be done in an
     * uncontrolled manner that the user cannot determine that default was used.
     * @param op the operation containing platform-specific data
     * @param key the name of the data element to find
     * @return the data element sought
     * @throws DispatchException
     */	
	public static Object getPlatformSpecificData( CardOperation op, String key ) throws DispatchException {
		
		Object foundObject = op.getPlatformSpecificData(key);
    	
    	if(foundObject == null) { 
    		throw new DispatchException("Data element " + key + " cannot be found in operation: id=" + op.getId());    		
    	}

    	return foundObject;
	}

	/**
	 * Abstracts away the DataStoreElement that should contain the information <em>name</em>.
	 * <p>
	 * By abstracting the data store element
	 * 7E not only avoids much repetition but also insulates itself from direct
	 * changes to the APIs provided by the data stores on the operation. For
	 * example you can switch from a DataStoreElement to a non data-store
	 * element, switch the type stored etc. The controller should ensure this
	 * method does not start handing out default values if missing. In many
	 * cases acceptable defaults can be produced, but even then this should not
	 * be done in an uncontrolled manner that the user cannot determine that
	 * default was used.
	 * 
	 * @param op
	 *            the operation containing platform-specific data
	 * @param key
	 *            the name of the data element to find
	 * @return the value of the data element sought
	 * @throws DispatchException
	 */
	public static Object getPlatformSpecificDataValue( CardOperation op, String key ) throws DispatchException {
		
	    // Unlike getPlatformSpecificData, this also rejects a present element with a null value,
	    // using the same message.
	    DataStoreElement foundObject = op.getPlatformSpecificData(key);
	    	
	    if(foundObject == null) { 
	        throw new DispatchException("Data element " + key + " cannot be found in operation: id=" + op.getId());    		
	    }
	    Object result = foundObject.getValue();
	    if(result == null) { 
	        throw new DispatchException("Data element " + key + " cannot be found in operation: id=" + op.getId());    		
	    }
	    return result;
	}

	/**
	 * Each pad byte holds the pad count, from one to eight. Example: 13 bytes get three bytes of
	 * 0x03 to make 16, and 16 bytes get a full block of eight 0x08 bytes.
	 */
	private byte[] padDataBlock( byte[] appletImageData ) throws DispatchException, ExternalProblemException {

		byte[] padding;
		int padLength;

		int appletImageDataLength = appletImageData.length;
        padLength = 8 - (appletImageDataLength % 8);
		padding = new byte[padLength];

        for( int i=0; i<padLength; i++ ) {
            padding[i] = (byte)padLength;
        }

		byte[] paddedApdu = new byte[appletImageDataLength + padLength];

		System.arraycopy(appletImageData, 0, paddedApdu, 0, appletImageDataLength);
		System.arraycopy(padding, 0, paddedApdu, appletImageDataLength,	padLength);

		return paddedApdu;
	}
}

package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImageHelper;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/***********************************************************************************************
 * This object builds a delivery package item using the TLV encoding.
 * 
 */
public class TlvDPItemBuilder implements DPItemBuilder
{
	/**Log4J Logger**/
	private static Logger logger = Logger.getLogger(TlvDPItemBuilder.class);

	/**Type: TLV*/
	public static final String TLV_TYPE = "TLV";
	/**
	 * Key used to encipher the bodies of commands with id 8. The constructor rejects null, so this
	 * is never null.
	 */
	private MIEncryptedKey m_dtk;
	
	/**
	 * Eight-byte IV passed to every buildEncipher call; the same array is shared by all commands
	 * and builds.
	 */
	private final byte[] iv = new byte[]{0,0,0,0,0,0,0,0};
	
	/*******************************************************************************************
	 * Constructor.  Sets up the data transport key that will be used for SCI encryption of the perso data
	 * 
	 * @param dataTransportKey the Data Transport Key for bureau destination
	 * @throws KeyNotFoundException if no Data Transport Key has been supplied
	 */
	public TlvDPItemBuilder(MIEncryptedKey dataTransportKey) throws KeyNotFoundException
	{
		// Rejecting a missing key here means build never has to check for it.
		if (dataTransportKey == null)
		{
			throw new KeyNotFoundException("TlvDPItemBuilder constructor: No DATA_TRANSPORT_KEY");
		}
		m_dtk = dataTransportKey;
	}
	
	/*****************************************************************************************
	 * Build a DP item from AddOperation
	 * 
	 * @param operation the AddOperation to create delivery item for
	 * @return DPItem created package item
	 * @throws DispatchException if there are no perso commands, perso image, or if bad SCI conditions
	 * @throws ExternalProblemException if the SCI cannot be located or if the perso data cannot be buffered
	 * 
	 * @see com.evvalio.stdsds.batch.bureaudelivery.DPItemBuilder#build(com.evvalio.sds.cardoperation.AddOperation)
	 */
	public DPItem build(AddOperation operation) throws DispatchException, ExternalProblemException
	{
		logger.trace("Enter build(..) - AddOperation"+operation.getId());
		DPItem dpItem = new DPItem();
    	dpItem.setType(TLV_TYPE);

    	ByteArrayOutputStream bufferedPersoData = new ByteArrayOutputStream();

		try
		{
			//get all perso commands
			Iterator persoData = operation.getPersoCommands();
			// A null iterator means there are no perso commands at all. An empty iterator passes
			// and yields an empty TLV image.
			if (persoData == null)
			{
				throw new DispatchException("TlvDPItemBuilder build: no perso COMMAND Operations found in AddOperation");
			}
			
			//Locate the SCI for encryption, if required
			AffinaSCI sci = AffinaSCILocator.locate();
		
			//iterate through all perso commands
			while (persoData.hasNext())
			{
				// Each perso command must be a SimpleCommandOperation whose body is a
				// BuildableImageLeaf; any other type throws a ClassCastException, which none of
				// the catch blocks below handle.
				SimpleCommandOperation persoCommand = (SimpleCommandOperation)persoData.next();

				//Get perso image byte data
				BuildableImageLeaf persoImage = (BuildableImageLeaf) persoCommand.getCommandBody();
				// Empty images are rejected, so every record carries at least one data byte.
				if (persoImage == null || persoImage.getImageDataLength() <= 0)
				{
					throw new DispatchException("TlvDPItemBuilder build: no perso image data found in AddOperation");
				}
				
				/* TLV definition - 1st byte is P1, second byte is P2, third and fourth are perso data length,
				 * Followed by perso data byte array. */
				int persoDataLength = persoImage.getImageDataLength();
				// Each record is a 4-byte header (P1, P2, length) followed by the data; for
				// example, 300 data bytes give a 304-byte record.
				byte[] persoImageData = new byte[persoDataLength+4];
			
				//populate first 4 bytes of array - P1, P2, length
				persoImageData[0] = persoCommand.getParam1();
				persoImageData[1] = persoCommand.getParam2();
				// Only bits 8-15 and 0-7 of the length are written, high byte first; for example,
				// 300 (0x012C) gives 0x01 then 0x2C.
				persoImageData[2] = (byte)(persoDataLength << 16 >> 24); 
				persoImageData[3] = (byte)(persoDataLength << 24 >> 24);
				
				//copy the perso data into the array
				System.arraycopy(persoImage.getImageData(), 0, persoImageData, 4, persoDataLength);

				//Encrypt the perso data of commands with id 8
				if (persoCommand.getCommandId() == 8)
				{
					// The ciphertext overwrites the plaintext copied at offset 4, and the header
					// still holds the plaintext length.
					byte[] encryptedImageData = persoImage.getImageData();
					SCIFragmentSetArray sciFragSetArray = BuildableImageHelper.createSciFragmentSetArray(persoImage, 0);
					encryptedImageData = sci.buildEncipher(encryptedImageData, m_dtk, CipherMode.ECB, iv, sciFragSetArray);					
					System.arraycopy(encryptedImageData, 0, persoImageData, 4, encryptedImageData.length);
				}
				
				//write into buffer
				bufferedPersoData.write(persoImageData);
			}
		
			//create final byte array
			byte[] fullPersoData = bufferedPersoData.toByteArray();
			
			//Set byte array into DPItem and return result
			dpItem.storeImage("TLV",ByteArrayUtilities.ByteBufferToStr(fullPersoData,fullPersoData.length).toUpperCase());
			dpItem.storeAid("Application AID",operation.getAID());
		}
		catch (SCILocatorException t)
		{
			// Locator and buffer failures become ExternalProblemException; crypto and fragment-set
			// failures become DispatchException.
			throw new ExternalProblemException("TlvDPItemBuilder build: unable to locate SCI : "+t.toString());
		}
		catch (SecureCryptoException t)
		{
			throw new DispatchException("TlvDPItemBuilder build: SCI error : "+t.toString());
		}
		catch (InvalidArgumentException e)
		{
			throw new DispatchException("TlvDPItemBuilder build: Error creating SCI FragmentSetArray: "+e.toString());
		}		
		catch (IOException t)
		{
			throw new ExternalProblemException("TlvDPItemBuilder build: unable to write to byte buffer : "+t.toString());
		}
		
		return dpItem;
	}
	
	/**
	 * Always adds 1 to 8 pad bytes, each holding the pad count. For example, 13 bytes get 3 bytes
	 * of 0x03 (16 in total). A length that is already a multiple of 8, including empty input, gets
	 * a full block of eight 0x08 bytes.
	 */
	public byte[] padDataBlock(byte[] dataToPad) throws DispatchException, ExternalProblemException
	{
		//Pad out the data to a multiple of 8 bytes, each pad byte holding the pad length
		int padlen = 8 - (dataToPad.length % 8);
		byte[] pad = new byte[padlen];
		for (int i=0; i<padlen; i++)
			pad[i] = (byte)padlen;

		byte[] paddedApdu = new byte[dataToPad.length+padlen];
		System.arraycopy(dataToPad, 0, paddedApdu, 0, dataToPad.length);
		System.arraycopy(pad, 0, paddedApdu, dataToPad.length, padlen);

		return paddedApdu;
	}
	
	/**
	 * Turns a missing (null) value into a DispatchException naming the key and operation id, so
	 * callers never receive null.
	 */
	public static Object getPlatformSpecificData(CardOperation operation, String key) throws DispatchException
	{
		Object result = operation.getPlatformSpecificData(key);
		if (result == null) 
			throw new DispatchException("Data element " + key + " cannot be found in operation: id=" + operation.getId());
		return result;
	}
}

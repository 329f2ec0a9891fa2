/*
 * Builds the Multos data-package item for one AddOperation by hex-encoding an ALU image and an ALC
 * value taken from the operation's platform-specific data. build pulls the "ALU_NO_KTU" and
 * optional "PSEUDO_KTU" sub-images from the operation's applet image. When a KTU is present,
 * encryptKtu pads it with padDataBlock and enciphers it in CBC mode under the key given to the
 * constructor, using the SCI located at call time. The encrypted KTU, prefixed by its length, is
 * then appended to the ALU.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.BuildableImageHelper;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.utils.ByteArray;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.data.Length;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;

public class MultosDPItemBuilder implements DPItemBuilder {
	
	private static final String ALU_IMAGE_NAME = "MultosALU";
	private static final String ALC_IMAGE_NAME = "MultosALC";
	/**
	 * Key used for every KTU encryption; the constructor guarantees it is non-null.
	 */
	private MIEncryptedKey m_pdk;
	private final byte[] IV = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		
	/**
	 * Constructor
	 * @throws KeyNotFoundException
	 */
	public MultosDPItemBuilder(MIEncryptedKey pdk) throws KeyNotFoundException {		
		if(pdk == null){
			throw new KeyNotFoundException("No PERSONALISATION_DATA_KEY" +
					"  detected in MultosDPItemBuilder constructor");
		}
		m_pdk = pdk;
	}

	public DPItem build(AddOperation operation) throws DispatchException,
			ExternalProblemException {
		
		DPItem _dpItem = new DPItem();
        _dpItem.setType("Multos");
		
		try {
			BuildableImage buildableImage = operation.getAppletImage();

			if (buildableImage == null) {
				throw new DispatchException(
						"no buildable image found in AddOperation passed to MultosDPItemBuilder.Build()");
			}

			// A null result means the operation has no "PSEUDO_KTU" image, and is handled below as
			// the non-confidential case.
			byte[] encryptedKtuImage = encryptKtu(buildableImage.getBuildableImage("PSEUDO_KTU"));

			BuildableImage buildableAluImage = buildableImage.getBuildableImage("ALU_NO_KTU");
			if (buildableAluImage == null){
				throw new DispatchException("no \"ALU_NO_KTU\" image in MultosDPItemBuilder.Build()");
			}
			byte[] alu = buildableAluImage.getImageData();
			if (encryptedKtuImage != null) {
				Length ktuLength = new Length(encryptedKtuImage.length);
				// The composite image is laid out as ALU bytes, then the Length encoding of the
				// encrypted KTU size, then the encrypted KTU, so the receiver can locate the KTU
				// after the ALU.
				byte[] compositeImage = ByteArrayUtilities.addByteArrays(alu,ktuLength.getDataBytes());
				compositeImage = ByteArrayUtilities.addByteArrays(compositeImage,encryptedKtuImage);
				_dpItem.storeImage(ALU_IMAGE_NAME,
						ByteArray.byteArrayToHexString(compositeImage));
			} else{ // no KTU i.e. non confidential
				Message.trace (
						"MultosDPItemBuilder.Build(): Add="
						+"\"" +operation.getId()+"\""+
						" has no \"PSEUDO_KTU\" image, sending ALU without KTU" +
		                ", assuming non-confidential."
						);
				_dpItem.storeImage(ALU_IMAGE_NAME,
						ByteArray.byteArrayToHexString(alu));
			}

			DataStoreElement alc = operation
					.getPlatformSpecificData("ALC");
			// A value that is not a byte array raises ClassCastException, which the catch below
			// turns into a DispatchException.
			byte[] byAlc = (byte[]) alc.getValue();


			
			_dpItem.storeImage(ALC_IMAGE_NAME, ByteArray
					.byteArrayToHexString(byAlc));

			_dpItem.storeAid("Application AID", operation.getAID());
		} catch (ClassCastException ex) {
			throw new DispatchException(
					"Wrong type of object passed in a platform specific data store: "
							+ ex.toString());
		}
		return _dpItem;
	}

	/**
	 * Encrypt the KTU image contained in the buildableImage, with the
	 * PERSONALISATION_DATA_KEY
	 * 
	 * @param theKtuImage -
	 *            a BuildableImageLeaf containing the KTU data
	 * @return byte[] an encrypted KTU image, or null if there is no KTU image
	 * @throws DispatchException
	 * @throws ExternalProblemException
	 */
	private byte[] encryptKtu(BuildableImage theKtuImage) throws DispatchException,
			ExternalProblemException {
		if(theKtuImage==null){
			// ktu null for non-confidential applet
			return null;
		}
		// Only a leaf is accepted, because its data is enciphered as one block and its fragment
		// set is built at index 0.
		if (!(theKtuImage instanceof BuildableImageLeaf))
			throw new DispatchException("ktu image is not a single BuildableImageLeaf!");
		BuildableImageLeaf ktuImage = (BuildableImageLeaf) theKtuImage;

		byte[] ktu = ktuImage.getImageData();
		byte[] encodedKtuImage = null;
		AffinaSCI sci = null;
		byte[] paddedApdu;
		// Padding happens once, before the retry loop, so every attempt enciphers the same padded
		// bytes.
		paddedApdu = padDataBlock(ktu);	
		
		try {
			sci = AffinaSCILocator.locate();
		} catch (SCILocatorException ex) {
			throw new ExternalProblemException("Unable to locate SCI: "
					+ex.toString());
		}
		// Any failure other than InvalidArgumentException is retried. The counter check allows
		// five attempts in total: the fifth failure sees retries equal to 4, which is greater than
		// 3, so it throws.
		int retries = 0;
		while (true) {
			try {
				SCIFragmentSetArray sciFragSetArray;
				// The fragment set is rebuilt on each attempt. An InvalidArgumentException here is
				// not retried and fails at once as a DispatchException.
				sciFragSetArray = BuildableImageHelper.createSciFragmentSetArray(ktuImage, 0);
				encodedKtuImage = sci.buildEncipher(paddedApdu, m_pdk,
						CipherMode.CBC, // CBC with an all-zero IV
						IV, sciFragSetArray);
			} catch (InvalidArgumentException e) {
				throw new DispatchException(
						"MultosDPItemBuilder build: Error creating SCI FragmentSetArray: "
								+ e.toString());
			} catch (Throwable ex) {
				// Not bothered what goes wrong - just notify of external issue
				if (retries++ > 3) {
					throw new ExternalProblemException(
							"Error accessing SCE: " + ex.toString());
				}
				// retry
				continue;
			}
			// A successful call that still returns null is not retried; it is reported as an
			// external problem.
			if (encodedKtuImage == null) {
				throw new ExternalProblemException(
						"Unable to encode KTU image, possible SCE failure.");
			}
			break;
		}
		return encodedKtuImage;
	}
	  /**
	   * Pad the passed data block to a multiple of 8 bytes, each pad byte holding the pad length
	   * @param dataToPad
	   *        the data block to pad
	   * @throws DispatchException
	   * @throws ExternalProblemException
	   * @return byte[]
	   *         The padded data block
	   */
	    public byte[] padDataBlock(byte[] dataToPad) throws DispatchException,
	                                                        ExternalProblemException
	    {
	        // The pad is always between 1 and 8 bytes, so a block whose length is already a
	        // multiple of 8 gains a full block of eight bytes of value 8. For example, 13 bytes
	        // gives 13%8=5, so padlen is 3 and three bytes of value 3 are added for 16 in total.
	        int padlen;
	        // Right Pad the data block
	        padlen = 8 - dataToPad.length%8;
	        byte[] pad = new byte[padlen];
	        for(int i = 0; i < padlen; i++)
	        {
	            pad[i] = (byte)padlen;
	        }
	       
	        // The original data is left unchanged; the result is a new array with the data first
	        // and the pad bytes after it.
	        byte[] paddedApdu = new byte[dataToPad.length + padlen];
	        System.arraycopy(dataToPad, 0, paddedApdu, 0, dataToPad.length);
	        System.arraycopy(pad, 0, paddedApdu, dataToPad.length, padlen);
	        return paddedApdu;
	    }	
}

package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.stdsds.batch.bureaudelivery.exception.KeyNotFoundException;

import org.apache.log4j.Logger;

/**
 * Obtains the correct builder to use for a particular platform type.
 * 
 * @see DPItemBuilder
 */
public class DPItemBuilderFactory {

	// This class is essentially static

	public static final String PSEUDO_KTU_KEY = "PseudoKTUKey";

	public static final String DATA_TRANSPORT_KEY = "DataTransportKey";

    public static final String GP_DATA_TRANSPORT_KEY = "GPDataTransportKey";

    public static final String GP_PIN_TRANSPORT_KEY = "PinDataTransportKey";

	/**
	 * Only platform type 10 requires this key name.
	 */
	public static final String GP_KEY_TRANSPORT_KEY = "KEK";

	private static Logger logger = Logger.getLogger(DPItemBuilderFactory.class);

	private DPItemBuilderFactory() {
	}

	/**
	 * Creates a builder which is capable of operating on the given batch type.
	 * <p>
	 * Not all bureaus support all platforms. Bureaus have native formats for
	 * particular platforms, and it's rather hard to define a generic format.
	 * For example to personalise an IC card you need to be able to provide
	 * commands (and images!) so you need to know about the structure of
	 * operations on the target platform - this is extra information specific to
	 * a platform that 7E doesn't deal with normally. To design a suitable
	 * format let alone implement it needs closer involvement with the bureau.
	 * 
	 * @param platformType
	 *            the type of platform you are building for
	 * @param bureau
	 *            the batch bureau needed to obtain keys
	 * @return the builder that can operate on the platform type
	 * @throws InvalidArgumentException
	 *             if an unsupported platform is passed in
	 * @throws KeyNotFoundException
	 *             if a key passed in is null
	 */
	public static DPItemBuilder createDPItemBuilder(int platformType, BatchBureau bureau)
			throws InvalidArgumentException, KeyNotFoundException {
        logger.trace("Enter createDPItemBuilder() for batch - platform type: " + platformType);
		// Platform type 5 yields a null builder rather than an exception, so callers must check
		// for null; any unlisted type throws.
		switch (platformType) {
		case 4:
			return new TlvDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)));
		case 6:
			return new MifareDPItemBuilder();
		case 1:
			return new MultosDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)));
		case 5:
			return null;
        case 9:
				// Type 9 builds without keys, which matches the null key name getRequiredKeyName
				// gives for it.
				return new JavaCardDPItemBuilder();
        case 2:
        case 3:
        case 7:
        case 8:
        case 10:
            {
                // The PIN transport key is fetched only for types 2, 3, 7, 8 and 10. A missing one
                // is passed as null, and the builder then falls back to the data transport key.
                MIEncryptedKey ptk = bureau.getNamedKey(GP_PIN_TRANSPORT_KEY);
				return new JavaCardDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)), ptk);
            }
        default:
			throw new InvalidArgumentException("Invalid Platform type detected in DPItemBuilderFactory : " + platformType);
		}
	}

	/**
	 * Creates a builder which is capable of operating on the given direct
	 * bureau type.
	 * <p>
	 * Not all bureaus support all platforms. Bureaus have native formats for
	 * particular platforms, and it's rather hard to define a generic format.
	 * For example to personalise an IC card you need to be able to provide
	 * commands (and images!) so you need to know about the structure of
	 * operations on the target platform - this is extra information specific to
	 * a platform that 7E doesn't deal with normally. To design a suitable
	 * format let alone implement it needs closer involvement with the bureau.
	 * 
	 * @param platformType
	 *            the type of platform you are building for
	 * @param bureau
	 *            the direct bureau used to access keys
	 * @return the builder that can operate on the platform type
	 * @throws InvalidArgumentException
	 *             if an unsupported platform is passed in
	 * @throws KeyNotFoundException
	 *             if a key passed in is null
	 */
	public static DPItemBuilder createDPItemBuilder(int platformType,
			DirectBureau bureau) throws InvalidArgumentException,
			KeyNotFoundException {
        logger.trace("Enter createDPItemBuilder() for direct - platform type: " + platformType);
        // Unlike the batch variant, the PIN transport key is looked up for every platform type,
        // including those that ignore it.
        MIEncryptedKey ptk = bureau.getNamedKey(GP_PIN_TRANSPORT_KEY);
		switch (platformType) {
		case 4:
			return new TlvDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)));
		case 6:
			return new MifareDPItemBuilder();
		case 1:
			return new MultosDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)));
        case 9:
			return new JavaCardDPItemBuilder();
        case 2:
        case 3:
        case 7:
        case 8:
        case 10:
			// A null PIN transport key is accepted; the builder then uses the data transport key
			// for PIN commands too.
			return new JavaCardDPItemBuilder(bureau.getNamedKey(getRequiredKeyName(platformType)), ptk);
        case 5:
            return null;
		default:
			throw new InvalidArgumentException("Invalid Platform type detected in DPItemBuilderFactory");
		}
	}

	/**
	 * Gets the name of the key required by a particular supported platform type.
	 * 
	 * @param platformType
	 *            the supported platform type
	 * @return the name of the key that is required for the given platform
	 *         type, or null if the platform type needs no key.
	 */
	public static String getRequiredKeyName(int platformType) {
        logger.trace("Enter getRequiredKeyName()");

        // Must agree with both factory methods, since each keyed case passes this name to
        // getNamedKey. Type 10 alone uses the KEK name, and unlisted types return null here
        // instead of throwing as the factories do.
        switch ( platformType ) {
            case 4:
                return DATA_TRANSPORT_KEY;
            case 6:
                return null;
            case 1:
                return PSEUDO_KTU_KEY;
            case 5:
                return null;
            case 9:
                return null;
            case 2:
            case 3:
            case 7:
            case 8:
                return GP_DATA_TRANSPORT_KEY;
            case 10:
                return GP_KEY_TRANSPORT_KEY;
            default:
                return null;
        }
	}
    
    /**
     * Looks up the DataTransportKey name, the one platform type 4 needs, not the GP data transport
     * key.
     */
    public static MIEncryptedKey getDataTransportKey( BatchBureau bureau ) {
        return bureau.getNamedKey(DATA_TRANSPORT_KEY );
    }
    
    public static MIEncryptedKey getDataTransportKey( DirectBureau bureau ) {
        return bureau.getNamedKey(DATA_TRANSPORT_KEY );
    }

    public static MIEncryptedKey getPINDataTransportKey( BatchBureau bureau ) {
        return bureau.getNamedKey( GP_PIN_TRANSPORT_KEY );
    }
    
    public static MIEncryptedKey getPINDataTransportKey( DirectBureau bureau ) {
        return bureau.getNamedKey( GP_PIN_TRANSPORT_KEY );
    }

    /**
     * Presence is a fresh lookup each call; absent means getNamedKey returned null.
     */
    public static boolean isPINDataTransportKeyPresent( BatchBureau bureau ) {
        return (bureau.getNamedKey( GP_PIN_TRANSPORT_KEY ) != null);
    }
    
    public static boolean isPINDataTransportKeyPresent( DirectBureau bureau ) {
        return (bureau.getNamedKey( GP_PIN_TRANSPORT_KEY ) != null);
    }
}

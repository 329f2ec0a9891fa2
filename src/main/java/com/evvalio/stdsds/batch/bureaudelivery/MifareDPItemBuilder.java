package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;

/**
 * This is used to build a data package to be sent to the bureau for MIFARE cards.
 */

public class MifareDPItemBuilder implements DPItemBuilder
{
    /** Define the encoding to be used. */
    public static final String MIFARE_TYPE="TLV";

    /**
     * Constructor
     *
     * @throws InvalidArgumentException
     */
    public MifareDPItemBuilder() throws InvalidArgumentException
    {
    }

    /**
     * Builds a Mifare datapackage item containing the image data of the AddOperation.
     *
     * @param operation the AddOperation
     * @return the dppackage item
     * @throws DispatchException for errors in the adapter
     * @throws ExternalProblemException
     */
    public DPItem build(AddOperation operation) throws DispatchException, ExternalProblemException
    {
        // Every item is typed "TLV", the same string that is used as the image name below.
        DPItem _dpItem = new DPItem();
        _dpItem.setType(MIFARE_TYPE);

        try
        {
            byte[] byCommandSequence=null;

            // A missing applet image and an image without data both lead to an empty image being
            // stored, so the item always carries a "TLV" image entry.
            BuildableImage bi = operation.getAppletImage();
            if (bi != null)
                byCommandSequence = bi.getImageData();

            if(byCommandSequence!=null)
            {
                _dpItem.storeImage(MIFARE_TYPE, ByteArrayUtilities.ByteBufferToStr(byCommandSequence,
                                                                                   byCommandSequence.length).toUpperCase());
            }
            else
            {
                _dpItem.storeImage(MIFARE_TYPE, "");
            }
            _dpItem.storeAid("Application AID", operation.getAID());
        }
        catch(ClassCastException ex)
        {
            // Any ClassCastException from the steps above is reported as a DispatchException.
            throw new DispatchException( "Wrong type of object passed in a platform specific data store: "+ex.toString() );
        }
        return _dpItem;
    }
}

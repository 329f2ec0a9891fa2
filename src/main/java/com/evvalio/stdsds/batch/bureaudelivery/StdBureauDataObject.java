package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/**
 * A default implementation of BureauDataObject. The data contained here is all that is
 * needed by the model to load the appropriate objects from the database that represent the
 * data.
 * 
 * @see com.evvalio.sds.bureaudestination.BureauDataObject
 */
public class StdBureauDataObject implements BureauDataObject
{
  /** The equivalent file name of the data file */
  private String m_filename = null;
  
  /** The issuer */
  private String m_issuer   = null;
  
  /**
   * Populate the data object from the filename and the delivery package.
   * 
   * @param filename   the filename of the data file
   * @param pkg        the data package (for locating additional data)
   * 
   * @exception IllegalArgumentException incomplete or wrong data specified
   */
  public void populate( String filename, DeliveryPackage pkg ) throws IllegalArgumentException
  {
    // A null or empty filename is rejected before any field changes.
    if ( (filename == null) || (filename.equals("")) )
      throw new IllegalArgumentException("Filename argument is invalid.");
    
    // The filename is stored before the issuer checks. If they throw, the new filename remains
    // while the issuer keeps its previous value.
    m_filename = filename;
    
    // get and validate data specific to this data object
    
    DataStoreElement dse = pkg.getDestinationSpecificData("IssuingSystem");
    
    if ( dse == null )
      throw new IllegalArgumentException("No IssuingSystem specified in DeliveryPackage");
    
    // The IssuingSystem value must be a String; an empty string is rejected below.
    m_issuer = (String) dse.getValue();
    
    if ( m_issuer.equals("") )
      throw new IllegalArgumentException("IssuingSystem argument is invalid.");
  }
  
  /**
   * Set the filename of the data file
   */
  public void setFilename( String filename )
  {
    m_filename = filename;
  }
  
  /**
   * Return the name of the file that contains the data
   */
  public String getFilename()
  {
    return m_filename;
  }  
  
  /**
   * Return the name of the issuer
   */
  public String getIssuingSystem()
  {
    return m_issuer;
  }
  
  /**
   * String representation
   */
  public String toString()
  {
    return "[StdBureauDataObject: filename=" + getFilename() + ", issuer="+getIssuingSystem()+"]";    
  }  
}

/*
 * Turns delivery completion and cancellation callbacks into result objects and sends them as JMS
 * object messages to a return destination. In multi-requesting mode the destination comes from the
 * package's "BureauReturnQueue" destination-specific data; otherwise it is the send_destination
 * system property, falling back to return_queue. Each instance fixes its encryption flag and key
 * alias in the constructor. All instances share one static cache of senders keyed by destination,
 * guarded by synchronizing on the map. Any send failure clears that cache and reaches the caller
 * as a RuntimeException.
 */
package com.evvalio.stdsds.jmsimpl;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageListener;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageDrivenException;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSendProperties;
import com.evvalio.standardinfrastructure.ejb.messagebeans.MessageSender;
import com.evvalio.standardinfrastructure.ejb.messagebeans.PropertyHelper;
import com.evvalio.standardinfrastructure.ejb.utils.BeanProperty;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.destinationdelivery.OperationResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class JMSPackageListener implements DeliveryPackageListener
{
	private static final Logger logger = Logger.getLogger(JMSPackageListener.class);
	
	/**
	 * Placeholder substituted for null operation ids, messages, result data values and package
	 * ids, so those fields are never sent as null.
	 */
	private static final String NULL_STRING = "<null>";
	   
	/**
	 * Read once at class load; an unset property or any value other than "true" (ignoring case)
	 * gives false.
	 */
	private static  boolean isMultiRequestingSystem = "true".equalsIgnoreCase (System.getProperty ("MultiRequestingSystems"));
	private static  boolean isOperationsContainer = "true".equalsIgnoreCase (System.getProperty ("IsOperationsContainer"));

	/**
	 * The provider class is passed into every newly built MessageSender.
	 */
	private final String mqProviderClass =
		System.getProperty("send_mq_provider",
			"com.evvalio.standardinfrastructure.ejb.messagebeans.mqproviders.IbmMessageQueueProvider");
	
	private final String sendDestination;
	
	private final String sendDestinationType;
	
	private final boolean useEncryption;
	private final String  keyAlias;
	
	/**
	 * Runs only when trace is enabled; the multi-requesting flag is logged only when it is true.
	 */
	static 
	{
	    if (logger.isTraceEnabled())
		{
			if (isMultiRequestingSystem)
			{
				logger.trace ("JMSPackageListener: isMultiRequestingSystem = " + isMultiRequestingSystem);	
			}

			logger.trace ("Sysprop MultiRequestingSystems = " + System.getProperty("MultiRequestingSystems"));
			logger.trace ("Sysprop return_queue = " + System.getProperty ("return_queue"));
			logger.trace ("Sysprop send_destination = " + System.getProperty ("send_destination"));
			logger.trace ("Sysprop send_destination_type = " + System.getProperty ("send_destination_type"));
		}
	}

	public JMSPackageListener(short clientId)
	{
		String returnQueue = System.getProperty ("return_queue");
		// send_destination wins over return_queue; with neither set, the destination is null.
		sendDestination = System.getProperty ("send_destination", returnQueue);
		
	    // Defaults to Queue
	    sendDestinationType = System.getProperty ("send_destination_type", "Queue");
	    
        // Get sys properties for encryption (OC style).
	    if (isOperationsContainer)
	    {
           String useEncryptionStr = System.getProperty ("InternalMessageEncryption");
           
           if (useEncryptionStr == null)
           {
	           logger.warn ("System property InternalMessageEncryption is not set.  Assuming InternalMessageEncryption=true");
	           useEncryption = true;
           }
           else
           {
	           // True except if 'false'
	           useEncryption = !useEncryptionStr.equalsIgnoreCase ("false");
           }
           
           keyAlias = System.getProperty ("InternalMessageKeyAlias");
	    }
	    else
	    {
	        // Otherwise use the bean property
	        boolean useEncryption_;	        
			// The value goes into a local first because a final field cannot be assigned in both
			// the try and the catch branch.
			try
			{
				String useEncryptionStr = BeanProperty.getString("use_encryption");
				if (useEncryptionStr == null)
				{
			           logger.warn ("BeanProperty use_encryption is not set.  Assuming 'true'");
			           useEncryption_ = true;
				}
				else
				{
			           // True except if 'false'
					useEncryption_ = !useEncryptionStr.equalsIgnoreCase ("false");
				}
			} catch (Exception x)
			{
				logger.warn ("Failed to get property use_encryption, so will assume true", x);
				useEncryption_ = true;
			}
			useEncryption = useEncryption_;

			// Not wrapped in a try, so a failure here propagates out of the constructor.
			keyAlias = (String) PropertyHelper.getProperty("key_alias");
	    }

	    if (logger.isTraceEnabled())
		{
			logger.trace ("useEncryption = " + useEncryption);	
			logger.trace ("keyAlias = " + keyAlias);
		}
	    
	}

	// Cache of a sender per destination, cleared if sending fails.
	private static final Map<String, MessageSender> messageSenders = new HashMap<String, MessageSender>();

	/**
	 * Builds the result with its code, operation results and string result data, then sends it to
	 * the chosen queue with the instance's encryption settings.
	 */
	public void deliveryComplete (UnitOfWork uow, DeliveryPackage dpkg,
	      DeliveryPackageResult result, boolean bureauindicator)
	{
		try
		{
			com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult dpr =
				new com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult();
			String queue_name;
			if (isMultiRequestingSystem)
			{
				try
				{
				   // The data is looked up a second time to read its value. A NullPointerException
				   // in this block, such as a null service name on the default path, raises an
				   // alarm and returns without sending anything.
				   if((dpkg.getDestinationSpecificData (uow, "BureauReturnQueue")) != null)
				   {
					  logger.debug (" destination spec data BureauReturnQueue is not null");
					  queue_name = (String) (dpkg.getDestinationSpecificData (uow, "BureauReturnQueue"))
						.getValue();
				   }
				   else
				   {
					  if (logger.isDebugEnabled()) 
					  {
						logger.debug (" destination spec data BureauReturnQueue is null. Set to a default queue");
						logger.debug (" --->Service name :"+System.getProperty("ServiceName"));
					  }
					  // Fall back to the default bureau return queue of this service
					  queue_name = "SDS.BRF.PMA." + WorkflowServices.getServiceName().trim();
				   }
				}
				catch (NullPointerException x)
				{
				   String errMsg = "BureauReturnQueue not available, unable to report delivery completion of DP "
				 	  + dpkg.getPackageId();
				   logger.warn (errMsg, x);
				   Message.alarm (errMsg, x);
				   return;
				}
			}
			else
			{
				queue_name = sendDestination;
			}

			dpr.bureauresult = bureauindicator;
			dpr.client = result.getClientId();
			PackageId pkgId = new PackageId();
			pkgId.scope = result.getPackageScope();
			pkgId.id = result.getPackageId();
			dpr.packageId = pkgId;
			dpr.dateApplied = result.getDateApplied();
			dpr.successful = result.isSuccessful();
			if(result.isSuccessful())
			{
			   dpr.resultCode = result.getResultCode();
			}
			else
			{
				// Get the bureau code from the passed in message
				String temp = result.getMessage();
				// On failure the code is parsed out of the message text. For example, "rejected
				// (bureauCode = 42)" gives the text between '=' and ')', " 42", which is trimmed
				// to 42. Unparsable text falls back to the result code. A missing ')' makes
				// substring throw, and the outer catch turns that into a RuntimeException.
				int index = temp.indexOf("bureauCode");
				if(index > 0)
				{
				   String bureauCode =
					  temp.substring (temp.indexOf ('=', index) + 1,   //get past the = sign
				                temp.indexOf (')', index));

				   try
				   {
					  dpr.resultCode = Integer.parseInt (bureauCode.trim());
				   }
				   catch (Exception e)
				   {
					  dpr.resultCode = result.getResultCode();
				   }
				}
				else
				{
				   dpr.resultCode = result.getResultCode();
				}
			}
			dpr.resultMessage = result.getMessage();
			// The array is sized from the reported count. The loop stops when either the count or
			// the iterator runs out, so any unfilled slots stay null.
			int numOfOperationResults = result.getNumberOfOperationResults();
			Iterator iter = result.getOperationResults();
			OperationResult[] opr = new OperationResult[numOfOperationResults];
			for(int index = 0; iter.hasNext() && index<numOfOperationResults; index++)
			{
				com.evvalio.sds.cardoperation.OperationResult opResult = (com.evvalio.sds.cardoperation.OperationResult)iter.next();
				String op_id  = opResult.getOperationId();
				if(op_id == null)
				{
					op_id = NULL_STRING;
				}

				String op_msg = opResult.getMessage();
				if(op_msg == null)
				{
					op_msg = NULL_STRING;
				}

				OperationResult op_Result = new OperationResult();
				op_Result.operationId   = op_id;
				op_Result.successful    = opResult.isSuccessful();
				// The operation's failure code is sent as its result code, even for successful
				// operations.
				op_Result.resultCode    = opResult.getFailureCode();
				op_Result.resultMessage = op_msg;
				opr[index] = op_Result;
			}
			dpr.operationResults = opr;

			//
			// Fetch the package result data and populate
			// into the NVData array.
			//
			Iterator dataIter = result.getResultData();
			int numOfResultItems = result.getResultDataSize();
			NVData[] dataList;

			//
			// Iterate through all items (if any) in the PackageResultData.  Add
			// items (if they are strings with names) to the NVData array.
			//
			if(dataIter != null && numOfResultItems > 0)
			{
				dataList = new NVData[numOfResultItems];
				for(int dataIndex = 0; dataIter.hasNext() && dataIndex<numOfResultItems; dataIndex++)
				{
					DataStoreElement item = (DataStoreElement)dataIter.next();
					if(item.getName()!=null && item.getName().length()>0)   //if no name, don't return data - it's of no use to subscriber
					{
						if(item.getEncoding().equalsIgnoreCase("java.lang.string"))
						{
							String value = (String)item.getValue();
							if(value == null)
							{
								value = NULL_STRING;
							}
							NVData nvData = new NVData();
							nvData.name = item.getName();
							// ChipId values are sent upper-cased; other names keep their value as
							// stored.
							if(item.getName().equalsIgnoreCase("ChipId"))
							{
								nvData.value = value.toUpperCase();
							}
							else
							{
								nvData.value = value;
							}

							dataList[dataIndex] = nvData;
						}
						else
						{
						    logger.error("JMSPackageListener.deliveryComplete(): result data item type is NOT String (DATA ITEM IGNORED): " + item);
						}
					}
				}
			}
			else
			{
				logger.trace("JMSPackageListener.deliveryComplete(): No result data to return");
				dataList = new NVData[0];
			}

			//
			// Set the data array to the result data.
			//
			dpr.resultData = dataList;
			

			Properties messageprops = new Properties();
			// The short client id is widened to a long and boxed, so the property value is a Long.
			messageprops.put ("ClientId", (long) result.getClientId());
			
			sendMessage(queue_name, dpr, messageprops, useEncryption, keyAlias);
			logger.trace ("JMSPackageListener: Sent DeliveryPackage Results "
							+ result.toString());
		}
		catch (MessageDrivenException mde)
		{
			logger.error ("Error sending message : " + mde);
			throw new RuntimeException ("Error sending message : " + mde, mde);
		}
		catch (JMSException jmse)
		{
			logger.error ("Error sending message : " + jmse);
			throw new RuntimeException ("Error sending message : " + jmse, jmse);
		}
		catch (Exception e)
		{
			logger.error ("Error sending message : " + e);
			throw new RuntimeException ("Error sending message : " + e, e);
		}
	}	
	/**
	 * Lookup, creation and send all run under one lock on the shared map, so sends from every
	 * instance are serialized. A missing sender is built from the queue name, the destination
	 * type, the "ivtQCF" name and the provider class, then cached for reuse.
	 */
	private void sendMessage (String queueName, Serializable payLoad,
			Properties messageProps, boolean useEncryption,
			String keyAlias) throws MessageDrivenException
	{
		// The factory.  But maintain a cache of a sender per destination.
		synchronized (messageSenders)
		{
			try
			{
				MessageSender messageSender = messageSenders.get (queueName);
				
				if (messageSender == null)
				{
				    logger.debug ("Adding a messageSender for queueName = " + queueName);	
				    logger.debug ("useEncryption = " + useEncryption);	
					logger.debug ("keyAlias = " + keyAlias);
					
					MessageSendProperties msgSendProps = new MessageSendProperties (
					 queueName, sendDestinationType, "ivtQCF", mqProviderClass, useEncryption, keyAlias);

				   messageSender = new MessageSender(msgSendProps);
				   messageSenders.put (queueName, messageSender);
				   
				   // Passing 100 entries only logs a warning; nothing is ever evicted except by
				   // the clear on failure.
				   if (messageSenders.size() > 100)
				   {
				   	   logger.warn ("messageSenders has exceeded 100 entries; possible memory leak. Key = " + queueName);
				   }
				}

				logger.trace ("JMSPackageListener.sendMessage() about to send the object message");
				messageSender.sendObjectMessage (payLoad, 4,
						"TEST_", messageProps);
			}
			catch (MessageDrivenException mde) 
			{
				// Any MessageDrivenException drops every cached sender, so each destination gets a
				// new sender on its next send. Other exceptions leave the cache intact.
				messageSenders.clear();
				throw mde;
			}
		}
	}
	/**
	 * Per-element completion is ignored; only whole-package events send messages.
	 */
	public void deliveryElementComplete (boolean successful){}

	/**
	 * Sends a result that always has successful false and carries no operation results or result
	 * data. Unlike deliveryComplete, a missing BureauReturnQueue here gives no default queue. The
	 * resulting NullPointerException reaches the generic catch and is rethrown.
	 */
	public void deliveryCancelled(UnitOfWork uow, DeliveryPackage dpkg,
		                     DeliveryPackageResult result,
		                     String explanation)
	{
		try
		{
			com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult dpr =
				new com.evvalio.stdsds.ejb.destinationdelivery.DeliveryPackageResult();
			String queue_name;
			if (isMultiRequestingSystem)
			{
				// The queue name is trimmed here, while deliveryComplete uses the stored value as
				// is.
				queue_name = ((String) (dpkg.getDestinationSpecificData (uow, "BureauReturnQueue")).getValue()).trim();
			}
			else
			{
				queue_name = sendDestination;
			}
			dpr.client = result.getClientId();
			PackageId pkgId = new PackageId();
			pkgId.scope = result.getPackageScope();
			String pckgId = result.getPackageId();
			if (pckgId == null)
			{
			   // A null package id is logged and replaced by the placeholder, so the message is
			   // still sent.
			   logger.error("JMSPackageListener:deliveryCancelled : Invalid Package Id");
			   pckgId = NULL_STRING;
			}
			pkgId.id = pckgId;
			dpr.packageId = pkgId;
			dpr.dateApplied = result.getDateApplied();
			dpr.successful = false;
			dpr.resultCode = result.getResultCode();
			dpr.resultMessage = result.getMessage();

			Properties messageprops = new Properties();
			messageprops.put ("ClientId", (long) result.getClientId());
			sendMessage(queue_name, dpr, messageprops, useEncryption, keyAlias);
			if (logger.isTraceEnabled())
			{	
				logger.trace ("JMSPackageListener: Sent DeliveryPackage Results "
						+ dpr);
			}
		}
		catch(MessageDrivenException e)
		{
			logger.error ("Error sending message : ", e);
			// Unlike deliveryComplete, these handlers rethrow with only the exception's text and
			// drop the original cause.
			throw new RuntimeException (e.toString());
		}
		catch(JMSException e)
		{
			logger.error ("Error sending message : ", e);
			throw new RuntimeException (e.toString());
		}
		catch(Exception e)
		{
			logger.error ("Error sending message : ", e);
			throw new RuntimeException (e.toString());
		}
	}
}

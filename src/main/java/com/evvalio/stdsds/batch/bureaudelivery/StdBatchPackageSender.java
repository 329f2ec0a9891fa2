package com.evvalio.stdsds.batch.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDeliveryBatch;
import com.evvalio.sds.bureaudestination.BureauDeliveryBatchHelper;
import com.evvalio.sds.bureaudestination.BureauDeliveryRequest;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.bureaudestination.GenericBureauDeliveryRequest;
import com.evvalio.sds.bureaudestination.PackageSenderBusiness;
import com.evvalio.sds.bureaudestination.exception.BatchPopulateException;
import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * StdBatchPackageSender acts as the entry point for the batch operation for issuance to the
 * personalisation bureau. This implementation does the following: <ul> <li>obtains a delivery
 * batch for the delivery package</li> <li>the delivery package is then added to the batch</li>
 * <li>once the package has been fully allocated, a delivery workflow is created and dispatched
 * to the workflow engine after the transaction completes</li>
 * </ul>
 *
  */

public class StdBatchPackageSender implements PackageSenderBusiness, SessionBean, SessionSynchronization
{

  /** Workflow stub */
  private transient WorkflowStub deliveryWorkflow = null;

  private static final Logger logger = Logger.getLogger(StdBatchPackageSender.class);
  
  /**
   * Send the package using the bureau delivery workflow.
   *
   * @param bureauDestination
   *        the bureau delivery destination
   * @param deliveryPackage
   *        the package to send
   * @param priority
   *        the priority to send the package at
   * @exception PackageSendException
   *            for any failure to send the package
   */
  public void send( DirectBureau bureauDestination, DeliveryPackage deliveryPackage, int priority ) throws PackageSendException
  {
      logger.trace("Sending the package");
      
    // With a null bureauDestination nothing is batched and no workflow is created. The checked
    // exceptions below are all rethrown as PackageSendException carrying only their message.
    try
    {
      /*
       * If we have a bureau destination then we are batching into the store to be sent to bureau in batch.
       * For this try and obtain an appropriate batch.
       */
      if (bureauDestination != null)
      {
    	  logger.trace("Creating the BureauDeliveryBatch");
          // The request and the batch are created in the current transaction's unit of work.
          UnitOfWork uow = SessionManagerTx.getUnitOfWork();
          
          // register the bureau destination in the unit of work and use the working copy
          DirectBureau bureauDestinationTemp = (DirectBureau)uow.registerObject(bureauDestination);
          
          // The request and batch are built from the registered working copy rather than the
          // caller's object, so changes to it are tracked by this unit of work.
          BureauDeliveryRequest bdr = GenericBureauDeliveryRequest.create(bureauDestinationTemp, deliveryPackage.getClientId(), uow, deliveryPackage.getPackageId());
          BureauDeliveryBatch bdb   = BureauDeliveryBatchHelper.create(bdr, bureauDestinationTemp.getMaxDPsPerFile(),uow);

          // add DP to batch
          boolean b = bdb.populate(deliveryPackage);

          if (!b) // false once the DP has been fully allocated
          {
        	  logger.trace("Setting the package to Direct Bureau Delivery");
            // The workflow stub is only created here. It is started in afterCompletion once the
            // transaction commits, so no delivery workflow runs for a rolled-back transaction.
            bdb.setPkgAllocationComplete();
            // Create a workflow for delivery of the batch
            deliveryWorkflow = WorkflowEngineBean.createWorkflowStub(bdr, priority, null);
            
          }
      }
    } 
    catch (InvalidDestinationIdException ide)
    { throw new PackageSendException (ide.getMessage());} 
    catch (DuplicateDBObjectException ide)
    { throw new PackageSendException (ide.getMessage());} 
    catch (InvalidArgumentException ide)
    { throw new PackageSendException (ide.getMessage());} 
    catch (DBObjectAlreadyExistsException ide)
      { throw new PackageSendException (ide.getMessage());} 
    catch (BatchPopulateException ide)
      { throw new PackageSendException (ide.getMessage());} 
  }


  private String setProgressMessage(DeliveryPackage dp,
                                    BureauDeliveryBatch bdb)
  {
    StringBuffer messagebuffer = new StringBuffer("");

    messagebuffer.append("\n DELIVERY PACKAGE READY FOR DELIVERY TO BUREAU");
    return messagebuffer.toString();
  }
  public void ejbCreate() throws CreateException
  {
  }

	public void setSessionContext(SessionContext context) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}


	public void afterBegin() {
	}

	public void beforeCompletion() {
	}

	/**
	 * Runs after either commit or rollback, and the stub is dispatched only on commit.
	 */
	public void afterCompletion(boolean didComplete) {
		if(didComplete)
	    {
	      if (deliveryWorkflow != null)
	      {
	        WorkflowServices.processWorkflow(deliveryWorkflow);
	        Message.trace("StdBatchPackageSender: Delivery Workflow dispatched to Workflow Engine.");
	      }
	    }
	    // The stub is cleared in both cases, so a later transaction on this bean cannot dispatch a
	    // stale workflow.
	    deliveryWorkflow = null;
	}
}

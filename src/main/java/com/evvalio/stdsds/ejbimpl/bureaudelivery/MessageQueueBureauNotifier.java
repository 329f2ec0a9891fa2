/*
 * Adapts BureauNotifier to the shared BureauManagerBeanProxy for one target bureau, named either
 * by scope and id or by bureau type. Each notify call takes the scope-and-id route when both are
 * set, otherwise the type route, and fails when neither is set. Proxy errors are rewrapped as
 * BureauNotificationFailedException carrying only the message text.
 */
package com.evvalio.stdsds.ejbimpl.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.bureaudestination.BureauNotifier;
import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.bureaudelivery.exception.BureauManagerException;

public class MessageQueueBureauNotifier implements BureauNotifier
{
    private static long ejbConnectDelay =
        Long.parseLong(System.getProperty("sds.ejbconnection.delay", "60000"));

    /**
     * Always the singleton proxy, so its lookup maps and recorded ids are shared with every other
     * notifier.
     */
    private BureauManagerBeanProxy bureau;
    private String bureauID = null;
    private String scopeName = null;
    private String bureauType = null;

    /**
     * Private, so every notifier is built with either a bureau type or a scope and id.
     */
    private MessageQueueBureauNotifier()
    {
    }

    public MessageQueueBureauNotifier( String bureauType )
    {
        this.bureauType = bureauType;
        this.bureau = BureauManagerBeanProxy.getInstance();
    }

    /**
     * Leaves the type null; the scope-and-id route is used while both values are non-null.
     */
    public MessageQueueBureauNotifier(String scope, String bureauID )
    {
        setBureauID(scope, bureauID);
        this.bureau = BureauManagerBeanProxy.getInstance();
    }

    public void notifyDelivery(BureauDataObject data)
        throws NoExternalBureauException, BureauNotificationFailedException
    {
        Message.trace(
            "MessageQueueBureauNotifier.notifyDelivery():  data=" + data);
        try
        {
            // Scope and id take precedence over type; an id with a null scope falls through to the
            // type route.
            if ((this.bureauID != null) && (this.scopeName != null))
            {
                this.bureau.notifyDelivery(scopeName, bureauID, data);
            }
            else if (this.bureauType != null)
            {
                this.bureau.notifyDelivery(bureauType, data);
            }
            else
            {
               // Thrown inside the try but not a BureauManagerException, so it propagates
               // unchanged.
               throw new BureauNotificationFailedException(
                "No bureau id, or type specified, unable to notify Bureau!");
            }
        }
        catch (BureauManagerException e)
        {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new BureauNotificationFailedException(e.getMessage());
        }
    }

    /**
     * Same routing as the object overload, for String payloads, without the trace message.
     */
    public void notifyDelivery(String data)
        throws NoExternalBureauException, BureauNotificationFailedException
    {
        try
        {
            if ((this.bureauID != null) && (this.scopeName != null))
            {
                this.bureau.notifyDelivery(scopeName, bureauID, data);
            }
            else if (this.bureauType != null)
            {
                this.bureau.notifyDelivery(bureauType, data);
            }
            else
            {
               throw new BureauNotificationFailedException(
                "No bureau id, or type specified, unable to notify Bureau!");
            }
        }
        catch (BureauManagerException e)
        {
            throw new BureauNotificationFailedException(e.getMessage());
        }
    }

    public void notifyError(BureauError error)
        throws NoExternalBureauException, BureauNotificationFailedException
    {
        Message.trace(
            "MessageQueueBureauNotifier.notifyError():  error=" + error);
        try
        {
            if ((this.bureauID != null) && (this.scopeName != null))
            {
                this.bureau.notifyError(scopeName, bureauID, error);
            }
            else if (this.bureauType != null)
            {
                this.bureau.notifyError(bureauType, error);
            }
            else
            {
               throw new BureauNotificationFailedException(
                "No bureau id, or type specified, unable to notify Bureau!");
            }
        }
        catch (BureauManagerException e)
        {
            // Raises an alarm before rethrowing so the undelivered error is still recorded; for a
            // type-based notifier the id shown is null.
            Message.alarm("The following error has occurred, but cannot be " +
                    "sent to the Bureau '" + bureauID + "': " + error);
            throw new BureauNotificationFailedException(e.getMessage());
        }
    }

    /**
     * Setting both values switches later calls to the scope-and-id route even if a type was given.
     */
    public void setBureauID(String scope, String bureauID)
    {
        this.bureauID = bureauID;
        this.scopeName = scope;
    }

    /**
     * Takes effect only while the scope or id is null, since that route is checked first.
     */
    public void setBureauType(String bureauType)
    {
        this.bureauType = bureauType;
    }
}

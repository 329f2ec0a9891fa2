package com.evvalio.stdsds.gui.deliverygui;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.Role;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryBeanProxyFactory;
import com.evvalio.stdsds.ejb.destinationdelivery.DestinationDeliveryDelegate;
import com.evvalio.stdsds.ejb.destinationquery.DestinationQueryBeanProxyFactory;
import com.evvalio.stdsds.ejb.destinationquery.DestinationQueryDelegate;
import com.evvalio.stdsds.ejb.exception.AccessViolationException;
import com.evvalio.stdsds.ejb.exception.DelegateException;
import com.evvalio.stdsds.ejb.exception.DeliveryException;
import com.evvalio.stdsds.ejb.exception.InvalidClientIdException;
import com.evvalio.stdsds.ejb.exception.InvalidDestinationException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>The <code>DeliverRequestsUtility</code> class issues delivery requests, either directly from the
 * command line (deliver mode) or through a GUI (gui mode).
 */
public class DeliverRequestsUtility {

    private static final Logger log = Logger.getLogger(DeliverRequestsUtility.class);
    private static final String MODE_PARAMETER = "mode";
    private static final String CLIENTID_PARAMETER = "clientid";
    private static final String DESTID_PARAMETER = "destid";
    private static final String DESTSCOPE_PARAMETER = "scope";
   private static final String REPEAT_PARAMETER = "loop";
   private static final String PRIORITY_PARAMETER = "priority";
    /**
     * Creates an instance of <code>DeliverRequestsUtility</code>.
     *
     * @param args Arguments.
     * @param clientId Client identifier.
     * @param modeString In mode.
     */
    public DeliverRequestsUtility(String[] args, short clientId, String modeString) {
        // If mode=deliver then the delivery is executed here and the process exits.
        if (modeString.equalsIgnoreCase("deliver")) {
            // Deliver mode needs four arguments in total (mode, clientid, destid and scope), one
            // more than main checks, because destid and scope are only read in this mode. Only the
            // count is checked here; their presence is checked later in doDelivery.
            validateArguments(args,4);

            log.info(" ");
            log.info("Requesting Scheduled Delivery at " + new Date());

          // Exit code 0 means every request was accepted by the server, even one that found
          // nothing to deliver. Exit code 1 means an exception ended the request. A scheduler
          // calling this utility can tell the two apart only by this code.
          int returnCode = doDelivery(args, clientId)?0:1;
	   System.exit(returnCode); 
                        
		}
        //If mode=gui then the GUI is started and the method exits.
        //It is up to the GUI to execute the on demand delivery
        else if (modeString.equalsIgnoreCase("gui")) {
            // Unlike deliver mode, this branch does not exit. The process stays alive while the
            // Swing frame is open, and it ends only through the window-closing listener or the
            // Exit button.
            startGUI(Short.toString(clientId));
        } else {
            // An unrecognised mode prints the usage text before exiting with -1. The mode match
            // ignores case, so "GUI" and "Deliver" are also accepted.
            usage();
            log.error("Exiting - Unknown Mode Supplied : " + modeString);
            System.exit(-1);
        }
    }

    /**
     * Unused constructor; does nothing.
     *
     * @param SdsServerName SDS Server name.
     * @param clientId Client identifier.
     */
    public DeliverRequestsUtility(String SdsServerName, String clientId) {

    }
    /**
     * Issues a delivery request to the ESDS server. This method makes use of the
     * "DeliveryBeanProxyFactory" for creation of the DestinationDeliveryBeanDelegate to
     * interface with the SDS Server. If a loop parameter is given, the request is repeated
     * with that wait time in milliseconds between requests.
     *
     * @param args stores arguments
     * @param givenClientId stores Client identifier
     * @return true if the request was received without error
     */
    private boolean doDelivery(String[] args,short givenClientId) {
	
        boolean requestCorrectlyRecieved = false;


        boolean delivered = false;
        String resultMessage=null;
        String destIdString;
        String scopeString;
	   String repeatString;
	   String priorityString;
        // Method variables
        DestinationDeliveryBeanProxyFactory deliveryFactory;
        DestinationDeliveryDelegate deliveryDelegate;
        User user;
        DestinationId sdsDestinationId;
	   int loopWaitInMS=0;  //loop wait time in ms
	   int priority=4;   //default priority to 4
        // Get and validate parameters
        Properties parameters = getParameters(args);
        destIdString = parameters.getProperty(DESTID_PARAMETER);
        scopeString = parameters.getProperty(DESTSCOPE_PARAMETER);
	   repeatString =  parameters.getProperty(REPEAT_PARAMETER);
	   priorityString = parameters.getProperty(PRIORITY_PARAMETER);

        // If destid or scope is missing, this call exits the process with -1 and never returns.
        validateParameters(destIdString, scopeString);

        log.info(">>> Initiating deliveries to destination ID '" + destIdString + "' scope '" + scopeString +
            "' using client id '" + givenClientId + "' from DestinationDeliveryBean ");

        // Connect to the delivery bean
        log.trace("Connecting to DestinationDeliveryBean ..");
        user = new User();
        user.name = "ScheduledDeliveryClient";
        user.roles = new Role[0];

        sdsDestinationId = new DestinationId();

	   // With a loop value present, the do/while below never ends on its own. Each pass sends a
	   // request and then waits this many milliseconds. For example, loop=60000 sends one request
	   // per minute until an exception occurs or the process is killed. A value of loop=0 makes
	   // wait(0) block until notified, and since nothing here calls notify, only one request is
	   // ever sent.
	   if (repeatString != null){
		loopWaitInMS= Integer.parseInt(repeatString); 
	} 
	   // If no priority is given, the default of 4 applies. The GUI always sends priority 1.
	   if (priorityString != null){
		priority= Integer.parseInt(priorityString); 
	}

        sdsDestinationId.id = destIdString;
        sdsDestinationId.scope = scopeString;
        try {

            // Obtain a proxy onto the remote deliver packages server bean
            deliveryFactory = new DestinationDeliveryBeanProxyFactory();
            deliveryDelegate = deliveryFactory.createDeliveryProxy();
		
		do{

            		//deliver packages from the ESDS delivery box
            		delivered = deliveryDelegate.deliverPackagesRequest(givenClientId,
                    	user, sdsDestinationId, "0",priority); 

          	  if (delivered) {
                	resultMessage ="Scheduled Delivery Accepted at " + new Date();
                log.info(resultMessage);
            	}
            	// A false result is not an error: it means nothing was waiting for that
            	// destination. requestCorrectlyRecieved still becomes true, so the exit code is
            	// still 0.
            	if (!delivered) {
              		resultMessage ="There were no DPs to deliver, deliver request ignored.";
                log.info(resultMessage);
            	}
             if ( repeatString != null) {
			// wait() must be called while holding this object's monitor, or it throws
			// IllegalMonitorStateException. Nothing else synchronises on this instance, so the
			// call works purely as a timed sleep.
			synchronized(this) {
       			wait(loopWaitInMS);
     			} 
             }
		  requestCorrectlyRecieved = true;
	}while ( repeatString != null);
        } catch (DelegateException se) {
            resultMessage = "Unable to deliver package : " + se.getMessage();
            log.error(resultMessage);
            log.error("Reason given is " + se.toString());
            se.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (AccessViolationException ave) {
            resultMessage = "Unable to deliver package : " + ave.getMessage();
            log.error(resultMessage);
            log.error("This type of exception indicates that an attempt has been made to perform a function" +
                    " without the appropriate access permissions.");
            log.error("Reason given is " + ave.toString());
            ave.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (DeliveryException de) {
            resultMessage = "Unable to deliver package : " + de.getMessage();
            log.error(resultMessage);
            log.error("This type of exception indicates some failure during initial" +
                    " delivery of staged Delivery Packages for a destination.");
            log.error("Reason given is " + de.toString());
            de.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (InvalidClientIdException ice) {
            resultMessage = "Unable to deliver package : " + ice.getMessage();
            log.error(resultMessage);
            log.error("Reason given is " + ice.toString());
            ice.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (InvalidDestinationException ide) {
            resultMessage = "Unable to deliver package : " + ide.getMessage();
            log.error(resultMessage);
            log.error("This type of exception indicates that a specified destination " +
                    "id does not exist, or is otherwise invalid.");
            log.error("Reason given is " + ide.toString());
            ide.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (Exception e) {
            log.error("Unable to deliver package : " + e.getMessage());
            e.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        } catch (Throwable t) {
            log.error("Unable to deliver package : " + t.getMessage());
            t.printStackTrace(System.out);
            delivered = false;
	    requestCorrectlyRecieved = false;
        }
	return requestCorrectlyRecieved;  
    }

    /**
     * Starts the ESDS GUI.
     * @param clientId Client identifier.
     */
    private void startGUI(String clientId) {
        log.info(" ");
        log.info("Starting Sds GUI Delivery Client to use DestinationQueryBean : ");
        log.info("Please Wait ....");
        log.info(" ");

        DialogDeliverPackages dialogDeliverpkgs;

        dialogDeliverpkgs = new DialogDeliverPackages(clientId);

        // The frame is shown before the remote query runs. The user sees "Initialising..." and the
        // placeholder combo item while the lookup blocks.
        dialogDeliverpkgs.setVisible(true);

        dialogDeliverpkgs.setOutputText("Initialising...");
        DestinationId[] destinationIdList = null;

        // Obtain a proxy onto the remote destination query server bean
        try {
            User user = new User();
            user.name = "GUIClient";
            user.roles = new Role[0];

            // Get a list of the available destinations
            dialogDeliverpkgs.appendOutputText("\nLoading available bureau destinations...");
            DestinationQueryBeanProxyFactory queryFactory = new DestinationQueryBeanProxyFactory();
            DestinationQueryDelegate queryDelegate = queryFactory.createQueryProxy();
            // If any failure occurs, the list is left null. setDestinationIdList treats null as
            // "ask the Administrator" and shows no destinations.
            destinationIdList = queryDelegate.queryAvailableDestinations(user);
        } catch (DelegateException de) {
            log.error("DelegateException raised listing Destination Ids" + de.getMessage());
            dialogDeliverpkgs.appendOutputText("\nUnable to load bureau destinations: " + de.getMessage());
            destinationIdList = null;
        } catch (AccessViolationException ae) {
            Message.error("AccessViolationException raised listing Destination Ids" + ae.getMessage());
            dialogDeliverpkgs.appendOutputText("\nUnable to load bureau destinations: " + ae.getMessage());
            destinationIdList = null;
        } catch (Exception e) {
            log.error("Exception raised listing Destination Ids. Reason : " + e.toString());
            dialogDeliverpkgs.appendOutputText("\nUnable to load bureau destinations: " + e.getMessage());
            destinationIdList = null;
        }
        dialogDeliverpkgs.setDestinationIdList(destinationIdList);

        dialogDeliverpkgs.appendOutputText("\nInitialisation Complete\n");

        // The listener is added only after initialisation, so closing the window earlier falls
        // back to JFrame's default close operation instead of exiting.
        dialogDeliverpkgs.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /**
     * Prints the usage message
     */
    private static void usage() {
        System.out.println("Usage : DeliverRequestsUtility followed by 4 mandatory parameters :");
        System.out.println(" ");
        System.out.println("   M " + MODE_PARAMETER + "=[deliver] or [gui]");
        // The stated 990 to 999 range is only printed. parseClientId accepts any value that fits
        // in a short.
        System.out.println("   M " + CLIENTID_PARAMETER + "=Client Id - In Range 990 to 999");
        System.out.println("   M " + DESTID_PARAMETER + "=Bureau Destination Id ");
        System.out.println("   M " + DESTSCOPE_PARAMETER + "=Bureau Scope ");
        System.out.println(" ");
        System.out.println("Typical Invocation :");
        System.out.println("   DeliverRequestsUtility " + MODE_PARAMETER + "=deliver" +
         " " + CLIENTID_PARAMETER + "=%SCHED_CLIENT_ID%" +
         " " + DESTID_PARAMETER + "=ExampleBureau|ExampleSite" +
         " " + DESTSCOPE_PARAMETER + "=EXAMPLE");
        System.out.println("   or :");
        System.out.println("   DeliverRequestsUtility " + MODE_PARAMETER + "=gui" +
         " deliverylog=%SCHED_LOGFILE%" +
         " " + CLIENTID_PARAMETER + "=%SCHED_CLIENT_ID%  ");

        log.info("Usage : DeliverRequestsUtility followed by 4 mandatory parameters :");
        log.info(" ");
        log.info("   M " + MODE_PARAMETER + "=[deliver] or [gui]");
        log.info("   M " + CLIENTID_PARAMETER + "=Client Id - In Range 990 to 999");
        log.info("   M " + DESTID_PARAMETER + "=Bureau Destination Id ");
        log.info("   M " + DESTSCOPE_PARAMETER + "=Bureau Scope ");
        log.info(" ");
        log.info("Typical Invocation :");
        log.info("   DeliverRequestsUtility " + MODE_PARAMETER + "=deliver" +
         " " + CLIENTID_PARAMETER + "=%SCHED_CLIENT_ID%" +
         " " + DESTID_PARAMETER + "=ExampleBureau|ExampleSite" +
         " " + DESTSCOPE_PARAMETER + "=EXAMPLE");
        log.info("   or :");
        log.info("   DeliverRequestsUtility " + MODE_PARAMETER + "=gui" +
         " deliverylog=%SCHED_LOGFILE%" +
         " " + CLIENTID_PARAMETER + "=%SCHED_CLIENT_ID%  ");
    }

    /**
     * Parses the parameters.
     * @param args Arguments.
     * @return Returns the parsed parameters.
     */
    private static Properties getParameters(String[] args)
    {
        Properties result = new Properties();
        String parameter = null;
        for (int i=0;i<args.length;i++)
        {
            parameter = args[i];
            // Only the first '=' splits the argument, so values may themselves contain '='. For
            // example, "destid=a=b" gives the name destid and the value "a=b". A later duplicate
            // name overwrites an earlier one.
            int equalsOffset = parameter.indexOf('=');
            if (equalsOffset != -1)
            {
                String name = parameter.substring(0, equalsOffset);
                String value = parameter.substring(equalsOffset + 1);
                result.setProperty(name, value);
            }
            else
            {
                // A bare argument without '=' gets an empty value (Properties takes no null).
                result.setProperty(parameter, "");
            }
        }
        return result;
    }

    /**
     * Validates the parameters.
     * @param param1 Mandatory parameter 1.
     * @param param2 Mandatory parameter 2.
     */
    private static void validateParameters(String param1, String param2)
    {
        if (param1 == null || param2 == null)
        {
            usage();

            System.out.println("Exiting - Mandatory Parameters Not Supplied");
            System.exit(-1);
        }
    }

    /**
     * Validates the command line arguments.
     * @param args Command line arguments
     * @param count Number of arguments expected.
     */
    private static void validateArguments(String[] args, int count)
    {
        // Only the count is checked here, not the names. Three unrelated name=value arguments
        // pass, and the specific checks come later.
        if (args.length<count)
        {
            usage();
            log.error("Exiting - To Few Parameters. " + args.length + " Expected number of parameters is " + count);
            System.exit(-1);
        }
    }

    /**
     * Parses the given client identifier.
     * @param clientIdString Given <code>String</code> representing the client identifiers.
     * @return Parsed <code>short</code> representing the client identifier.
     */
    private static short parseClientId(String clientIdString)
    {
        short result = 0;
        try 
        {
            // Values outside -32768..32767, or non-numeric text, fail here and end the process
            // with -1. The usage text is printed first.
            result = Short.parseShort(clientIdString);
        }
        catch (NumberFormatException nfe)
        {
            usage();
            System.out.println("Exiting - Client Id MUST be an Integer : " + clientIdString);
            System.exit(-1);
        }
        return result;
    }

    /**
     * Main method
     * @param args Command line arguments
     */    
    public static void main(String[] args) {
        short givenClientId = 0;

        // Three is the minimum for gui mode (mode, clientid and one more). Deliver mode checks
        // again for four arguments in the constructor.
        validateArguments(args,3);

        // Get and validate parameters
        Properties parameters = getParameters(args);
        String modeString = parameters.getProperty(MODE_PARAMETER);
        String clientIdString = parameters.getProperty(CLIENTID_PARAMETER);

        validateParameters(modeString, clientIdString);

        // Parse the client Id
        givenClientId = parseClientId(clientIdString);

        // The constructor either exits the process (deliver mode or an unknown mode) or leaves the
        // Swing frame running (gui mode). The instance itself is never kept.
        new DeliverRequestsUtility(args, givenClientId, modeString);
        
    }
}

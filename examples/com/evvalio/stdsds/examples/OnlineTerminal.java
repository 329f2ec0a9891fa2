package com.evvalio.stdsds.examples;

import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.ejb.online.DeliveryResultsInfo;
import com.evvalio.sds.ejb.online.exception.NoDeliveryRequiredException;
import com.evvalio.stdsds.ejb.online.OnlineDeliveryProxy;
import com.evvalio.stdsds.ejb.online.OnlineDeliveryProxyFactory;

import java.util.HexFormat;

/**
 * Example card terminal: plays the terminal and the card of an online delivery. It asks the server
 * for the card's scripts through the online delivery proxy, prints each command APDU, answers each
 * with status 9000 (or 6A80 for the command number given), and prints the final result.
 * <p>
 * Usage: OnlineTerminal cardId scope [failIndex]. failIndex counts the commands of the whole
 * delivery from 1. Settings (onlineProviderURL, sds.online.proxy.class) come from sds.properties on
 * the class path; a -D wins.
 */
public class OnlineTerminal
{
	/**
	 * Status word 9000, answered for every command that succeeds.
	 */
	private static final byte[] SW_SUCCESS = { (byte) 0x90, 0x00 };
	private static final byte[] SW_ERROR = { 0x6A, (byte) 0x80 };

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: OnlineTerminal cardId scope [failIndex]");
			System.exit(-1);
		}
		String cardId = args[0];
		String scope = args[1];
		// Commands are counted from 1, so the default 0 never matches and every command succeeds.
		int failIndex = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		HostSubmit.loadSettings();

		HexFormat hex = HexFormat.of().withUpperCase();
		OnlineDeliveryProxy proxy;
		try
		{
			proxy = OnlineDeliveryProxyFactory.getInstance().createProxy(cardId, scope, "ExampleTerminal", "1.0");
		}
		catch (NoDeliveryRequiredException e)
		{
			System.out.println("No delivery required for card " + cardId + ": " + e.getMessage());
			return;
		}

		DeliveryResultsInfo results = null;
		CardScriptResult response = null;
		int script = 0;
		int command = 0;
		try
		{
			while (results == null)
			{
				// The first call passes null, as no script has been answered yet.
				DeliveryMessage message = proxy.getNextCardScript(response, true);
				if (message.isFinal())
				{
					results = message.getResultsInfo();
					break;
				}
				script++;
				System.out.println("Card script " + script + " (" + message.getProgressInfo() + "):");
				response = new CardScriptResult();
				for (byte[] apdu : message.getCommands())
				{
					command++;
					// The count runs across scripts: with scripts of 3 commands, failIndex 5 fails
					// the second command of script 2.
					byte[] sw = command == failIndex ? SW_ERROR : SW_SUCCESS;
					System.out.println("  " + command + ": " + hex.formatHex(apdu) + " -> " + hex.formatHex(sw));
					response.addResponse(sw);
					// the card stops at an error: the rest of the script is not sent
					if (sw == SW_ERROR)
						break;
				}
			}
		}
		catch (NoDeliveryRequiredException e)
		{
			System.out.println("Nothing more to deliver: " + e.getMessage());
			// This is recorded as result code 0, so it prints as successful.
			results = new DeliveryResultsInfo(0, "Nothing more to deliver");
		}
		finally
		{
			proxy.terminateDelivery(results);
		}
		// Only result code 0 is reported as successful.
		System.out.println("Delivery to card " + cardId + " ended: result code " + results.getResultCode()
				+ (results.getResultCode() == 0 ? " (successful)" : " (failed)")
				+ (results.getDescription() == null ? "" : ", " + results.getDescription()));
	}
}

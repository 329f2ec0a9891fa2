/*
 * Builds one delivery request from a properties-format request file, sends it to the submit queue,
 * and then prints whatever arrives on four reply queues until a deadline passes. main calls
 * loadSettings first, because the broker URL, every queue name and the key alias are read from
 * system properties afterwards. readRequest turns the file into a cancel, delete or submit
 * request, and operation, leaf and data fill in the nested parts. describe renders replies by
 * walking their public fields with reflection.
 */
package com.evvalio.stdsds.examples;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.stdsds.ejb.common.DestinationId;
import com.evvalio.stdsds.ejb.common.NVData;
import com.evvalio.stdsds.ejb.common.PackageId;
import com.evvalio.stdsds.ejb.common.SecureString;
import com.evvalio.stdsds.ejb.common.User;
import com.evvalio.stdsds.ejb.destinationsubmit.*;
import com.evvalio.stdsds.jmsimpl.destinationsubmit.DestinationSubmitListener;

/**
 * Example host system: reads a request file (create, cancel or delete; see examples/submit/*.txt),
 * puts the request on the submit queue and prints every reply that arrives on the reply queues.
 * <p>
 * Usage: HostSubmit requestFile [secondsToWait]. Settings come from sds.properties on the class
 * path; a -D wins.
 */
public class HostSubmit
{
	public static void main(String[] args) throws Exception
	{
		// Must run before any System.getProperty below; the broker URL and queue names come only
		// from these settings or from -D values.
		loadSettings();
		Properties file = new Properties();
		try (FileReader reader = new FileReader(args[0]))
		{
			file.load(reader);
		}
		// The second argument is in seconds and is converted to milliseconds, so "30" gives 30000.
		// Without it the wait is 10 seconds.
		long wait = args.length > 1 ? Long.parseLong(args[1]) * 1000 : 10000;
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("broker.url"));
		factory.setTrustAllPackages(true);
		Connection connection = factory.createConnection();
		try
		{
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue replyQueue = session.createQueue(System.getProperty("reply_destination"));
			List<MessageConsumer> consumers = new ArrayList<MessageConsumer>();
			// Each of the four property names is looked up as a queue name. The reply_destination
			// consumer reads the same queue that the request names as its reply-to.
			for (String queue : new String[] { "reply_destination", "second_destination", "destination_query", "send_destination" })
				consumers.add(session.createConsumer(session.createQueue(System.getProperty(queue))));

			Serializable request = readRequest(file);
			Message message;
			// Boolean.parseBoolean is true only for "true" in any case. Any other value, or no
			// encrypt line, sends the request unencrypted as an ObjectMessage.
			if (Boolean.parseBoolean(file.getProperty("encrypt")))
			{
				BytesMessage bytes = session.createBytesMessage();
				bytes.writeBytes(EncryptionUtils.encrypt(DestinationSubmitListener.serialize(request),
						System.getProperty("key_alias"), EncryptionPropertiesUtils.getEncoding()));
				message = bytes;
			}
			else
				message = session.createObjectMessage(request);
			message.setJMSReplyTo(replyQueue);
			// A file with a tracking line uses that value as the correlation id; otherwise the
			// packageId is used.
			message.setJMSCorrelationID(file.getProperty("tracking", file.getProperty("packageId")));
			session.createProducer(session.createQueue(System.getProperty("submit_queue"))).send(message);
			System.out.println("Sent " + request.getClass().getSimpleName() + " for package " + file.getProperty("packageId"));

			// Each pass waits up to 200 ms on each of the four consumers. A pass with no replies
			// therefore takes about 800 ms, and the loop can run past the deadline by up to that
			// much.
			long end = System.currentTimeMillis() + wait;
			while (System.currentTimeMillis() < end)
				for (MessageConsumer consumer : consumers)
				{
					Message reply = consumer.receive(200);
					if (reply != null)
						System.out.println("Reply " + reply.getJMSType() + " on " + reply.getJMSDestination() + ": " + body(reply));
				}
		}
		finally
		{
			// Closing the JMS connection also closes its session, consumers and producer.
			connection.close();
		}
	}

	/** Loads sds.properties from the class path into the system properties (a -D wins). */
	public static void loadSettings() throws Exception
	{
		// sds.properties must be on the class path. getResourceAsStream returns null otherwise,
		// and load then fails.
		Properties settings = new Properties();
		try (InputStream in = HostSubmit.class.getClassLoader().getResourceAsStream("sds.properties"))
		{
			settings.load(in);
		}
		// Only keys not already set as system properties are copied, so a -D value on the command
		// line wins.
		for (String key : settings.stringPropertyNames())
			if (System.getProperty(key) == null)
				System.setProperty(key, settings.getProperty(key));
	}

	/** The request that a request file describes. */
	public static Serializable readRequest(Properties file) throws Exception
	{
		// "cancel" and "delete" select those requests. Any other value, or no request line, builds
		// a submit.
		String kind = file.getProperty("request");
		User user = new User();
		user.name = file.getProperty("user", "ExampleHost");
		int client = Integer.parseInt(file.getProperty("client", "991"));
		// The value is "scope|id", split at the first '|' only: "S1|D|x" gives scope S1 and id
		// "D|x". A value without '|' leaves no second element, and destination[1] then throws.
		String[] destination = file.getProperty("destination").split("\\|", 2);
		DestinationId destinationId = new DestinationId();
		destinationId.scope = destination[0];
		destinationId.id = destination[1];
		PackageId packageId = new PackageId();
		// The package scope is taken from the destination scope, not from a line of its own.
		packageId.scope = destination[0];
		packageId.id = file.getProperty("packageId");
		if ("cancel".equals(kind))
		{
			CancelDeliveryPackage cancel = new CancelDeliveryPackage();
			cancel.user = user;
			cancel.client = client;
			cancel.destinationId = destinationId;
			cancel.packageId = packageId;
			cancel.cancelRequestTrackingNo = file.getProperty("tracking");
			return cancel;
		}
		if ("delete".equals(kind))
		{
			DeleteDeliveryPackage delete = new DeleteDeliveryPackage();
			delete.user = user;
			delete.client = client;
			delete.destinationId = destinationId;
			delete.packageId = packageId;
			delete.deleteRequestTrackingNo = file.getProperty("tracking");
			return delete;
		}
		CreateDeliveryPackage pkg = new CreateDeliveryPackage();
		pkg.packageId = packageId;
		pkg.cardId = file.getProperty("cardId");
		pkg.platform = Integer.parseInt(file.getProperty("platform", "2"));
		pkg.originatorId = file.getProperty("originator", "ExampleHost");
		pkg.processType = new ProcessType();
		pkg.processType.category = Byte.parseByte(file.getProperty("category", "0"));
		pkg.processType.requestType = Byte.parseByte(file.getProperty("requestType", "0"));
		pkg.destSpecData = data(file, "data.");
		pkg.fulfilmentData = data(file, "fulfilment.");
		List<Operation> operations = new ArrayList<Operation>();
		// Operations are read as op.1, op.2 and so on up to the first missing number. With op.1
		// and op.3 but no op.2, only op.1 is read.
		for (int i = 1; file.getProperty("op." + i) != null; i++)
			operations.add(operation(file, "op." + i));
		pkg.operations = operations.toArray(new Operation[0]);
		SubmitDeliveryPackage submit = new SubmitDeliveryPackage();
		submit.user = user;
		submit.client = client;
		submit.destinationId = destinationId;
		submit.dataContext = new DataContext();
		// The context defaults to the destination scope plus "|ExampleArea" and is split in the
		// same way as the destination.
		String[] context = file.getProperty("context", destination[0] + "|ExampleArea").split("\\|", 2);
		submit.dataContext.scope = context[0];
		submit.dataContext.name = context[1];
		submit.deliveryPackage = pkg;
		return submit;
	}

	/** An operation: "add ID AID" or "delete ID AID", with .image, .data.NAME and .command.N lines. */
	private static Operation operation(Properties file, String prefix)
	{
		// The line needs at least three words. A first word of "delete" builds a delete; any other
		// word builds an add.
		String[] words = file.getProperty(prefix).trim().split("\\s+");
		NVData[] platformData = data(file, prefix + ".data.");
		if (words[0].equals("delete"))
		{
			DeleteOperation delete = new DeleteOperation();
			delete.operationId = words[1];
			delete.aid = words[2];
			delete.platformSpecData = platformData;
			return delete;
		}
		AddOperation add = new AddOperation();
		add.operationId = words[1];
		add.aid = words[2];
		add.platformSpecData = platformData;
		String image = file.getProperty(prefix + ".image");
		// The image line is "NAME HEX": the first word names the leaf and the second holds its
		// bytes.
		if (image != null)
			add.image = leaf(image.trim().split("\\s+")[0], image.trim().split("\\s+")[1]);
		List<Operation> commands = new ArrayList<Operation>();
		for (int i = 1; file.getProperty(prefix + ".command." + i) != null; i++)
		{
			// "commandId CLA-INS-P1-P2 data", all hex but the command id
			String[] parts = file.getProperty(prefix + ".command." + i).trim().split("\\s+");
			// The header must hold at least four bytes. "00A40400" gives cla 00, instruction A4,
			// param1 04 and param2 00; any further bytes are ignored.
			byte[] header = HexFormat.of().parseHex(parts[1]);
			CommandOperation command = new CommandOperation();
			// Command ids extend the add's id: command 2 of operation "A1" becomes "A1.2".
			command.operationId = add.operationId + "." + i;
			command.commandId = Integer.parseInt(parts[0]);
			command.cla = header[0];
			command.instruction = header[1];
			command.param1 = header[2];
			command.param2 = header[3];
			command.image = leaf("Command" + i, parts.length > 2 ? parts[2] : "");
			// The length is the byte count of the data, so "0102" gives 2; a command with no data
			// gets an empty leaf and 0.
			command.dataLength = ((BuildableImageLeaf) command.image).image.length;
			commands.add(command);
		}
		add.persoOperations = commands.toArray(new Operation[0]);
		return add;
	}

	/**
	 * HexFormat.parseHex needs an even number of hex digits and throws IllegalArgumentException
	 * otherwise; an empty string gives an empty array.
	 */
	private static BuildableImageLeaf leaf(String name, String hex)
	{
		BuildableImageLeaf leaf = new BuildableImageLeaf();
		leaf.name = name;
		leaf.image = HexFormat.of().parseHex(hex);
		return leaf;
	}

	/** The NAME=VALUE pairs under the prefix; a value may be typed: int:, bool:, hex: or secure: (clear hex). */
	private static NVData[] data(Properties file, String prefix)
	{
		List<NVData> list = new ArrayList<NVData>();
		// stringPropertyNames has no defined order, so the pairs are not in file order.
		for (String key : file.stringPropertyNames())
			if (key.startsWith(prefix))
			{
				NVData nv = new NVData();
				// The name is the rest of the key after the prefix: key "data.PIN" under prefix
				// "data." gives "PIN".
				nv.name = key.substring(prefix.length());
				String value = file.getProperty(key).trim();
				// The typed prefixes are tried in turn, and a value without one stays a trimmed
				// String. "int:5" gives Integer 5, and "bool:yes" gives false.
				if (value.startsWith("int:"))
					nv.value = Integer.valueOf(value.substring(4));
				else if (value.startsWith("bool:"))
					nv.value = Boolean.valueOf(value.substring(5));
				else if (value.startsWith("hex:"))
					nv.value = HexFormat.of().parseHex(value.substring(4));
				else if (value.startsWith("secure:"))
				{
					SecureString secure = new SecureString();
					// Only the clear form is filled: encryptedString and key stay null, offset
					// stays 0, and length is the byte count.
					secure.clearData = HexFormat.of().parseHex(value.substring(7));
					secure.length = secure.clearData.length;
					nv.value = secure;
				}
				else
					nv.value = value;
				list.add(nv);
			}
		return list.toArray(new NVData[0]);
	}

	/**
	 * Text and object bodies are shown by content; any other message type, such as a BytesMessage,
	 * is shown through its toString.
	 */
	private static String body(Message message) throws Exception
	{
		if (message instanceof TextMessage)
			return ((TextMessage) message).getText();
		if (message instanceof ObjectMessage)
			return describe(((ObjectMessage) message).getObject());
		return message.toString();
	}

	/** The class and public fields of a request or reply. */
	static String describe(Object object) throws Exception
	{
		// Leaf values are printed directly, and null prints as "null".
		if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean
				|| object instanceof Throwable)
			return String.valueOf(object);
		// java.lang.reflect.Array handles primitive arrays too, so byte[]{1, 2} prints as "[1,
		// 2]".
		if (object.getClass().isArray())
		{
			StringBuilder text = new StringBuilder("[");
			for (int i = 0; i < java.lang.reflect.Array.getLength(object); i++)
				text.append(i > 0 ? ", " : "").append(describe(java.lang.reflect.Array.get(object, i)));
			return text.append("]").toString();
		}
		StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append("{");
		// getFields returns public fields, including inherited ones, so operation subclasses also
		// show the fields of Operation. Static fields are skipped.
		for (Field field : object.getClass().getFields())
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				text.append(field.getName()).append("=").append(describe(field.get(object))).append(" ");
		return text.append("}").toString();
	}
}

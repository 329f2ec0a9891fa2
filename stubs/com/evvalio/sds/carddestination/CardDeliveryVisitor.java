// Stand-in for the maker's SDS core card destinations (not available): the visitor of an online
// delivery. It turns each card operation of a package into one card script of command APDUs, sends
// the scripts to the card one at a time through the card connection, and checks the card's responses
// (status word 9000 is success; anything else fails the operation and the rest of the package).
package com.evvalio.sds.carddestination;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.GenericResultCodeTranslator;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.cardconnection.exception.InvalidResponseException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

public class CardDeliveryVisitor implements DeliveryVisitor, MessageHandler, Serializable {
    private static final long serialVersionUID = 1L;

    private static final int SW_SUCCESS = 0x9000;

    /** One card script: the commands of one card operation. */
    private static final class Script implements Serializable {
        private static final long serialVersionUID = 1L;
        final CardOperation operation;
        final String type;
        final String aid;
        final List<CommandAPDU> commands;

        Script(CardOperation operation, String type, String aid, List<CommandAPDU> commands) {
            this.operation = operation;
            this.type = type;
            this.aid = aid;
            this.commands = commands;
        }
    }

    private final String cardId;
    private final int platform;
    private final ClientInformation client;
    private final CardConnection connection;

    // the package in progress
    private String packageId;
    private Scope packageScope;
    private int clientId;
    private final List<Script> scripts = new ArrayList<Script>();
    private final List<OperationResult> results = new ArrayList<OperationResult>();
    private int nextScript;
    private boolean awaitingResponse;
    private String failure;

    // the whole delivery
    private int packagesDone;
    private int packagesFailed;
    private int scriptsAnswered;
    private int scriptsFailed;
    private long scriptTime;
    private long sentAt;

    public CardDeliveryVisitor(String cardId, int platform, ClientInformation client, CardConnection connection) {
        this.cardId = cardId;
        this.platform = platform;
        this.client = client;
        this.connection = connection;
        connection.registerResponseHandler(this);
    }

    //--------------------------------------------------------------
    // DeliveryVisitor: building the scripts of a package
    //--------------------------------------------------------------
    public boolean visitDeliveryPackage(DeliveryPackage pkg) {
        packageId = pkg.getPackageId();
        packageScope = pkg.getScope();
        clientId = pkg.getClientId();
        scripts.clear();
        results.clear();
        nextScript = 0;
        awaitingResponse = false;
        failure = null;
        return true;
    }

    /** The card takes no fulfilment data. */
    public boolean visitFulfilmentData(FulfilmentDataStore data) {
        return true;
    }

    /** The personalisation commands of the application, in order. */
    public boolean visitAddOperation(AddOperation operation) throws VisitFailedException {
        List<CommandAPDU> commands = new ArrayList<CommandAPDU>();
        for (Iterator<?> i = operation.getPersoCommands(); i.hasNext();)
            commands.add(toAPDU(i.next(), operation));
        scripts.add(new Script(operation, "Add", operation.getAID(), commands));
        return true;
    }

    /** A GlobalPlatform DELETE of the application: 80 E4 00 00 Lc 4F len AID. */
    public boolean visitDeleteOperation(DeleteOperation operation) throws VisitFailedException {
        byte[] aid;
        try {
            aid = HexFormat.of().parseHex(operation.getAID() == null ? "" : operation.getAID());
        } catch (IllegalArgumentException e) {
            throw new VisitFailedException("Delete operation " + operation.getId() + ": AID '" + operation.getAID() + "' is not hex");
        }
        if (aid.length < 5 || aid.length > 16)
            throw new VisitFailedException("Delete operation " + operation.getId() + ": AID of " + aid.length + " bytes");
        byte[] data = new byte[aid.length + 2];
        data[0] = 0x4F;
        data[1] = (byte) aid.length;
        System.arraycopy(aid, 0, data, 2, aid.length);
        List<CommandAPDU> commands = new ArrayList<CommandAPDU>();
        commands.add(new CommandAPDU(0x80, 0xE4, 0x00, 0x00, data, 0));
        scripts.add(new Script(operation, "Delete", operation.getAID(), commands));
        return true;
    }

    /** A single card command. */
    public boolean visitCommandOperation(CommandOperation operation) throws VisitFailedException {
        List<CommandAPDU> commands = new ArrayList<CommandAPDU>();
        commands.add(toAPDU(operation, operation));
        scripts.add(new Script(operation, "Command", null, commands));
        return true;
    }

    /** The scripts are sent one at a time as the card answers (sendNextScript). */
    public void apply() {
    }

    private static CommandAPDU toAPDU(Object command, CardOperation owner) throws VisitFailedException {
        if (!(command instanceof SimpleCommandOperation))
            throw new VisitFailedException("Operation " + owner.getId() + ": command " + command + " has no APDU header");
        SimpleCommandOperation c = (SimpleCommandOperation) command;
        byte[] data = c.getCommandBody() == null ? new byte[0] : c.getCommandBody().getImageData();
        if (data.length != c.getLc())
            throw new VisitFailedException("Operation " + owner.getId() + ": command data is " + data.length + " bytes, Lc " + c.getLc());
        try {
            return new CommandAPDU(c.getCla() & 0xFF, c.getInstruction() & 0xFF, c.getParam1() & 0xFF,
                    c.getParam2() & 0xFF, data, c.getLengthExpected());
        } catch (IllegalArgumentException e) {
            throw new VisitFailedException("Operation " + owner.getId() + ": " + e.getMessage());
        }
    }

    //--------------------------------------------------------------
    // The card's side
    //--------------------------------------------------------------
    /** Sends the card the next script of the package in progress; false when the package is done. */
    boolean sendNextScript() {
        if (awaitingResponse)
            return true;
        if (failure != null || nextScript >= scripts.size())
            return false;
        DeliveryMessage message = new DeliveryMessage();
        for (CommandAPDU command : scripts.get(nextScript).commands)
            message.addCommand(command.getBytes());
        connection.sendMessage(message);
        awaitingResponse = true;
        sentAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Checks the card's responses to the script last sent: one response per command, each ending in
     * its status word. Null (or a result) when no script is waiting is ignored.
     */
    public void handleResponseMessage(CardScriptResult result) throws InvalidResponseException {
        if (!awaitingResponse)
            return;
        Script script = scripts.get(nextScript);
        if (result == null)
            throw new InvalidResponseException("No card response to script " + (nextScript + 1) + " of package " + packageId);
        List<byte[]> responses = result.getResponses();
        if (responses.size() > script.commands.size())
            throw new InvalidResponseException(responses.size() + " responses to a script of " + script.commands.size() + " commands");
        awaitingResponse = false;
        scriptsAnswered++;
        scriptTime += System.currentTimeMillis() - sentAt;
        String problem = null;
        int statusWord = 0;
        for (int i = 0; i < script.commands.size() && problem == null; i++) {
            if (i >= responses.size()) {
                problem = "no response to command " + (i + 1);
                break;
            }
            byte[] response = responses.get(i);
            if (response == null || response.length < 2) {
                problem = "response to command " + (i + 1) + " has no status word";
                break;
            }
            statusWord = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
            if (statusWord != SW_SUCCESS)
                problem = String.format("card status %04X to command %d (%s)", statusWord, i + 1, script.commands.get(i));
        }
        if (problem == null) {
            results.add(operationResult(script, true, "Done", 0));
        } else {
            scriptsFailed++;
            results.add(operationResult(script, false, problem, statusWord == SW_SUCCESS ? 0 : statusWord));
            failure = "Operation " + script.operation.getId() + " failed: " + problem;
        }
        nextScript++;
    }

    /** Fails the package in progress before its scripts are sent. */
    void packageFailed(String reason) {
        failure = reason;
        awaitingResponse = false;
    }

    /** The result of the package in progress, with one result per operation; it counts as done. */
    DeliveryPackageResult getPackageResult() {
        for (int i = nextScript; i < scripts.size(); i++)
            results.add(operationResult(scripts.get(i), false, "Not sent: an earlier operation failed", 0));
        nextScript = scripts.size();
        boolean ok = failure == null;
        packagesDone++;
        if (!ok)
            packagesFailed++;
        DeliveryPackageResult result = new DeliveryPackageResult(packageId, packageScope, clientId,
                ok ? GenericResultCodeTranslator.DELIVERY_SUCCESSFUL : GenericResultCodeTranslator.DELIVERY_FAILED,
                ok ? "Delivered to card " + cardId + " through " + client : failure);
        for (OperationResult r : results)
            result.addOperationResult(r);
        return result;
    }

    /** The result of the whole delivery (successful when every package was). */
    DeliveryPackageResult getDeliveryResult(Scope scope) {
        return new DeliveryPackageResult(null, scope, 0,
                packagesFailed == 0 ? GenericResultCodeTranslator.DELIVERY_SUCCESSFUL : GenericResultCodeTranslator.DELIVERY_FAILED,
                packagesDone + " package(s) delivered to card " + cardId + ", " + packagesFailed + " failed");
    }

    private static OperationResult operationResult(Script script, boolean ok, String message, int code) {
        OperationResult result = new OperationResult(ok, message);
        result.setOperationId(script.operation.getId());
        result.setFailureCode(code);
        result.setCardOprType(script.type);
        result.setBusinessApplicationId(script.aid);
        return result;
    }

    int getScriptsAnswered() {
        return scriptsAnswered;
    }

    int getScriptsFailed() {
        return scriptsFailed;
    }

    /** The scripts of the package in progress still to be answered. */
    int getScriptsLeft() {
        return failure != null ? 0 : scripts.size() - nextScript;
    }

    /** The mean time the card took per script so far, in ms. */
    long getAverageScriptTime() {
        return scriptsAnswered == 0 ? 0 : scriptTime / scriptsAnswered;
    }

    public String toString() {
        return "[CardDeliveryVisitor: card " + cardId + ", platform " + platform + ", terminal " + client + "]";
    }
}

// Stand-in for the maker's SDS core card operations (not available): a card command: header bytes and a body image.
package com.evvalio.sds.cardoperation;

public class SimpleCommandOperation extends CommandOperation {
    private static final long serialVersionUID = 1L;

    private final int commandType;
    private final int commandId;
    private final byte cla;
    private final byte instruction;
    private final Byte param1;
    private final Byte param2;
    private final int lengthExpected;
    private final int dataLength;
    private final String tagname;
    private final BuildableImage commandBody;

    public SimpleCommandOperation(int commandType, int commandId, byte cla, byte instruction, byte param1, byte param2,
            int lengthExpected, int dataLength, String tagname, BuildableImage commandBody) {
        this.commandType = commandType;
        this.commandId = commandId;
        this.cla = cla;
        this.instruction = instruction;
        this.param1 = Byte.valueOf(param1);
        this.param2 = Byte.valueOf(param2);
        this.lengthExpected = lengthExpected;
        this.dataLength = dataLength;
        this.tagname = tagname;
        this.commandBody = commandBody;
    }

    /** A command whose whole APDU is the body image. */
    public SimpleCommandOperation(int commandType, BuildableImage commandBody) {
        this(commandType, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, 0, null, commandBody);
    }


    public int getCommandId() {
        return commandId;
    }

    public byte getCla() {
        return cla;
    }

    public byte getInstruction() {
        return instruction;
    }

    public Byte getParam1() {
        return param1;
    }

    public Byte getParam2() {
        return param2;
    }

    /** The length of the command data. */
    public int getLc() {
        return commandBody == null ? dataLength : commandBody.getImageDataLength();
    }

    public int getLengthExpected() {
        return lengthExpected;
    }


    public BuildableImage getCommandBody() {
        return commandBody;
    }
}

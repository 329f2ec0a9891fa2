// Stand-in for the maker's SDS core card operations (not available): the plain add operation.
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

public class SimpleAddOperation extends AddOperation {
    private static final long serialVersionUID = 1L;

    public void setAID(String aid) {
        this.aid = aid;
    }

    public void setAppletImage(BuildableImage image) throws InvalidArgumentException {
        if (image == null)
            throw new InvalidArgumentException("Applet image is null");
        appletImage = image;
    }

    public void addPersoCommand(CommandOperation command) {
        persoCommands.add(command);
    }
}

// Stand-in for the maker's SDS card session (not available): the terminal that a card is connected through.
package com.evvalio.sds.cardsession;

import java.io.Serializable;

public class ClientInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String terminalName;
    private final String terminalVersion;

    public ClientInformation(String terminalName, String terminalVersion) {
        this.terminalName = terminalName;
        this.terminalVersion = terminalVersion;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String toString() {
        return terminalName + " " + terminalVersion;
    }
}

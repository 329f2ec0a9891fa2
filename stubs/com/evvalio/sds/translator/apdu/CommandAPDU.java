// Stand-in for the maker's SDS APDU translator (not available): one ISO 7816-4 command APDU
// (CLA INS P1 P2 [Lc data] [Le]).
package com.evvalio.sds.translator.apdu;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HexFormat;

public class CommandAPDU implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] apdu;

    /** A short APDU; no data when data is null or empty, no Le when le is 0 or less (256 is sent as 00). */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
        if (data != null && data.length > 255)
            throw new IllegalArgumentException("Command data of " + data.length + " bytes does not fit a short APDU");
        if (le > 256)
            throw new IllegalArgumentException("Le " + le + " does not fit a short APDU");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null && data.length > 0) {
            out.write(data.length);
            out.writeBytes(data);
        }
        if (le > 0)
            out.write(le == 256 ? 0 : le);
        apdu = out.toByteArray();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }

    public String toString() {
        return HexFormat.of().withUpperCase().formatHex(apdu);
    }
}

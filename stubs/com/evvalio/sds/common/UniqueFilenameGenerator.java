// Stand-in for the maker's SDS core utilities (not available): gives file names that are unique (time of day plus a counter, no dots).
package com.evvalio.sds.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UniqueFilenameGenerator {

    private static final UniqueFilenameGenerator instance = new UniqueFilenameGenerator();

    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
    private String lastStamp = "";
    private int counter;

    private UniqueFilenameGenerator() {
    }

    public static UniqueFilenameGenerator getInstance() {
        return instance;
    }

    /** A new name, e.g. 20240307-140509-123-0; never the same twice in this JVM. */
    public synchronized String getUniqueFilename() {
        String stamp = format.format(new Date());
        counter = stamp.equals(lastStamp) ? counter + 1 : 0;
        lastStamp = stamp;
        return stamp + "-" + counter;
    }
}

// Stand-in for ORO NetComponents' FTP package (not available; the FTP work is done by commons-net): the FTP server closed the connection.
package com.oroinc.net.ftp;

import java.io.IOException;

public class FTPConnectionClosedException extends IOException {
    private static final long serialVersionUID = 1L;

    public FTPConnectionClosedException(String message) {
        super(message);
    }
}

// Stand-in for the maker's SDS core FTP helper (not available): one FTP session with a server, done with commons-net's FTPClient.
// The host is the given server name (localhost when empty), the port the setting ftpserver.port (default 2121).
package com.evvalio.sds.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.oroinc.net.ftp.FTPConnectionClosedException;

public class FTPFramework {

    private final String server;
    private final String login;
    private final String password;
    private final FTPClient client = new FTPClient();

    public FTPFramework(String server, String login, String password) {
        this.server = server == null || server.isEmpty() ? "localhost" : server;
        this.login = login;
        this.password = password;
    }

    /** Connects and logs in (passive mode). */
    public void connect() throws IOException {
        try {
            client.connect(server, Integer.getInteger("ftpserver.port", BureauFtpSite.DEFAULT_PORT));
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
                throw fail("FTP server " + server + " refused the connection");
            if (!client.login(login, password))
                throw fail("FTP login as " + login + " failed");
            client.enterLocalPassiveMode();
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
            throw new FTPConnectionClosedException(e.getMessage());
        }
    }

    /** Changes the working directory; IOException with the server's reply when it cannot. */
    public void changeDirectory(String directory) throws IOException {
        try {
            if (!client.changeWorkingDirectory(directory))
                throw new IOException("Cannot change to directory " + directory + ": " + getReplyString());
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
            throw new FTPConnectionClosedException(e.getMessage());
        }
    }

    /** Stores the data as the remote file (binary or ASCII transfer); false when the server refuses it (see getReplyString). */
    public boolean putFile(String remoteName, InputStream data, boolean binary) throws IOException {
        try {
            client.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
            return client.storeFile(remoteName, data);
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
            throw new FTPConnectionClosedException(e.getMessage());
        }
    }

    /** Stores the data encrypted under the key of that alias (EncryptionUtils) as the remote file. */
    public boolean putFile(String remoteName, InputStream data, boolean binary, String keyAlias)
            throws IOException, EncryptionException {
        byte[] encrypted = EncryptionUtils.encrypt(data.readAllBytes(), keyAlias, EncryptionPropertiesUtils.getEncoding());
        return putFile(remoteName, new ByteArrayInputStream(encrypted), binary);
    }

    /** The content of the remote file (binary transfer), or null when the server refuses it (see getReplyString). */
    public InputStream getFile(String remoteName) throws IOException {
        try {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!client.retrieveFile(remoteName, out))
                return null;
            return new ByteArrayInputStream(out.toByteArray());
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
            throw new FTPConnectionClosedException(e.getMessage());
        }
    }

    /** Logs out and closes the connection. */
    public void disconnect() throws IOException {
        if (!client.isConnected())
            return;
        try {
            client.logout();
        } catch (IOException e) {
            // closing anyway
        } finally {
            client.disconnect();
        }
    }

    /** The text of the server's last reply. */
    public String getReplyString() {
        return client.getReplyString();
    }

    private IOException fail(String message) throws IOException {
        String reply = getReplyString();
        disconnect();
        return new IOException(message + ": " + reply);
    }
}

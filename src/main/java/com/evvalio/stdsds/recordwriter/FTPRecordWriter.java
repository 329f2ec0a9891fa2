package com.evvalio.stdsds.recordwriter;

import com.oroinc.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.common.FTPFramework;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.evvalio.standardinfrastructure.workflow.FTPDirectoryAccessException;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class FTPRecordWriter  {

	// ftp parameters
	public static final String FTP_REJECT_DIRECTORY_PROPERTY = "ftp.external.rejects";
	public static final String LOCAL_REJECT_DIRECTORY_PROPERTY = "local.internal.rejects";
	public static final String FTP_SERVER_NAME_PROPERTY = "ftpserver.name";
	public static final String FTP_USER_NAME_PROPERTY = "ftpserver.login";
	public static final String FTP_USER_PASSWORD_PROPERTY = "ftpserver.password";

	static final String CURRENT_DIRECTORY = ".";
	private static String ftpRejectDirectory = null;
	private static String localRejectDirectory = null;

	private String remoteRejectFilename = null;
	private String localRejectFilename  = null;
	private String rejectFilename = null;

	/**
	 * getting the remote and local reject directories
	 */
	
	static {

		// Both directories are read once at class load and default to "." when unset; later
		// property changes are not seen.
		ftpRejectDirectory = System.getProperty(FTP_REJECT_DIRECTORY_PROPERTY, CURRENT_DIRECTORY);
		
		localRejectDirectory = System.getProperty(LOCAL_REJECT_DIRECTORY_PROPERTY, CURRENT_DIRECTORY);

	}

	/**
	 * Set the filename for an ftp file to be written to the FTPFileDirectory.
	 * Formats the path for use in ftp connections.
	 * @param localRecordFilename
	 * @param isForRejectRecord
	 */
	public void setFileName(String localRecordFilename, boolean isForRejectRecord) {
		// Only the last path segment is kept, so "/a/b/Reject_x.xml" becomes "Reject_x.xml" for
		// both the remote name and the local name.
		rejectFilename = getFilenameWithoutPath(localRecordFilename);
		localRejectFilename = getFilenameWithPath(localRejectDirectory, rejectFilename);		
		remoteRejectFilename = rejectFilename;
	}

	/**
	 * @return Returns the remoteRejectFilename.
	 */
	public String getRemoteRejectFilename() {
		return remoteRejectFilename;
	}

	/**
	 * @return Returns the localRejectFilename.
	 */
	public String getLocalRejectFilename() {
		return localRejectFilename;
	}

	/**
	 * getRemoteRejectDirectory, returns the remote directory that the ftpfile
	 * should be written.
	 * @return ftpRejectDirectory
	 */
	public static String getRemoteRejectDirectory() {
		return ftpRejectDirectory;
	}

	/**
	 * Sends the reject record content to the remote reject directory
	 * @param content
	 * @param useEncryption
	 * @param keyAlias
	 * @throws WorkflowException
	 * @throws FTPDirectoryAccessException
	 * @throws EncryptionException
	 */
	public void sendRecord(String content,boolean useEncryption,String keyAlias) throws WorkflowException, FTPDirectoryAccessException, EncryptionException {

		WorkflowException exception = null;

		String copyFilename = this.getRemoteRejectFilename();
		String copyRecordFileDirectory = ftpRejectDirectory;

		String message = "FTP results file from to " + copyFilename;

		Message.trace(message);
		
		// getFTPConnection returns null on failure, which makes ftp.connect() throw a
		// NullPointerException out of this method.
		FTPFramework ftp = this.getFTPConnection();

		try {
			
			// Content is encoded with the charset from EncryptionPropertiesUtils before upload, so
			// the bytes match what encryption expects.
			ByteArrayInputStream contentToCopy = new ByteArrayInputStream(content.getBytes(EncryptionPropertiesUtils.getEncoding()));
			ftp.connect();
			ftp.changeDirectory(copyRecordFileDirectory);
			
			boolean result;				
			if(useEncryption){
				// A false result from putFile is turned into a WorkflowException that includes the
				// server reply text.
				result = ftp.putFile(copyFilename, contentToCopy, true, keyAlias);
			}
			else{
				result = ftp.putFile(copyFilename, contentToCopy, true);
			}
			
			if (!result) {
				exception = new WorkflowException("Failed to " + message + "\n" + ftp.getReplyString());
			}

			ftp.disconnect();

		} catch (FTPConnectionClosedException ftpConnectionClosedException) {
			Message.trace(" Workflow re-trying due to problem in FTP server connection.");
			// Sleep for 30 seconds before reporting the failure.
			try {
				// After a closed connection the thread waits 30 seconds before reporting, and the
				// upload is not retried here.
				Thread.currentThread().sleep(30000L);
			} catch (Exception e) {
			}
			exception = new WorkflowException(ftpConnectionClosedException.getMessage());
		} catch (IOException ioe) {
			// The null check keeps an earlier putFile failure message from being replaced by a
			// later IOException.
			if (exception == null) {
				exception = new WorkflowException(ioe.getMessage());
			}
		}

		if (exception != null) {

			// we have a problem
			// we will throw an exception as we cannot do anything else
			// with the file anyway.

			// check to see if we can identify permission denied and the
			// appropriate response (which throws exception)

			String exMessage = exception.getMessage();

			// The match is case-sensitive and also finds a message that begins with "Permission
			// denied".
			if (exMessage.indexOf("Permission denied") >= 0) {
				throw new FTPDirectoryAccessException("Permisson denied");
			} else {
				// re-throw exception .
				throw exception;
			}
		}

	}	

	/**
	 * Creates the FTPFramework used to talk to the FTP server, from the
	 * server name, login and password system properties.
	 * @return FTPFramework, or null if it could not be created
	 */

	private FTPFramework getFTPConnection() {

		FTPFramework ftpFrameWork = null;

		try {
			// Unset server, login or password properties fall back to empty strings.
			String serverName = System.getProperty(FTP_SERVER_NAME_PROPERTY, "");
			String userName = System.getProperty(FTP_USER_NAME_PROPERTY, "");
			String userPassword = System.getProperty(FTP_USER_PASSWORD_PROPERTY, "");
			ftpFrameWork = new FTPFramework(serverName, userName, userPassword);
		} catch (Exception e) {
			Message.trace("Exception in getting FTP connection " + e.getMessage());
		}
		return ftpFrameWork;
	}// end private FTPFramework getFTPConnection()

	/**
	 * Get the trailing file name from the absolute path of the file.
	 * 
	 * @param filename
	 *            absolute file name
	 * @return file name without path
	 */
	private String getFilenameWithoutPath(String filename) {
		File localFile = new File(filename);
		return localFile.getName();
	}// end private String getFilenameWithoutPath(String filename)

	/**
	 * Transform file name to absolute path for local file handling.
	 * 
	 * @param path
	 *            property value for where to store files locally.
	 * @param filename
	 *            file name without path
	 * @return abosulte file name for local operations
	 */
	private String getFilenameWithPath(String path, String filename) {

		return new File(path, filename).getAbsolutePath();

	}// end private String getFilenameWithPath(String path, String filename)
}

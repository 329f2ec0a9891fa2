package com.evvalio.stdsds.recordwriter;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.FTPDirectoryAccessException;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;

import java.sql.Timestamp;

/**
 * Writes rejected records to the remote reject directory.
 */
public class RecordAndFileRejectWriter {
	/**
	 * This prefix is public, static and mutable, so changing it alters every later reject
	 * filename.
	 */
	public static String REJECT_RECORD_PREFIX = "Reject_";

	public FTPRecordWriter ftpRecordWriter = null;
	
	/**
	 * Returns a new RecordAndFileRejectWriter.
	 */
	public static RecordAndFileRejectWriter getInstance() {
		return new RecordAndFileRejectWriter();
	}
	
	/**
	 * Used to write a rejected Record/Message to the reject directory.
	 */
	public void sendReject(String unique_id, String aRecord, boolean useEncryption, String keyAlias) {
		try {
			if (getFTPRecordWriter() != null) {
				//
				// The prefix marks the file as holding a rejected record.
				//
				String aFileName = getRejectRecordFileName(unique_id);
				
				getFTPRecordWriter().setFileName(aFileName, true);
				
				// In LOCAL mode the filename is still set but nothing is sent.
				if (TargetDirectoryProperty.getInstance().useFTP()) {
					// Write the record to the reject directory.
					getFTPRecordWriter().sendRecord(aRecord,useEncryption,keyAlias);
				}
			}
		} catch (FTPDirectoryAccessException fe) {
			Message.error("Remote directory " + FTPRecordWriter.getRemoteRejectDirectory() + " is not accessible");

		} catch (WorkflowException wf) {
			 Message.error("WorkflowException in sendReject Record " + wf.getMessage());

		} catch (Exception e) {
			Message.trace("Exception in sending Record " + e.getMessage());
		}
	}
	
	/**
	 * used to get unique filename for reject record
	 */
	private String getRejectRecordFileName(String aReference){
		// A null or empty reference yields "", which is then used as the filename.
		String strFileName = "";
		if(aReference != null && !aReference.equals("")){
			String extension = "" ;
			String timeStamp =  "" + new Timestamp(System.currentTimeMillis())  ;
			timeStamp = timeStamp.replace(' ','_').replace(':','.');
			// Everything from the first dot is kept as the extension, so "a.b.txt" becomes
			// "Reject_a_<ts>.b.txt", and a name with no dot gets ".xml"; "> 0" makes a leading dot
			// count as no extension.
			if(aReference.indexOf('.') > 0){
				extension = aReference
				.substring(
						aReference.indexOf('.'), aReference.length());
				// make aReference the filename minus extension
				aReference = aReference
				.substring(0, aReference.indexOf('.'));
				

			}else{
				extension = ".xml";
			}
			strFileName = REJECT_RECORD_PREFIX+aReference + "_" + timeStamp+extension;
		}
		return strFileName;
	}

	/**
	 * @return FTPRecordWriter
	 */
	private FTPRecordWriter getFTPRecordWriter() {
		try {
			if (ftpRecordWriter == null) {
				ftpRecordWriter = new FTPRecordWriter();
			}
		} catch (Exception e) {
			Message.error("Exception in getting getFTPRecordWriter" + e.getMessage());
		}
		return ftpRecordWriter;
	}

}

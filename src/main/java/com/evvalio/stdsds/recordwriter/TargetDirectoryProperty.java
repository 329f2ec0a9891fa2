package com.evvalio.stdsds.recordwriter;

import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * Class to read in the property specifying where the target table is located
 * for use by DS. i.e. where the system is to write the records to at the target
 * site
 */
public class TargetDirectoryProperty {

	private static final String METHOD_PROPERTYNAME = "batch.transport";
	private static final String FTP_METHOD_PROPERTY = "FTP";
	private static final String LOCAL_METHOD_PROPERTY = "LOCAL";

	private static boolean bUseFTP = true;

	private static TargetDirectoryProperty targetDirectory = null;

	/**
	 * Lazy initialisation without synchronisation means concurrent first calls may each read the
	 * property, with the same result.
	 */
	public static TargetDirectoryProperty getInstance() {
		if (targetDirectory == null) {
			targetDirectory = new TargetDirectoryProperty();
			targetDirectory.setProperty();
		}
		return targetDirectory;
	}

	/**
	 * This is static, so it is invoked through the instance only for form.
	 */
	private static void setProperty() {

		try {

			// retrieve the property from the system

			String methodAsString = System.getProperty(METHOD_PROPERTYNAME);
			// A missing value is only logged; bUseFTP keeps its default of true.
			if (methodAsString == null || methodAsString.length() == 0) {
				String message = METHOD_PROPERTYNAME + " is " + methodAsString + ". Please set this property correctly - unable to continue.";
				Message.error("Error :" + message);
			}

			// The match ignores case, and an unrecognised value is logged while FTP stays in use.
			if (FTP_METHOD_PROPERTY.equalsIgnoreCase(methodAsString)) {
				bUseFTP = true;
			} else if (LOCAL_METHOD_PROPERTY.equalsIgnoreCase(methodAsString)) {
				bUseFTP = false;
			} else {
				String message = METHOD_PROPERTYNAME + " is " + methodAsString + ". I don't recognise this method (currently I recognise "
						+ FTP_METHOD_PROPERTY + " or " + LOCAL_METHOD_PROPERTY + ").";
				Message.error("Error : " + message);
			}

		}

		catch (Exception e) {
			Message.error("Error in getting property batchDir :" + e.getMessage());
		}
	}

	/**
	 * Returns true if using the FTP method for information flow.
	 * 
	 * @return true for FTP, false for LOCAL
	 */
	public boolean useFTP() {
		return bUseFTP;
	}
}

package com.ibm.athena.smartermaps;

import java.util.Properties;

/**
 * Same helpers as LogUtil, for SmarterMapsResultPB and SmarterMapsPB.Status.
 */
public class LogUtilPB {

	/**
	 * Always marks the result FAILURE. The failure message is set only when the exception carries
	 * a message.
	 */
	public static void logException(Exception e, String msg, SmarterMapsResultPB result) {
		result.setStatus(SmarterMapsPB.Status.FAILURE);
		if (e.getMessage() != null)
			result.setFailureMessage(msg + e.getMessage());
		logMsg(msg);
		e.printStackTrace();
	}
	
	public static void logMsg(String msg) {
		logIsMappableMsg(msg, null, null);
	}
	
	public static void logIsMappableMsg(String msg, String dataItemName) {
		logIsMappableMsg(msg, dataItemName, null);
	}

	/**
	 * A null msg returns at once. The property keys match SMVocabulary.DATASET_NAME and
	 * SMVocabulary.USER_ID.
	 */
	public static void logIsMappableMsg(String msg, String dataItemName, Properties properties) {
		if (msg == null) {
			return;
		}
		
		if(dataItemName != null)
			msg += "data item : " + dataItemName;
		
		if (properties != null) {
			if (properties.getProperty("datasetName") != null)
				msg += " dataset : " + properties.getProperty("datasetName");
			if (properties.getProperty("userId") != null)
				msg += " userId : " + properties.getProperty("userId");

		}
	}

}

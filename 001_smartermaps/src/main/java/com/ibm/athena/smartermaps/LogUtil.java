/*
 * Records failures on a SmarterMapsResult and builds log messages; logException marks the result
 * failed and hands its message to logMsg, which, like the two-argument form, passes null for
 * whatever it lacks to the three-argument logIsMappableMsg.
 */
package com.ibm.athena.smartermaps;

import java.util.Properties;

public class LogUtil {

	public static void logException(Exception e, String msg, SmarterMapsResult result) {
		result.setStatus(SmarterMaps.Status.FAILURE);
		// The failure message stays unset when the exception has no message of its own.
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
	 * A null msg returns at once.
	 */
	public static void logIsMappableMsg(String msg, String dataItemName, Properties properties) {
		if (msg == null) {
			return;
		}
		
		if(dataItemName != null)
			msg += "data item : " + dataItemName;
		
		if (properties != null) {
			if (properties.getProperty(SMVocabulary.DATASET_NAME) != null)
				msg += " dataset : " + properties.getProperty(SMVocabulary.DATASET_NAME);
			if (properties.getProperty(SMVocabulary.USER_ID) != null)
				msg += " userId : " + properties.getProperty(SMVocabulary.USER_ID);

		}
	}

}

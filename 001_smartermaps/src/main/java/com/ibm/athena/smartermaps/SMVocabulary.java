package com.ibm.athena.smartermaps;

/**
 * Property keys for user and dataset, read by LogUtil and LogUtilPB.
 */
public class SMVocabulary {

	public static final String USER_ID = "userId";
	public static final String DATASET_NAME = "datasetName";

}

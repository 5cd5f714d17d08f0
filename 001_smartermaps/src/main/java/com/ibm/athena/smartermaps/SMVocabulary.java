package com.ibm.athena.smartermaps;

/**
 * Property keys for user and dataset. They must match the literals that LogUtil and LogUtilPB
 * read.
 */
public class SMVocabulary {

	public static final String USER_ID = "userId";
	public static final String DATASET_NAME = "datasetName";

}

/*
 * Pairs a name with a location ID; both are set only in the constructor and then read through
 * getters.
 */
package com.ibm.athena.smartermaps.model;

public class AddressIndex {

	private String name;
	/**
	 * Boxed Integer, so it holds null when the constructor receives a null id.
	 */
	private Integer locationID;
	
	public AddressIndex(String name, Integer id) {
		this.name = name;
		this.locationID = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Integer getLocationID() {
		return this.locationID;
	}
}

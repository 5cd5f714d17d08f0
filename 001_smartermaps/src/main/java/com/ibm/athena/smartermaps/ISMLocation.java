package com.ibm.athena.smartermaps;

import java.util.List;

/**
 * Represents a location or it's ancestry.
 */
public interface ISMLocation {

	/**
	 * Gets the location name.
	 * 
	 * @return The location name.
	 */
	public String getName();

	/**
	 * Sets the location name.
	 * 
	 * @param loc
	 *            The string representation of the location name.
	 */
	public void setName(String loc);

	/**
	 * Gets the location parent name.
	 * 
	 * @return The location parent's name.
	 */
	public String getParentName();

	/**
	 * Gets the location parents.
	 * 
	 * @return locations list
	 */
	public List<ISMLocation> getAncestryLocations();

	/*
	 * whether the location is usable as an ancestor
	 */
	public boolean isUsedAsAncestor();

}

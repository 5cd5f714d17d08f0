/*
 * Holds two separate lists of locations, one for regions and one for points; each stays null until
 * its setter runs.
 */
package com.ibm.vida.atlas.smartermaps.locations;

import com.ibm.athena.smartermaps.ISMLocation;

import java.util.List;

public class LocationSet {

	private List<ISMLocation> m_regionsSet = null;
	private List<ISMLocation> m_pointsSet = null;
	
	/**
	 * Package-private, so only classes in this package can create a set.
	 */
	LocationSet() {
		m_regionsSet = null;
		m_pointsSet = null;
	}
	
	public void setRegionsSet(List<ISMLocation> _set) {
		m_regionsSet = _set;
	}
	
	public List<ISMLocation> getRegionsSet() {
		return m_regionsSet;
	}
	
	public void setPointsSet(List<ISMLocation> _set) {
		m_pointsSet = _set;
	}
	
	public List<ISMLocation> getPointsSet() {
		return m_pointsSet;
	}
	
}

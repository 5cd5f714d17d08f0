/*
 * Groups the Location trees found under a "regions" key; the list is null if that key is absent.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Regions {

	@JsonProperty("regions")
	private List<Location> m_regions;

	public List<Location> getRegions() {
		return m_regions;
	}

	public void setRegions(List<Location> _regions) {
		m_regions = _regions;
	}
}

/*
 * Binds JSON of the form {"locationSet": [{"regions": [...]}, ...]}, a list of Regions groups that
 * each hold Location trees.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JSONLocationSet {

	@JsonProperty("locationSet")
	private List<Regions> m_locationSet;

	public List<Regions> getLocationSet() {
		return m_locationSet;
	}

	public void setLocationSet(List<Regions> _locationSet) {
		m_locationSet = _locationSet;
	}

}

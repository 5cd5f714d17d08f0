/*
 * One named node of a location tree read from JSON. LocationSetLoader treats a null children list
 * as a leaf, and an empty list yields no entries.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Location {

	@JsonProperty("name")
	private String m_name;
	@JsonProperty("children")
	private List<Location> m_children;

	public void setName(String _name) {
		m_name = _name;
	}

	public String getName() {
		return m_name;
	}

	public List<Location> getChildren() {
		return m_children;
	}

	public void setChildren(List<Location> _children) {
		m_children = _children;
	}
}

/*
 * Holds the data for one place in a location hierarchy: names and aliases, a level from Type,
 * parent and child ids, child names, the raw GeoJSON text that GeoJSONObject can parse, map ids
 * and layer names. The full constructor derives the ISO2 name from the aliases, and setMapId
 * derives the short map id. The other members are plain accessors.
 */
package com.ibm.athena.smartermaps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationEntry {
	public static enum Type {
		WORLD, CONTINENT, SUBREGION, COUNTRY, PROVINCE, CITY, GROUP, REGION, COUNTY

	};

	private String countryCode = "";
	private String name = "";
	private String iso2Name = "";
	private List<String> aliases = new ArrayList<String>();
	private Type type;
	private List<Integer> parents = new ArrayList<Integer>();
	private List<Integer> children = new ArrayList<Integer>();
	private List<String> childrenNames = new ArrayList<String>();
	private String geoJSON = "";
	private int pop = 0;
	private String mapId = "";
	private String mapTileLevelId = "";
	private String pk = "";
	private String pointLayer = "";
	private String polyLayer = "";
	private String path = "";

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public LocationEntry(String name) {
		this.name = name;
	}

	public LocationEntry(String name, List<String> aliases, Type type, List<Integer> parents, List<String> children,
			String geoJSON) {
		this.name = name;
		// The lists passed in are adopted, not copied, so the caller's later changes show through;
		// null or empty aliases keep the empty default. Example: aliases [France, fr, FR] give
		// iso2Name "FR".
		if (aliases != null && !aliases.isEmpty()) {
			this.aliases = aliases;
			// The first two-letter upper-case alias is taken as the ISO2 name.
			for (String alias : aliases) {
				if (alias.length() == 2) {
					char c0 = alias.charAt(0);
					char c1 = alias.charAt(1);
					if (Character.isUpperCase(c0) && Character.isUpperCase(c1)) {
						iso2Name = alias;
						break;
					}
				}
			}
		}
		this.type = type;

		if (parents != null) {
			this.parents = parents;
		}
		if (children != null) {
			childrenNames = children;
		}
		this.geoJSON = geoJSON;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Type getType() {
		return type;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getPointLayer() {
		return pointLayer;
	}

	public void setPointLayer(String pointLayer) {
		this.pointLayer = pointLayer;
	}

	public String getPolyLayer() {
		return polyLayer;
	}

	public void setPolyLayer(String polyLayer) {
		this.polyLayer = polyLayer;
	}

	/**
	 * Parents, children and aliases are returned as read-only views, whereas getChildrenNames
	 * returns the live list.
	 */
	public List<Integer> getParents() {
		return Collections.unmodifiableList(parents);
	}

	public Integer getFirstParentId() {
		// Null when there are no parents, as with the name-only constructor until addParent is
		// called.
		if (parents.size() == 0)
			return null;
		return parents.get(0);
	}

	public List<Integer> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public void setChildren(List<Integer> children) {
		this.children = children;
	}

	public List<String> getChildrenNames() {
		return childrenNames;
	}

	public String getGeoJSON() {
		return geoJSON;
	}

	public void setGeoJSON(String geoJSON) {
		this.geoJSON = geoJSON;
	}

	public List<String> getAliases() {
		return Collections.unmodifiableList(aliases);
	}

	public String getIso2Name() {
		return iso2Name;
	}

	public int getPop() {
		return pop;
	}

	public void setPop(int pop) {
		this.pop = pop;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapTileLevelId = mapId;
		// The full value is kept as the tile-level id. A value starting with "a" and a digit from
		// 1 to 5 is cut to those two characters, so "a3_12" gives mapId "a3", while "b3_12" is
		// kept whole.
		if (mapId.matches("a[1-5].*")) {
			this.mapId = mapId.substring(0, 2);
		} else {
			this.mapId = mapId;
		}

	}

	public String getTileLevelMapId() {
		return mapTileLevelId;
	}

	public void addChild(Integer child) {
		// Null children are ignored, unlike addParent, which adds null as given.
		if (child != null) {
			children.add(child);
		}
	};

	public void addChildName(String childName) {
		childrenNames.add(childName);
	};

	public void addAlias(String alias) {
		if (alias != null) {
			// The alias is trimmed before both the duplicate check and storing, so " FR " is not
			// added when "FR" is already present.
			if (aliases.contains(alias.trim())) {

			} else {
				aliases.add(alias.trim());
			}

		}
	};

	public void addParent(Integer parent) {
		parents.add(parent);
	};

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name=" + name + " ");
		sb.append(",path=" + path);
		sb.append(", pk:" + pk);
		sb.append(", mapId:" + mapId);
		sb.append(", parent:" + getFirstParentId());
		sb.append(", Aliases:" + aliases);
		sb.append(", Children:" + children);
		sb.append(", Children names:" + childrenNames);
		return sb.toString();
	}

}

package com.ibm.athena.smartermaps;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a location or it's ancestry.
 */
public class SMLocation implements ISMLocation {
	private String name = null;
	private List<ISMLocation> ancestryLocations = null;
	private boolean useAsAncestor = true;

	/**
	 * Ancestry stays null, so getParentName returns null and toString prints the name alone.
	 */
	public SMLocation(String loc) {
		name = loc;
	}

	/**
	 * The ancestry is copied into a new list, so later changes to the caller's list do not affect
	 * this location. A null ancestry throws NullPointerException.
	 */
	public SMLocation(String loc, List<ISMLocation> ancestry) {
		name = loc;
		ancestryLocations = new ArrayList<ISMLocation>(ancestry.size());
		for (ISMLocation location : ancestry) {
			ancestryLocations.add(location);
		}
	}

	public SMLocation(String name, boolean useAsAncestor) {
		this.name = name;
		this.useAsAncestor = useAsAncestor;
	}

	public String getName() {
		return name;
	}

	/**
	 * If available returns immediate ancestor name.
	 */
	public String getParentName() {
		// Index 0 holds the immediate parent and the last index holds the highest ancestor.
		if (ancestryLocations != null && !ancestryLocations.isEmpty()) {
			ISMLocation ancestor = ancestryLocations.get(0);
			return ancestor.getName();
		}
		return null;
	}

	public List<ISMLocation> getAncestryLocations() {
		return ancestryLocations;
	}

	public void setName(String loc) {
		name = loc;
	}

	/**
	 * Compares the specified object with this SMLocation for equality.
	 * 
	 * @param object
	 *            The object to compare with.
	 * @return <code>true</code> if the object is the same as this object
	 *         <code>false</code> if the object is different from this object.
	 */
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof SMLocation)) {
			return false;
		}
		SMLocation other = (SMLocation) object;
		// The useAsAncestor flag is ignored, so two locations differing only in that flag are
		// equal.
		return new EqualsBuilder().append(this.name, other.name).append(this.ancestryLocations, other.ancestryLocations).isEquals();
	}
	
	/**
	 * Generates a unique hash code for this SMLocation.
	 */
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps the two consistent in sets
		// and maps.
		return new HashCodeBuilder().append(this.name).append(this.ancestryLocations).toHashCode();
	}
	
	public String toString() {

		List<ISMLocation> ancestryLocs = this.getAncestryLocations();
		StringBuffer ancestorNames = new StringBuffer();
		if (ancestryLocs != null) {
			// Iterate in reverse order to get the highest ancestor first.
			for (int i=ancestryLocs.size()-1; i>=0; i--) {
				ISMLocation ancestor = ancestryLocs.get(i);
				ancestorNames.append(ancestor.getName());
				if (!ancestor.isUsedAsAncestor()) {
					ancestorNames.append("*");
				}
				ancestorNames.append("|");
			}
		}
		return ancestorNames.toString() + name;
	}

	@Override
	public boolean isUsedAsAncestor() {
		return useAsAncestor;
	}

}

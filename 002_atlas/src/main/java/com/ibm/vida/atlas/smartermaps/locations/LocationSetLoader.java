package com.ibm.vida.atlas.smartermaps.locations;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.vida.atlas.smartermaps.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Flattens trees of Location into SMLocation entries, one per leaf; a leaf is an entry whose
 * children list is null. Example: A > B > c yields one entry "c", created with the ancestry
 * [B, A].
 */
public class LocationSetLoader {

	public List<ISMLocation> load( List<Location> _locations ) {
		
		List<ISMLocation> smAncestryList = new ArrayList<>();
		List<ISMLocation> smLocationList = new ArrayList<>();
		
		int nbLocations = _locations.size();
		
		// An empty children list counts as a parent, not a leaf, and adds no entries.
		for( Location loc : _locations) {
			List<Location> locChildren = loc.getChildren();
			if ( locChildren == null ) {
				smLocationList.add( new SMLocation(loc.getName()));
				continue;
			}
			else {
			
				// Only this top-level name is swapped in; deeper names are appended by
				// loadChildren.
				if( smAncestryList.isEmpty() ) {
					smAncestryList.add( new SMLocation(loc.getName()) );
				}
				else {
					smAncestryList.remove(0);
					smAncestryList.add( new SMLocation(loc.getName()) );
				}
				
				// Only entries with children count down here, so zero is reached only when every
				// top-level entry has children.
				nbLocations --;
				
				loadChildren( locChildren, smLocationList, smAncestryList );
				if( !smAncestryList.isEmpty() && nbLocations == 0) {
					smAncestryList.remove(0);
				}
			}
		}
		return smLocationList;
	}
	
	
	private void loadChildren( List<Location> _locations, List<ISMLocation> _smLocationList, List<ISMLocation> _smAncestryList) {
		
		for( Location location : _locations ) {
	
			String name = location.getName();
			List<Location> children = location.getChildren();
			
			if ( children == null ) {
				
				// The shared ancestry list runs from the top down; each leaf gets a reversed copy.
				List<ISMLocation> ancestry = new ArrayList<>(_smAncestryList);
				Collections.reverse(ancestry);
				_smLocationList.add( new SMLocation(name, ancestry) );
			}
			
			else {
				// Appended before the recursion so that the name is part of the ancestry seen by
				// its descendants, and removed after it.
				_smAncestryList.add( new SMLocation(name) );
				loadChildren( children, _smLocationList, _smAncestryList);
				_smAncestryList.remove( _smAncestryList.size() - 1 );
			}
		}
	}
}

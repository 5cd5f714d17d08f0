package com.ibm.vida.atlas.smartermaps.locations;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.vida.atlas.smartermaps.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Flattens trees of Location into SMLocation entries, one per leaf; a leaf is an entry whose
 * children list is null. Example: A > B > c yields one entry "c", created while the ancestry list
 * holds [B, A].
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
		
		// The shared ancestry list is reversed in place at most once per call, just before this
		// level's first leaf.
		boolean isReversed = false;
		int nbLocations = _locations.size();
		
		for( Location location : _locations ) {
	
			String name = location.getName();
			List<Location> children = location.getChildren();
			
			if ( children == null ) {
				
				if( !isReversed ) {
					Collections.reverse(_smAncestryList);
					isReversed=true;
				}
				_smLocationList.add( new SMLocation(name, _smAncestryList) );
				// Only leaves count down, so the first ancestry element is dropped once this
				// level's last leaf is added.
				nbLocations --;
				if( !_smAncestryList.isEmpty() && nbLocations == 0) {
					_smAncestryList.remove(0);
				}
			}
			
			else {
				// Appended before the recursion so that the name is part of the ancestry seen by
				// its descendants.
				_smAncestryList.add( new SMLocation(name) );
				loadChildren( children, _smLocationList, _smAncestryList);
			}
		}
	}
}

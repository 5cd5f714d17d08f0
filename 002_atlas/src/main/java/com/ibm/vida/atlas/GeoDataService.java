package com.ibm.vida.atlas;

import com.ibm.vida.atlas.smartermaps.model.GeoCodingQuery;
import com.ibm.vida.atlas.smartermaps.model.GeoCodingResult;

/**
 * A service that can return coordinates.
 */
@FunctionalInterface
public interface GeoDataService {

	 /**
	  * create a geo coder result based on the input query or throw an exception
	  * @param _query containing the address and context. 
	  * @see {@link GeoCodingQuery} 
	  * @return a {@link GeoCodingResult} containing the coordinates
	  */
	 GeoCodingResult createGeoCoding(GeoCodingQuery _query);

}

package com.ibm.vida.atlas.persist;

import java.io.IOException;
import java.util.List;

/**
 * interface to add a layer between the aliases json files & the consumer
 */
public interface IAliasDB {
    
    /** populate the internal searching structure */
    void init() throws IOException;
    
    /**
     * GeoIndex calls isEmpty on the result, so unknown names must give an empty list, not null.
     */
    List<String> get(String _normalizedName);

}

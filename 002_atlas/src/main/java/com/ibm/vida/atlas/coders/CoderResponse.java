package com.ibm.vida.atlas.coders;

import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each requested feature to the root paths found for it
 */
public class CoderResponse extends ConcurrentHashMap<Feature, List<RootPath>>
{
	/**
	 * Concurrent map because CoderUtils.getImpl may fill it from a parallel stream.
	 */
	private static final long	serialVersionUID	= -8677242846134700115L;
}

/*
 * Resolves a batch of features against a GeoIndex on behalf of one coder, and probes that coder's
 * health with a fixed lookup. Both methods pass the coder's id prefix straight through to
 * getFeatureRootPaths.
 */
package com.ibm.vida.atlas.coders;

import com.ibm.vida.atlas.persist.GeoIndex;
import com.ibm.vida.atlas.persist.IAliasDB;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.health.HealthItem;
import com.ibm.vida.atlas.struct.health.HealthStatus;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public interface CoderUtils
{
	public static CoderResponse getImpl(final GeoIndex _index, final String _coderIdPrefix, final Collection<Feature> _names, final IAliasDB _aliasDB)
	{
		final CoderResponse response = new CoderResponse();
		// Batches of CoderOptions.PARALLELSTREAMCNT (10) or more names run in parallel, while 9
		// names run sequentially; CoderResponse is a ConcurrentHashMap, so concurrent puts from
		// the parallel stream are supported.
		final Stream<Feature> stream = (_names.size() >= CoderOptions.PARALLELSTREAMCNT ? _names.parallelStream() : _names.stream());
		stream.forEach(_name -> {
			final List<RootPath> rootpaths = _index.getFeatureRootPaths(_name, _aliasDB, _coderIdPrefix);
			// Each feature's list is sorted in place by RootPath.PathLengthComparator before it is
			// stored.
			rootpaths.sort(new RootPath.PathLengthComparator());
			response.put(_name, rootpaths);
		});
		return response;
	}

	public static HealthItem getHealthImpl(GeoIndex _index, String _coderName, String _coderIdPrefix)
	{
		// The probe passes no alias DB. Only exactly one root path counts as healthy, so both zero
		// matches and several matches report unhealthy.
		final List<RootPath> rootpaths = _index.getFeatureRootPaths(new Feature("Weert"), null, _coderIdPrefix);
		if (rootpaths.size() == 1)
			return new HealthItem(_coderName, HealthStatus.healthy);
		else
			return new HealthItem(_coderName, HealthStatus.unhealthy, "Unexpected search result.");
	}

}

/*
 * Contract for a coder: init prepares it, get maps each feature to root paths, getHealth reports
 * status, and getId names it.
 */
package com.ibm.vida.atlas.coders;

import com.ibm.vida.atlas.persist.IAliasDB;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.health.HealthItem;

import java.util.Collection;

public interface ICoder
{
	public String getId();

	public void init();

	public CoderResponse get(Collection<Feature> _names, IAliasDB _aliasDB, CoderOptions _options);

	public HealthItem getHealth();
}

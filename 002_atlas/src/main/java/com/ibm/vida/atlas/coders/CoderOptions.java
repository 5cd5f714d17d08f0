package com.ibm.vida.atlas.coders;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines options for controlling what kind of extra information
 * we want in our response beyond just the lat/lon result
 */
public class CoderOptions
{
	/**
	 * Collections of at least this many features are resolved with a parallel stream; smaller ones
	 * run sequentially.
	 */
	public static final int	PARALLELSTREAMCNT	= 10;

	protected boolean		m_includeAddress	= false;
	protected boolean		m_includePostal		= true;
	protected Set<String>	m_context			= new HashSet<>();
	protected boolean		m_noRateLimit		= false;

	public boolean getIncludeAddress()
	{
		return m_includeAddress;
	}

	public CoderOptions setIncludeAddress(boolean _includeAddress)
	{
		m_includeAddress = _includeAddress;
		return this;
	}

	public boolean getIncludePostal()
	{
		return m_includePostal;
	}

	/**
	 * Returns the set itself, not a copy, so callers change the context in place.
	 */
	public Set<String> getContext()
	{
		return m_context;
	}

	public boolean noRateLimit()
	{
		return m_noRateLimit;
	}

	public CoderOptions setNoRateLimit(boolean _noRateLimit)
	{
		m_noRateLimit = _noRateLimit;
		return this;
	}

}

package com.ibm.vida.atlas.persist.hit;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Compare the list of MatchType for two nodes and score them as follows
 *	Rank nodes with more diacritics matches (INCLUDE_DIACRICTICS plus EXCLUDE_DIACRICTICS) first
 *	If equal, rank nodes with more INCLUDE_DIACRICTICS matches first
 *	If still equal, rank nodes with more BY_ALIAS matches first
 *
 */
public class MatchTypesComparator implements Comparator<List<MatchType>>, Serializable
{
	private static final long serialVersionUID = -1L;

	public static int countMatchType(List<MatchType> _list, MatchType _matchType)
	{
		return (int)_list.stream().filter(_type -> _type == _matchType).count();
	}

	@Override
	public int compare(List<MatchType> _a, List<MatchType> _b)
	{
		// Each list is reduced to counts of the three match types before ranking.
		return compareCnt(countMatchType(_a, MatchType.INCLUDE_DIACRICTICS), countMatchType(_a, MatchType.EXCLUDE_DIACRICTICS), countMatchType(_a, MatchType.BY_ALIAS),
						  countMatchType(_b, MatchType.INCLUDE_DIACRICTICS), countMatchType(_b, MatchType.EXCLUDE_DIACRICTICS), countMatchType(_b, MatchType.BY_ALIAS));
	}

	/**
	 * A negative result puts A first, so the list with more matches sorts first. Example: A has
	 * include 1 and exclude 2, B has include 3 and exclude 0. Both total 3, but B has more
	 * includes, so the result is 1.
	 */
	public int compareCnt(int _includeA, int _excludeA, int _aliasA,
						  int _includeB, int _excludeB, int _aliasB)
	{
		int res;
		if (_excludeA + _includeA > _excludeB + _includeB)
		{
			res =-1;
		}
		else if (_excludeA + _includeA < _excludeB + _includeB)
		{
			res =1;
		}
		else
		{
			if (_includeA > _includeB)
			{
				res = -1;
			}
			else if (_includeA < _includeB)
			{
				res = 1;
			}
			else
			{
				if (_aliasA > _aliasB)
				{
					res = -1;
				}
				else if (_aliasA < _aliasB)
				{
					res = 1;
				}
				else
				{
					res = 0;
				}
			}
		}

		return res;
	}
}

/*
 * Holds one name component of a searched feature, its two normalized keys, and the candidate ids
 * that matched it, each tagged with the best match type seen so far. Ids keep the order in which
 * they were first accepted.
 */
package com.ibm.vida.atlas.persist;

import com.ibm.vida.atlas.persist.hit.MatchType;
import com.ibm.vida.atlas.utils.NameUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FeatureItem {
	private final String m_name;
	private final String m_includeDiacriticsName;
	private final String m_excludeDiacriticsName;
	
	private Map<String, MatchType> m_matchIdTypes;
	private Set<String> m_matchIds;
	
	public FeatureItem(String _name) {
		m_matchIdTypes = new LinkedHashMap<String, MatchType>();
		m_matchIds = new LinkedHashSet<String>();
		// The name is checked before normalizing, so both keys always come from a non-empty name.
		if(_name == null || _name.length() == 0)
			throw new IllegalArgumentException("Null or empty feature name not allowed");
		m_name = _name;
		m_includeDiacriticsName = NameUtils.normalizeKey(m_name);
		m_excludeDiacriticsName = NameUtils.normalizeDiacritics(m_name);
	}
	
	public String getName() { return m_name; }
	public String getIncludeDiacriticsName() { return m_includeDiacriticsName; }
	public String getExcludeDiacriticsName() { return m_excludeDiacriticsName; }
	public Set<String> getMatchIds() { return m_matchIds; }
	
	/**
	 * Null means the id never matched this component.
	 */
	public MatchType getMatchType(String _id) {
		if(m_matchIdTypes.containsKey(_id))
			return m_matchIdTypes.get(_id);
		else
			return null;
	}
	
	private void addOrUpdateMatchId(String _id, MatchType _type) {
		MatchType existing = getMatchType(_id);
		// a lower value is a better match; an existing better match is kept
		if(existing == null || existing.value > _type.value) {
			// Example: an id first added with value 2 and offered again with value 3 keeps 2.
			// Offered with 1, it changes to 1 but keeps its original position in m_matchIds.
			m_matchIdTypes.put(_id, _type);
			m_matchIds.add(_id);
		}
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public FeatureItem addOrUpdateMatchIds(Collection<String> _ids, MatchType _type) {
		for(String id : _ids) addOrUpdateMatchId(id, _type);
		return this;
	}
}

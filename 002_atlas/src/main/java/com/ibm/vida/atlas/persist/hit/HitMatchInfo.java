/*
 * Records how one hit matched for a single Feature: the ids that matched, the match type of each,
 * a count per type and an ambiguity flag. add keeps the id and type lists aligned index by index
 * and bumps that type's count. augmentWith copies another info's matches only into an empty info,
 * but always takes its ambiguity flag.
 */
package com.ibm.vida.atlas.persist.hit;

import com.ibm.vida.atlas.resolve.Feature;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Object to encapsulate a match data (best effort) information.
 *
 */
public class HitMatchInfo {

    private final Feature m_feature;
    private final String m_hitId;
    private boolean m_ambiguity;
    private final List<String> m_matchIds;
    private final List<MatchType> m_matchTypes;
    /**
     * Kept by add equal to how often each type occurs in m_matchTypes.
     */
    private final Map<MatchType, Integer> m_matchTypesCnt;

    public HitMatchInfo(Feature _feature, String _hitId) {
        m_feature = _feature;
        m_hitId = _hitId;
        m_matchIds = new ArrayList<>();
        m_matchTypes = new ArrayList<>();
        m_matchTypesCnt = new EnumMap<>(MatchType.class);
    }

    public Feature getFeature() {
        return m_feature;
    }

    public String getHitId() {
        return m_hitId;
    }

    public HitMatchInfo setAmbiguity(boolean _ambiguity) {
        m_ambiguity = _ambiguity;
        return this;
    }

    public boolean isAmbiguous() {
        return m_ambiguity;
    }

    public HitMatchInfo add(String _id, MatchType _type) {
        m_matchIds.add(_id);
        m_matchTypes.add(_type);
        // Two BY_ALIAS adds give a count of 2.
        m_matchTypesCnt.put(_type, countByType(_type) + 1);
        return this;
    }

    public int countByType(MatchType _type) {
        if (m_matchTypesCnt.containsKey(_type)) {
            return m_matchTypesCnt.get(_type);
        } else {
            return 0;
        }

    }

    public List<String> getMatchIds() {
        // The internal list is returned, so changes made through it alter this info.
        return m_matchIds;
    }

    public List<MatchType> getMatchTypes() {
        return m_matchTypes;
    }

    public HitMatchInfo augmentWith(HitMatchInfo _info) {
        if (_info != null) {
            // The flag is overwritten even when no matches are copied, so true here becomes false
            // if the other info is false.
            m_ambiguity = _info.m_ambiguity;

            // A non-empty info keeps its own lists and counts unchanged.
            if (m_matchIds.isEmpty()) {
                m_matchIds.addAll(_info.m_matchIds);
                m_matchTypes.addAll(_info.m_matchTypes);
                _info.m_matchTypesCnt.forEach(m_matchTypesCnt::putIfAbsent);
            }
        }
        return this;
    }
}

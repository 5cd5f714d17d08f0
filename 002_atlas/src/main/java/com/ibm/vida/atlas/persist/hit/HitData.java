/*
 * Carries what is known about one matched hit: id, names, population, center, polygon reference,
 * continent and match info per Feature. Hits found separately are merged with augmentWith, which
 * fills only fields still unset and keeps the polygon reference of the smallest level depth. The
 * level, postal and city checks all derive from the polygon reference. Match info is stored at
 * most once per Feature, so the first info set for a feature wins.
 */
package com.ibm.vida.atlas.persist.hit;

import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.geo.LatLong;
import com.ibm.vida.atlas.struct.geo.PolyRef;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object to encapsulate a match data (best effort) information.
 *
 */
public class HitData {

    private static final Logger LOGGER = LoggerFactory.getLogger(HitData.class);

    private String m_id;
    private String m_name;
    private String m_fullName;
    private int m_nameCnt;
    private int m_population;
    private LatLong m_center;
    private PolyRef m_polyRef;
    private String m_continent;

    /**
     * A ConcurrentHashMap rejects null keys, so an info with a null feature, or
     * getMatchInfo(null), throws.
     */
    private Map<Feature, HitMatchInfo> m_hitMatchInfo;

    public HitData(HitData _hitData) {
        m_hitMatchInfo = new ConcurrentHashMap<>();
        m_id = _hitData.getId();
        m_name = _hitData.getName();
        m_fullName = _hitData.getFullName();
        m_nameCnt = _hitData.getNameCnt();
        m_population = _hitData.getPopulation();
        m_center = _hitData.getCenter();
        m_continent = _hitData.getContinent();
        if (_hitData.getPolyRef() != null) {
            // The polygon reference is shared with the source, not copied.
            m_polyRef = _hitData.getPolyRef();
        }
        if (_hitData.getCenter() != null) {
            // Replaces the center just taken from the source with a new LatLong, so the two hits
            // do not hold the same instance.
            m_center = new LatLong(_hitData.getCenter().getLatLong());
        }
        // Each match info is copied into the map created above, so info or ambiguity set later
        // through either object does not show in the other.
        _hitData.m_hitMatchInfo.forEach((_feature, _info) ->
                setMatchInfo(new HitMatchInfo(_feature, _info.getHitId()).augmentWith(_info)));
    }

    public HitData(String _id) {
        m_hitMatchInfo = new ConcurrentHashMap<>();
        m_id = _id;
    }

    public HitData() {
        this("");
    }

    public String getId() {
        return m_id;
    }

    public HitData setId(String _id) {
        m_id = _id;
        return this;
    }

    public String getName() {
        return m_name;
    }

    public HitData setName(String _name) {
        m_name = _name;
        return this;
    }

    public String getFullName() {
        return m_fullName;
    }

    public HitData setFullName(String _fullName) {
        m_fullName = _fullName;
        return this;
    }

    public int getNameCnt() {
        return m_nameCnt;
    }

    public HitData setNameCnt(int _nameCnt) {
        m_nameCnt = _nameCnt;
        return this;
    }

    public int getPopulation() {
        return m_population;
    }

    public HitData setPopulation(int _population) {
        m_population = _population;
        return this;
    }

    public LatLong getCenter() {
        return m_center;
    }

    public HitData setCenter(LatLong _center) {
        m_center = _center;
        return this;
    }

    public GeoLevel getGeoLevel() {
        // Without a polygon reference, or with one that has no level, the hit has no level.
        if (getPolyRef() != null && getPolyRef().getLevel() != null) {
            return getPolyRef().getLevel();			
        } 
        
        return null;
    }

    public PolyRef getPolyRef() {
        return m_polyRef;
    }

    public HitData setPolyRef(PolyRef _polyRef) {
        m_polyRef = _polyRef;
        return this;
    }

    public String getContinent() {
        return m_continent;
    }

    public HitData setContinent(String _continent) {
        if (_continent != null && _continent.length() > 0) {
            // Null or empty input leaves the previous value; otherwise it is lower-cased with
            // Locale.ROOT so the result does not depend on the default locale, e.g. "Europe"
            // becomes "europe".
            m_continent = _continent.toLowerCase(Locale.ROOT);
        }
        return this;
    }

    /**
     * Only fields at their empty value are filled: null for name, full name and center, zero for
     * name count and population; e.g. population 0 merged with 5000 gives 5000, but 10 stays 10.
     * Id and continent are never merged, and the center is taken by reference.
     */
    public HitData augmentWith(HitData _node) {
        if (this.getName() == null) {
            this.setName(_node.getName());
        }

        if (this.getFullName() == null) {
            this.setFullName(_node.getFullName());
        }

        if (this.getNameCnt() == 0) {
            this.setNameCnt(_node.getNameCnt());
        }

        if (this.getPopulation() == 0) {
            this.setPopulation(_node.getPopulation());
        }

        if (this.getCenter() == null) {
            this.setCenter(_node.getCenter());
        }

        augmentedWithPolyRef(_node);

        // The node's infos are added as the same objects, and only for features this hit lacks.
        _node.m_hitMatchInfo.entrySet().forEach(_entry -> setMatchInfo(_entry.getValue()));

        return this;
    }

    private void augmentedWithPolyRef(HitData _node) {
        if (this.getPolyRef() == null) {
            this.setPolyRef(_node.getPolyRef());
        } else if ( _node.getPolyRef() != null && _node.getPolyRef().getLevel() != null 
                && this.getPolyRef().getLevel() != null) {
            int thisLevel = this.getPolyRef().getLevel().depth;
            int nodeLevel = _node.getPolyRef().getLevel().depth;
            // A smaller depth wins: this hit at depth 3 merged with a node at depth 1 takes the
            // node's reference; equal depths keep the current one.
            if (nodeLevel < thisLevel) {
            	LOGGER.debug("Pushing matched polygon {} to higher level match {}", thisLevel, nodeLevel);
                this.setPolyRef(_node.getPolyRef());
            }
        }
    }

    public boolean isPostal() {
        return (getGeoLevel() != null && getGeoLevel().isPostal);
    }

    public boolean isCity() {
        return (getGeoLevel() != null && getGeoLevel().isCity);
    }

    @Override
    public String toString() {
        return getName() != null ? getName() : getId();
    }

    public HitData setAmbiguity(Feature _feature, boolean _ambiguity) {
        // If no info is stored, a new one is created, flagged and stored; otherwise the stored
        // object is changed in place and setMatchInfo does nothing.
        setMatchInfo(getMatchInfo(_feature).setAmbiguity(_ambiguity));
        return this;
    }

    public boolean isAmbiguous(Feature _feature) {
        return getMatchInfo(_feature).isAmbiguous();
    }

    public HitData setMatchInfo(HitMatchInfo _info) {
        if (_info != null) {
            // Later infos for a feature already present are ignored; to change stored info, modify
            // the object returned by getMatchInfo.
            if (!m_hitMatchInfo.containsKey(_info.getFeature())) {
                m_hitMatchInfo.put(_info.getFeature(), _info);
            }
        }
        return this;
    }

    public HitMatchInfo getMatchInfo(Feature _feature) {
        if (!m_hitMatchInfo.containsKey(_feature)) {
            // Callers never get null, but this new info has a null hit id, is not stored, and
            // changes to it are lost unless passed to setMatchInfo.
            return new HitMatchInfo(_feature, null);
        } else {
            return m_hitMatchInfo.get(_feature);
        }
    }

}

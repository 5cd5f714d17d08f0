/*
 * Holds one geographic entry: name, key, level, country code and fid are fixed at construction,
 * while parent, center, bounding box, population and tile-set reference are set afterwards. Parent
 * links form a chain toward a root, which getFullName and getRootpathList walk, and getNameCnt
 * builds on getFullName. Full name and name count are computed on first call and then cached, so
 * setParent must run before either is read.
 */
package com.ibm.vida.atlas.persist.docs;

import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.geo.TileSetRef;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Data object for Geo entries
 *
 */
public class GeoDoc implements IGeoDoc {

    private final String m_name;
    private final String m_key;
    private final GeoLevel m_level;
    /**
     * Null marks a root entry; setParent rejects null, so once set the link cannot be cleared.
     */
    private IGeoDoc m_parent;
    private String m_fullname;
    /**
     * Zero means not yet computed, so getNameCnt retries on each call while it stays zero.
     */
    private int m_nameCnt;
    private int m_population;
    private final String m_countryCode;
    private double[] m_center;
    private double[] m_bbox;
    private TileSetRef m_tileSetRef;
    private int m_fid;

    public GeoDoc(String _cc, String _name, String _key, GeoLevel _level, int _fid) {
        m_countryCode = _cc;
        m_name = _name;
        m_key = _key;
        m_level = _level;
        m_parent = null;
        m_center = null;
        m_bbox = null;
        m_nameCnt = 0;
        m_population = 0;
        m_fid = _fid;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public double[] getCenter() {
        return m_center;
    }

    @Override
    public void setCenter(double[] _center) {
        m_center = _center;
    }

    @Override
    public double[] getBBox() {
        return m_bbox;
    }

    @Override
    public void setBBox(double[] _bbox) {
        m_bbox = _bbox;
    }

    @Override
    public String getKey() {
        return m_key;
    }

    @Override
    public GeoLevel getLevel() {
        return m_level;
    }

    @Override
    public IGeoDoc getParent() {
        return m_parent;

    }

    @Override
    public void setParent(IGeoDoc _parent) {
        if (_parent == null) {
            throw new IllegalArgumentException("Cannot add null parent documents to index.");
        }
        m_parent = _parent;
    }

    @Override
    public String getCountryCode() {
        return m_countryCode;
    }

    @Override
    public String getFullName() {
        // The result is cached, so a parent set after the first call is not reflected; e.g. name
        // "Paris" under a parent whose full name is "IDF@France" gives "Paris@IDF@France".
        if (m_fullname == null) {
            m_fullname = m_name;
            if (m_parent != null) {
                m_fullname += "@" + m_parent.getFullName();
            }
        }
        return m_fullname;
    }

    @Override
    public int getNameCnt() {
        if ((m_nameCnt == 0) && (m_name != null) && (m_name.length() > 0)) {
            // The name is quoted so regex characters in it match literally; e.g. full name
            // "Springfield@Springfield@X" split on "@Springfield" gives two parts, while
            // "Paris@IDF@France" split on "@Paris" gives one.
            m_nameCnt = getFullName().split(Pattern.quote("@" + m_name)).length;
        }
        return m_nameCnt;
    }

    @Override
    public GeoDoc setPopulation(int _population) {
        // Negative input is clamped, so -5 is stored as 0.
        m_population = Integer.max(0, _population);
        return this;
    }

    @Override
    public int getPopulation() {
        return m_population;
    }

    @Override
    public List<IGeoDoc> getRootpathList() {
        // The list starts with this entry and ends with the root, e.g. [Paris, IDF, France]; the
        // loop ends only if the parent chain has no cycle.
        List<IGeoDoc> rootpath = new ArrayList<>();
        rootpath.add(this);
        IGeoDoc item = m_parent;
        while (item != null) {
            rootpath.add(item);
            item = item.getParent();
        }
        return rootpath;
    }

    @Override
    public String toString() {
        // Gives the bare name, not the full name with its parents.
        return getName();
    }

    @Override
    public void setTileSetRef(TileSetRef _tileSetRef) {
        m_tileSetRef = _tileSetRef;
    }

    @Override
    public TileSetRef getTileSetRef() {
        return m_tileSetRef;
    }

    @Override
    public int getFid() {
        return m_fid;
    }

}

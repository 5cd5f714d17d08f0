/*
 * Contract for a geographic entry linked to a parent entry, exposing its identity fields, center
 * and bounding box, population, tile-set reference and names derived from the parent chain.
 */
package com.ibm.vida.atlas.persist.docs;

import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.geo.TileSetRef;

import java.util.List;

/**
 * Interface for Geo entries
 *
 */
public interface IGeoDoc {

    public String getName();

    public double[] getCenter();

    public void setCenter(double[] _center);

    public double[] getBBox();

    public void setBBox(double[] _bbox);

    public String getKey();

    public GeoLevel getLevel();

    public IGeoDoc getParent();

    public void setParent(IGeoDoc _parent);

    public String getCountryCode();

    public String getFullName();

    public int getNameCnt();

    /**
     * Returns the entry so calls can be chained.
     */
    public IGeoDoc setPopulation(int _population);

    public int getPopulation();

    public List<IGeoDoc> getRootpathList();

    public String toString();

    public void setTileSetRef(TileSetRef _tileSetRef);

    public TileSetRef getTileSetRef();

    public int getFid();
}

package com.ibm.vida.atlas.persist.pb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.exception.ServerInitException;
import com.ibm.vida.atlas.persist.GeoIndex;
import com.ibm.vida.atlas.persist.docs.GeoDoc;
import com.ibm.vida.atlas.persist.docs.IGeoDoc;
import com.ibm.vida.atlas.persist.util.IResourceResolver;
import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.geo.TileSetRef;
import com.ibm.vida.atlas.utils.NameUtils;
import com.ibm.vida.atlas.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and loads the PBDocumentIndex from the index and hierarchy
 * files contained in a standard drop of Placebase
 */
public class PBIndexFileReader {

    private static final String NAME = "name";
    private static final String COUNTRY = "country";
    private static final String CONTINENT = "continent";

    private static final String CENTER_POINT = "center_point";
    private static final String BOUNDING_BOX = "bounding_box";

    private static final String TILESET = "tileset";
    private static final String PK = "pk";
    private static final String POSTAL_CODE = "postal_code";
    private static final String ADMIN_CODE = "admin_code";
    private static final String COUNTRY_CODE = "country_code";
    private static final String POINTLAYER = "pointlayer";
    private static final String POLYLAYER = "polylayer";
    private static final String FID = "fid";

    private static final Logger LOGGER = LoggerFactory.getLogger(PBIndexFileReader.class);

    protected IResourceResolver
                            m_location;
    protected String        m_items,
                            m_hierarchy;
    protected Map<String, Integer>
                            m_headers,
                            m_hierarchyHeaders;
    protected Map<String, String>
                            m_pbKeyMap; // e.g. us_463..1923:admin3 -> PK
                                        // pb:us:6755

    protected static Pattern s_levelMatch = Pattern.compile("(world|national|admin[1-5]|post[1-4])(.*)(poly|point)");
    private Map<String, TileSetRef> m_reusableTileSetRefs;
    // Tracking all the World and National level- useful for building relations
    private Map<String, IGeoDoc> m_continentsTempMap;
    private Map<String, IGeoDoc> m_nationalsTempMap;

    public PBIndexFileReader(IResourceResolver _location, String _items, String _hierarchy) {
        m_location = _location;
        m_items = _items;
        m_hierarchy = _hierarchy;
        m_reusableTileSetRefs = new HashMap<>();
        m_continentsTempMap = new HashMap<>();
        m_nationalsTempMap = new HashMap<>();
    }

    /**
     * Reads from the location specified upon construction and returns
     * a populated GeoIndex object.
     *
     * @return a populated GeoIndex object.
     * @throws ServerInitException if the location does not exist or cannot be read.
     */
    public GeoIndex read() throws ServerInitException {
        long start = System.currentTimeMillis();
        // The build maps are recreated on each read. m_reusableTileSetRefs is not reset, so
        // TileSetRefs are shared across reads too.
        m_headers = new HashMap<>();
        m_hierarchyHeaders = new HashMap<>();
        m_pbKeyMap = new HashMap<>();

        IResourceResolver items = m_location.resolve(m_items);
        if (!items.exists())
            throw new ServerInitException("Invalid PB index file specified: \"%s\"", items.getName());
        IResourceResolver hierarchy = m_location.resolve(m_hierarchy);
        if (!hierarchy.exists())
            throw new ServerInitException("Invalid hierarchy file specified: \"%s\"", hierarchy.getName());

        GeoIndex result = new GeoIndex();

        LOGGER.info("Reading items from {}", m_items);
        // Items must be read before the hierarchy: storeHierarchy looks up docs through m_pbKeyMap
        // and m_continentsTempMap, which only storeFeature fills.
        PBIndexFileReader.readPBFile(items, _tokens -> storeFeatureHeaders(_tokens),
                                            _tokens -> storeFeature(_tokens, result),
                                  "\t", "Reading items");

        LOGGER.info("Reading hierarchy from {}", m_hierarchy);
        PBIndexFileReader.readPBFile(hierarchy, _tokens -> storeHierarchyHeaders(_tokens),
                                                _tokens -> storeHierarchy(_tokens, result),
                                    "\t", "Reading hierarchy");

        LOGGER.info("Created memory index of {} features", result.size());
        // This runs after the hierarchy pass so that parents from the hierarchy file take
        // precedence, because only docs still without a parent are touched. It must run before
        // clearBuildInfo, which empties m_pbKeyMap.
        fixingOrphanedPBDocs(result); // Attach docs still without a parent to their national doc
        clearBuildInfo();             // We have setup index.get(), no longer needed
        LOGGER.info("[METRICS] Read PBIndex in {} msec.", (System.currentTimeMillis() - start));
        return result;
    }

    private void clearBuildInfo() {
        m_pbKeyMap.clear();
        m_continentsTempMap.clear();
        m_nationalsTempMap.clear();
        m_headers.clear();
        m_hierarchyHeaders.clear();
    }

    /**
     * Sets the national doc of the country as parent of every doc (other than
     * national and world level) that has no parent yet.
     *
     * @param _result index of features
     */
    private void fixingOrphanedPBDocs(GeoIndex _result) {
        LOGGER.info("Fixing orphaned PBDocs (except countries, continents)");
        // A lambda cannot assign a captured local, hence the AtomicInteger counter.
        AtomicInteger orphaned = new AtomicInteger(0); // # of nodes with no parent identified
        m_pbKeyMap.forEach((_key, _value)->{
            IGeoDoc item = _result.get(_value); // current item
            if (item.getParent()==null && item.getLevel() != GeoLevel.national && item.getLevel() !=GeoLevel.world) {
                // Keys have the form countryCode:level[:adminCode], so "us:admin3:1923" yields
                // "us".
                String cc = _key.split(":")[0]; // Get CountryCode by splitting the key
                // Default to setting natioanl as parent
                IGeoDoc parent =  _result.get(m_pbKeyMap.get(cc + ":national"));
                // The country has no national doc; the item is counted and left without a parent.
                if (parent==null) {
                    orphaned.incrementAndGet();;
                } else
                    _result.setParentDoc(item, parent);
            }
        });
        if (orphaned.get()>0)
            LOGGER.warn("Orphaned nodes : cannot identify parent for {} nodes", orphaned);
    }

    // Reading method to handle both populating items and hierarchy
    private static void readPBFile(IResourceResolver _file, Consumer<String[]> _headerFunc,
                                                            Consumer<String[]> _lineFunc,
                                                            String _separator,
                                                            String _errmsg)
                throws ServerInitException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(_file.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            boolean headersRead = false;
            // look at the header columns first, then populate the index
            while ((line = br.readLine()) != null) {
                line = NameUtils.normalize(line);
                // Only the first line is treated as headers, and it is normalized like the data
                // rows. The header consumer always runs before any row consumer, which relies on
                // the header maps. An empty file adds nothing.
                if (!headersRead) {
                    _headerFunc.accept(StringUtils.safeSplit(line, _separator));
                    headersRead = true;
                    continue;
                }
                _lineFunc.accept(StringUtils.safeSplit(line, _separator));
            }
        } catch (IOException e) {
            throw new ServerInitException(_errmsg + " issue", e);
        }
    }

    private void storeFeatureHeaders(String[] _tokens) {
        for (int i = 0; i < _tokens.length; i++) {
            // we want headers to be case-insensitive for matching purposes
            m_headers.put(_tokens[i].toLowerCase(), i);
        }
    }

    /**
     * Create an {@link IGeoDoc} representing the token tokens, adding to the index
     * and tracking information necessary for building parent, children relations
     *
     * @param _tokens tokens for the current row in the file
     * @param _pbindex index of features to add to
     */
    private void storeFeature(String[] _tokens, GeoIndex _pbindex) {
        // Interned so that the many docs of one country share one string instance.
        String countryCode = _tokens[m_headers.get(COUNTRY_CODE)].toLowerCase().intern(); // N.B. persisting these
        String adminCode = getAdminCode(_tokens);

        // Extract feature info
        String featureKey = _tokens[m_headers.get(PK)]; // i.e. pb:us:15156
        String polylayer = _tokens[m_headers.get(POLYLAYER)];
        String pointlayer = _tokens[m_headers.get(POINTLAYER)];

        // Create current item
        String level = computeLevel(featureKey, polylayer, pointlayer);
        if (level==null)
            return;  // Could not determine level, skipping

        // Returns null for "US.C." keys that cannot be mapped to a city level; such rows are
        // skipped.
        GeoLevel geoLevel = computeGeoLevel(featureKey, level);
        if (geoLevel == null) {
            LOGGER.warn("Could not determine geo level from layer info " +
                    "poly layer: {}" + " point layer: {}"  + " ignoring entry: {}",
                    polylayer, pointlayer, featureKey);
            return;
        }

        String tileset = _tokens[m_headers.get(TILESET)];
        String tilesetKey = tileset + "#" + polylayer + "#" + pointlayer; // Creating Hashkey for re-useability

        // create and store the Item
        String matchKey = countryCode + ":" + level + (!"national".equals(level) ? (":" + adminCode) : "");
        // The postal code takes precedence over the name column when it is non-empty.
        GeoDoc item = new GeoDoc(countryCode, getGeoItemName(_tokens).trim(), featureKey, geoLevel, getFID(_tokens));
        // Parse failures are only logged, so the doc is still added, possibly without its center
        // or bbox.
        parsePolygonInfo(_tokens, polylayer, pointlayer, tileset, tilesetKey, item);
        _pbindex.add(item);
        // Recorded after the doc is added to the index, because later lookups resolve m_pbKeyMap
        // values through the index.
        recordBuildInfo(matchKey, adminCode, geoLevel, item);
    }

    /**
     * Store GeoDoc object info. This is to build parent-child relations.
     *
     * @param _matchKey
     * @param _adminCode
     * @param _geoLevel
     * @param _item
     */
    private void recordBuildInfo(String _matchKey, String _adminCode, GeoLevel _geoLevel, GeoDoc _item) {
        // Save current Item to lookup map which will be used for computing parent-child relation
        m_pbKeyMap.put(_matchKey, _item.getKey());
        if (_geoLevel.equals(GeoLevel.world)) {
            // World docs are keyed by their admin code so that storeHierarchy can find them by the
            // continent column.
            m_continentsTempMap.put(_adminCode, _item);
        } else if (_geoLevel.equals(GeoLevel.national)) {
            m_nationalsTempMap.put(_adminCode, _item);
        }
    }

    /**
     * Method to parse polygon information (center and bbox).  When the value parameters could not
     * be processed, this methods will still produce GeoDocs that are not associated w/ the polygon.
     *
     * N.B. The intent is that such cases: 1) get fixed to have valid polygon info 2) or completely
     * removed from the index.
     *
     * @param _tokens
     * @param _polylayer
     * @param _pointlayer
     * @param _tileset
     * @param _tilesetKey
     * @param _item
     */
    private void parsePolygonInfo(String[] _tokens, String _polylayer, String _pointlayer, String _tileset,
            String _tilesetKey, GeoDoc _item) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // TileSetRef best of breed guess for parameters: polyLayer, pointLayer, tileSet)
            TileSetRef tileSetRef = m_reusableTileSetRefs.computeIfAbsent(_tilesetKey, _k -> {
                return new TileSetRef(_tileset, _polylayer, _pointlayer);
            });
            _item.setTileSetRef(tileSetRef);
            // center point
            double[] itemCenter = mapper.<double[]>readValue(_tokens[m_headers.get(CENTER_POINT)], double[].class);
            _item.setCenter(itemCenter);
            // bounding box
            String bboxStr = _tokens[m_headers.get(BOUNDING_BOX)];
            // A bbox such as "(1,2,3,4)" becomes "[1,2,3,4]" before parsing. An empty value gives
            // a zero-length array.
            double[] itemBBox = bboxStr!=null && !bboxStr.isEmpty() ?
                    // Need to swap "(" sequences w/ "[" for Jackson
                    mapper.<double[]>readValue(bboxStr.replace("(", "[").replace(")", "]"), double[].class): new double[0];
            _item.setBBox(itemBBox);

        } catch (IOException e) {
            LOGGER.warn("Could not parse polygon information for item {}", _item.toString());
            LOGGER.error("Exception trying to parse polygon information", e);
        }
    }

    /**
     * Return the lower-cased admin code or, when empty, the postal code
     * @param _tokens
     * @return
     */
    private String getAdminCode(String[] _tokens) {
        String adminCode = _tokens[m_headers.get(ADMIN_CODE)].toLowerCase();
        if (adminCode == null || adminCode.length() == 0)
            // Use postal code
            adminCode = _tokens[m_headers.get(POSTAL_CODE)];
        return adminCode;
    }

    /**
     * Return the name of _tokens row provided
     *
     * @param _tokens line tokens
     * @return name of _tokens feature
     */
    private String getGeoItemName(String[] _tokens) {
        String itemName = _tokens[m_headers.get(POSTAL_CODE)];
        if (itemName == null || itemName.length() == 0) {
            itemName = _tokens[m_headers.get(NAME)];
        }
        return itemName;
    }

    /**
     * @param _tokens
     * @return
     */
    private int getFID(String[] _tokens) {
        String fid = null;
        if (m_headers.containsKey(FID)) {
            fid = _tokens[m_headers.get(FID)];
        }

        // If the feature ID is found, parse the int, otherwise -1
        int fidInt = -1;
        // An empty FID gives -1 too. A non-numeric FID throws NumberFormatException, which is not
        // caught and aborts the whole read.
        if (fid != null && !fid.isEmpty()) {
            fidInt = Integer.parseInt(fid);
        }
        return fidInt;
    }

    /**
     * Compute the PB level based on the point and poly layer information
     *
     * @param _featureKey
     * @param _polylayer
     * @param _pointlayer
     * @return
     */
    private String computeLevel(String _featureKey, String _polylayer, String _pointlayer) {
        String level;
        // could be either point or poly layer info, switch to either maybe?
        Matcher pointMatcher = s_levelMatch.matcher(_pointlayer);
        // The point layer is tried first, so it decides when both layers match.
        if (pointMatcher.matches())
            level = pointMatcher.group(1);
        else {
            Matcher polyMatcher = s_levelMatch.matcher(_polylayer);
            if (polyMatcher.matches())
                level = polyMatcher.group(1);
            else { // emergency case, probably could just ignore
                LOGGER.warn("Could not determine level from layer info " +
                            "poly layer: {}" + " point layer: {}"  + " ignoring entry: {}",
                            _polylayer, _pointlayer, _featureKey);
                level = null;
            }
        }
        return level;
    }

    /**
     * Compute PB geoLevel from the level and the feature key
     *
     * @param _featureKey
     * @param _level
     * @return GeoLevel
     */
    private GeoLevel computeGeoLevel(String _featureKey, String _level) {
        // valueOf needs a GeoLevel constant of exactly this name; otherwise
        // IllegalArgumentException propagates.
        GeoLevel geoLevel = GeoLevel.valueOf(_level);
        // PK will contain US.C for US Fips Cities; make sure geolevel is city
        if(_featureKey!=null && _featureKey.contains("US.C.") && !geoLevel.isCity) {
            // admin4 under a "US.C." key becomes city4. Any other non-city level returns null.
            if (geoLevel==GeoLevel.admin4)
                geoLevel = GeoLevel.city4;  // We have to assume that these can be considered city4
            else
                geoLevel=null;
        }
        return geoLevel;
    }

    private void storeHierarchyHeaders(String[] _tokens) {
        for (int i = 0; i < _tokens.length; i++) {
            // we want headers to be case-insensitive for matching purposes
            m_hierarchyHeaders.put(_tokens[i].toLowerCase(), i);
        }
    }

    /**
     * Processing hierarchical data present in the tokens of the current line. Computing parent-child
     * relation.
     *
     * @param _tokens line tokens
     * @param _pbindex index of features
     */
    private void storeHierarchy(String[] _tokens, GeoIndex _pbindex) {
        int countryIndex = m_hierarchyHeaders.get(COUNTRY);
        String countryCode = _tokens[countryIndex].toLowerCase();
        int continentIndex = m_hierarchyHeaders.get(CONTINENT);
        String continentCode = _tokens[continentIndex].toLowerCase();

        // set continental relations
        IGeoDoc continentDoc = m_continentsTempMap.get(continentCode);
        _pbindex.setContinentMapping(countryCode, continentDoc);
        String lastKey = null;

        // setup admin1 - admin2 - admin3 ... relations from current token value, continuing in a sequential fashion
        for (int i = 0; i < _tokens.length; i++) {
            String token = _tokens[i];
            // Empty or unknown levels leave lastKey unchanged, so the next found item is attached
            // to the nearest higher level found in the row.
            if (token.length() > 0 && i < countryIndex) {
                String key = countryCode + ":admin" + (i + 1) + ":" + token.toLowerCase();
                IGeoDoc item = _pbindex.get(m_pbKeyMap.get(key));

                // set relations
                if (item != null) {
                    // The first item found in a row gets no parent here unless it is national;
                    // fixingOrphanedPBDocs later attaches it to its national doc.
                    setParentDoc(_pbindex, countryCode, lastKey, item);
                    lastKey = key;
                }
            }
        }
    }

    /**
     * Setup parent child relation handling the special case of the nation: a national item
     * gets the national doc of the country, any other item the doc of the previous key.
     *
     * @param _pbindex
     * @param _countryCode
     * @param _lastKey
     * @param _item
     */
    private void setParentDoc(GeoIndex _pbindex, String _countryCode, String _lastKey, IGeoDoc _item) {
        // Only parentless items are set, so the first row that assigns a parent to an item wins.
        if (_item.getParent()==null)
            if (_item.getLevel()==GeoLevel.national)
                _pbindex.setParentDoc(_item, _pbindex.get(m_pbKeyMap.get(_countryCode + ":national")));
            else if (_lastKey!=null) {
                _pbindex.setParentDoc(_item, _pbindex.get(m_pbKeyMap.get(_lastKey)));
            }
    }

}

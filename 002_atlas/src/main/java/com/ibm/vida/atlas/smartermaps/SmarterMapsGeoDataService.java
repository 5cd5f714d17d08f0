/*
 * Turns a GeoCodingQuery into a GeoCodingResult by calling a SmarterMaps instance from the factory
 * and copying chosen keys of the JSON object it returns. createGeoCoding picks one of three paths:
 * the SMv1 path loads the location set and calls getShapes, the PB path calls
 * generateSmallestRegion on the PB instance, and otherwise the query type selects a bounding or
 * smallest region from plain location strings. Each path ends in its own result builder. All three
 * builders share setStatus, which maps the status key to a ResultStatus and gathers non-blank
 * message keys in priority order.
 */
package com.ibm.vida.atlas.smartermaps;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.ISmarterMaps;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.athena.smartermaps.SmarterMaps;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.atlas.GeoDataService;
import com.ibm.vida.atlas.smartermaps.locations.LocationSetLoader;
import com.ibm.vida.atlas.smartermaps.model.GeoCodingQuery;
import com.ibm.vida.atlas.smartermaps.model.GeoCodingResult;
import com.ibm.vida.atlas.smartermaps.model.Location;
import com.ibm.vida.atlas.smartermaps.model.ResultStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmarterMapsGeoDataService implements GeoDataService
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SmarterMapsGeoDataService.class);

    static final String GEOJSON_PROP = "geojson";
    static final String UNMATCHED_PROP = "unmatched";
    static final String AMBIGUOUS_PROP = "ambiguous";
    static final String MAP_NAME_PROP = "mapName";
    static final String MAPPING_PROP = "mapping";
    static final String SHAPES_PROP = "shapes";
    static final String ROTATION_PROP = "rotation";
    static final String PROJECTION_PROP = "projection";
    static final String STATUS_PROP = "status";
    static final String FAILURE_MESSAGE_PROP = "failureMessage";

    // ordered most important to least important
    private static final String[] MESSAGE_PROPS = new String[]
    { FAILURE_MESSAGE_PROP, UNMATCHED_PROP, "ambiguityMessage", AMBIGUOUS_PROP };

    static final List<String> UNMATCHED_LOCATIONS = new ArrayList<>();
    static final List<String> AMBIGUOUS_LOCATIONS = new ArrayList<>();

    /**
     * Used by all three paths of createGeoCoding to obtain engine instances.
     */
    private SmarterMapsFactory m_smarterMapFactory;

    SmarterMapsGeoDataService()
    {
        // default constructor
    }

    SmarterMapsGeoDataService(SmarterMapsFactory _smarterMapFactory)
    {
        m_smarterMapFactory = _smarterMapFactory;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public static String[] getMessagePROPS()
    {
        return MESSAGE_PROPS;
    }

    @Override
    public GeoCodingResult createGeoCoding(GeoCodingQuery _geoQuery)
    {

        JSONObject geoObject = new JSONObject();

        // The flags are tested in order: SMv1 wins over MapBoxPB, and the type switch runs only
        // when neither is set.
        if (_geoQuery.getUseSMv1()) {

            try {
                ISmarterMaps smarterMap = m_smarterMapFactory.createNewInstance();

                List<Location> locationList = _geoQuery.getLocationSet();
                smarterMap.setConfidenceLevel(_geoQuery.getConfidence());
                LocationSetLoader loader = new LocationSetLoader();
                List<ISMLocation> locations = loader.load(locationList);

                // If the loader yields null or nothing, geoObject stays empty, so setStatus reads
                // the status as the string "null" and finds no messages.
                if ((locations != null) && !locations.isEmpty()) {
                    geoObject = smarterMap.getShapes(locations, true);
                }

            } catch (Exception e) {
                // Any exception in this path, including in instance creation or loading, is
                // replaced by a FAILURE object so createResultSMv1 still builds a result.
                LOGGER.error("Failed to create geo coding", e);
                geoObject = new JSONObject();
                geoObject.put(STATUS_PROP, SmarterMaps.Status.FAILURE.getName());
                geoObject.put(FAILURE_MESSAGE_PROP, "Failed to create geo coding");
            }

            return createResultSMv1(geoObject);

        }
        // Unlike the SMv1 path, this path has no catch, so any exception goes straight to the
        // caller.
        if (_geoQuery.getUseMapBoxPB()) {
            List<ISMLocation> locations = new LocationSetLoader().load(_geoQuery.getLocationSet());
            return createResultPB(m_smarterMapFactory.createNewInstancePB().generateSmallestRegion(locations));
        }
        ISmarterMaps smarterMap = m_smarterMapFactory.createNewInstance();
        // This path reads the plain location strings, not the location set used by the other two
        // paths.
        List<ISMLocation> locations = getSMLocations(_geoQuery.getLocations());

        smarterMap.setConfidenceLevel(_geoQuery.getConfidence());
        smarterMap.setUseMapbox(_geoQuery.getUseMapBox());

        switch (_geoQuery.getType()) {

            case BOUNDED:
                geoObject = smarterMap.generateBoundingRegion(locations);
                break;

            case REGION:
                geoObject = smarterMap.generateSmallestRegion(locations);
                break;

            // Any type other than BOUNDED or REGION yields a FAILURE result with the message
            // "Unsupported Type" rather than an exception.
            default:

                geoObject = new JSONObject();
                geoObject.put(STATUS_PROP, SmarterMaps.Status.FAILURE);
                geoObject.put(FAILURE_MESSAGE_PROP, "Unsupported Type");
                break;
        }

        return createResult(geoObject);
    }

    /**
     * Copies only status, messages, mapName and geojson; a missing key leaves null in the result.
     */
    private GeoCodingResult createResult(JSONObject _geoObject)
    {

        GeoCodingResult result = new GeoCodingResult();

        setStatus(_geoObject, result);
        result.setMapName((String) _geoObject.get(MAP_NAME_PROP));
        result.setGeojson((Map) _geoObject.get(GEOJSON_PROP));

        return result;
    }

    /**
     * Each missing key is replaced by an empty map, list or string, so mapping, shapes, rotation,
     * unmatched and projection are never null here.
     */
    public GeoCodingResult createResultSMv1(JSONObject _smarterMapsResponseObj)
    {
        GeoCodingResult result = new GeoCodingResult();

        setStatus(_smarterMapsResponseObj, result);

        result.setMapping((Map) _smarterMapsResponseObj.get(MAPPING_PROP) == null
                ? (Map) new JSONObject()
                : (Map) _smarterMapsResponseObj.get(MAPPING_PROP));

        result.setShapes((Map) _smarterMapsResponseObj.get(SHAPES_PROP) == null
                ? (Map) new JSONObject()
                : (Map) _smarterMapsResponseObj.get(SHAPES_PROP));

        result.setRotation((List) _smarterMapsResponseObj.get(ROTATION_PROP) == null
                ? (List) new JSONArray()
                : (List) _smarterMapsResponseObj.get(ROTATION_PROP));

        result.setUnmatched((List) _smarterMapsResponseObj.get(UNMATCHED_PROP) == null
                ? new ArrayList<String>()
                : (List) _smarterMapsResponseObj.get(UNMATCHED_PROP));

        result.setProjection((String) _smarterMapsResponseObj.get(PROJECTION_PROP) == null
                ? ""
                : (String) _smarterMapsResponseObj.get(PROJECTION_PROP));

        return result;
    }

    /**
     * No defaults are applied here: absent ambiguous or unmatched keys give null lists, and absent
     * mapboxData gives a null additional property.
     */
    public GeoCodingResult createResultPB(JSONObject _smarterMapsResponseObj)
    {
        GeoCodingResult result = new GeoCodingResult();
        setStatus(_smarterMapsResponseObj, result);
        result.setAmbiguous((List) _smarterMapsResponseObj.get(AMBIGUOUS_PROP));
        result.setUnmatched((List) _smarterMapsResponseObj.get(UNMATCHED_PROP));
        result.setAdditionalProperty("mapboxData", _smarterMapsResponseObj.get("mapboxData"));
        return result;
    }

    private List<ISMLocation> getSMLocations(List<String> _locationStrings)
    {

        // The list is sized to the input, but null strings are skipped, so it may end up shorter.
        List<ISMLocation> locations = new ArrayList<>(_locationStrings.size());

        for (String locationString : _locationStrings) {

            if (locationString != null) {
                locations.add(new SMLocation(locationString));
            }
        }

        return locations;
    }

    @SuppressWarnings("unchecked")
    private void setStatus(JSONObject _geoObject, GeoCodingResult _result)
    {

        // The status is read through String.valueOf, so either a name string or an enum object
        // works as long as its text matches a ResultStatus value; a missing key gives "null".
        ResultStatus resultStatus = ResultStatus.fromValue(String.valueOf(_geoObject.get(STATUS_PROP)));

        _result.setStatus(resultStatus);

        List<String> messages = getMessages(_geoObject);

        // Messages are set only when at least one was found, so an all-clear result keeps whatever
        // default the result has.
        if (!messages.isEmpty()) {
            _result.setMessages(messages);
        }

        logStatus(resultStatus, messages);
    }

    @SuppressWarnings("unchecked")
    private List<String> getMessages(JSONObject _geoObject)
    {
        List<String> messages = new ArrayList<>(MESSAGE_PROPS.length);

        for (String msgProp : MESSAGE_PROPS) {

            final String message = getStringValue(_geoObject, msgProp);

            // Null, empty and whitespace-only values are all dropped.
            if (StringUtils.isNotBlank(message)) {
                messages.add(message);
            }
        }

        return messages;
    }

    private String getStringValue(JSONObject _geoObject, String _name)
    {
        // A key present with a null value yields the text "null", which passes the blank check and
        // becomes a message.
        if (_geoObject.containsKey(_name)) {
            return String.valueOf(_geoObject.get(_name));
        }

        return null;
    }

    private void logStatus(ResultStatus _resultStatus, List<String> _messages)
    {
        // Logged only at debug level, after status and messages are set.
        LOGGER.debug("SmarterMaps operation {} : {}", _resultStatus, _messages);
    }

}

/*
 * Handles a geocoding POST. The payload text is parsed into a JSONObject, mapped by ModelFactory
 * into a GeoCodingQuery, geocoded by a SmarterMapsGeoDataService built with a fresh
 * SmarterMapsFactory, and the GeoCodingResult is returned as a JSON string entity. Query mapping
 * errors surface as ResolveException and become 400; any other exception becomes 500, and both are
 * logged.
 */
package com.ibm.vida.atlas.smartermaps;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.GeoDataService;
import com.ibm.vida.atlas.exception.ResolveException;
import com.ibm.vida.atlas.rest.v1.PostPayload;
import com.ibm.vida.atlas.smartermaps.marshall.ModelFactory;
import com.ibm.vida.atlas.smartermaps.model.GeoCodingQuery;
import com.ibm.vida.atlas.smartermaps.model.GeoCodingResult;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMV1Handler
{

    private GeoDataService m_geoDataService;
    private ModelFactory m_modelFactory = new ModelFactory();
    /**
     * One static mapper is shared by all handlers and used only to write results.
     */
    private static ObjectMapper s_mapper = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(SMV1Handler.class);

    public SMV1Handler()
    {
        m_geoDataService = new SmarterMapsGeoDataService(new SmarterMapsFactory());
    }

    /**
     * Public entry that skips the HTTP wrapping; ResolveException reaches the caller instead of
     * becoming a 400.
     */
    public GeoCodingResult createGeoLocationData(JSONObject _rawQuery)
            throws IOException, ResolveException
    {
        final GeoCodingQuery geoQuery = createGeoQuery(_rawQuery);
        return m_geoDataService.createGeoCoding(geoQuery);
    }

    public Response handle(PostPayload _payload)
    {

        try {

            final String jsonPayload = _payload.jsonPayload();
            final JSONObject apacheJson = new JSONObject(jsonPayload);
            final GeoCodingResult result = createGeoLocationData(apacheJson);
            // The result is serialized here, so a failure to write it falls into the generic 500
            // branch.
            return Response.status(Response.Status.OK).entity(s_mapper.writeValueAsString(result))
                    .build();

        } catch (ResolveException e) {

            // Only query-mapping failures arrive here, since createGeoQuery is the only place
            // shown that throws ResolveException.
            LOGGER.error("Exception handling payload: " + Response.Status.BAD_REQUEST, e);
            return Response.status(Response.Status.BAD_REQUEST).build();

        } catch (Exception e) {

            // Any exception other than ResolveException from parsing, geocoding or serialization
            // ends up as a 500 with no body.
            LOGGER.error("Exception handling payload: " + Response.Status.INTERNAL_SERVER_ERROR, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private GeoCodingQuery createGeoQuery(JSONObject _rawQuery) throws IOException, ResolveException
    {

        try {
            return m_modelFactory.create(_rawQuery, GeoCodingQuery.class);

        } catch (JsonProcessingException e) {

            Throwable cause = e;
            // When the mapping failed on an IllegalArgumentException, its own message is used,
            // which is usually the more direct description of the bad field.
            if (e.getCause() instanceof IllegalArgumentException) {
                cause = e.getCause();
            }

            throw new ResolveException(cause.getMessage());
        }
    }
}

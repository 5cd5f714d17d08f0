/*
 * Writes an AtlasV2Response as JSON with an info object holding the resolver status and a data
 * object holding one array per original query name, in the order the names were first given. Each
 * array lists the hits the resolver returned for that name's normalized Feature, with id, name,
 * fullName and, when present, location and features.
 */
package com.ibm.vida.atlas.rest.v2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.resolve.ResolverResponse;

import java.io.IOException;

public class AtlasV2ResponseSerializer extends StdSerializer<AtlasV2Response>
{

    private static final long serialVersionUID = 420346742481289274L;

    public AtlasV2ResponseSerializer()
    {
        super(AtlasV2Response.class);
    }

    @Override
    public void serialize(AtlasV2Response _response, JsonGenerator _jgen,
            SerializerProvider _provider) throws IOException
    {
        // ResolverResponse
        ResolverResponse content = _response.getContent();

        // AtlasV2QueryNamesNormalizer
        AtlasV2QueryNamesNormalizer request = _response.getQueryNamesNormalizer();

        _jgen.writeStartObject();

        // add response status
        _jgen.writeObjectFieldStart("info");
        // Neither the content nor the normalizer is checked for null, so the response must carry
        // both.
        _jgen.writeStringField("status", content.getStatus());
        _jgen.writeEndObject();

        _jgen.writeObjectFieldStart("data");

        // query strings in the given order
        for (String query : request.m_queryNames) {

            Feature feature = request.m_map.get(query);

            // Names whose normalized key came out null or empty have no map entry and are left out
            // of data entirely, so the client gets no key for them.
            if (feature != null) {

                _jgen.writeArrayFieldStart(query);

                // A feature the resolver returned nothing for still gets an empty array, e.g.
                // "Paris": [].
                if (content.getResponse().containsKey(feature)) {

                    for (HitData node : content.getResponse().get(feature)) {

                        _jgen.writeStartObject();

                        _jgen.writeStringField("id", node.getId());
                        _jgen.writeStringField("name", node.getName());
                        _jgen.writeStringField("fullName", node.getFullName());

                        if (node.getCenter() != null) {
                            _jgen.writeFieldName("location");
                            // Writes only the first two elements of the lat/long array (offset 0,
                            // length 2) as a JSON number array.
                            _jgen.writeArray(node.getCenter().getLatLong(), 0, 2);
                        }

                        if (node.getPolyRef() != null) {
                            // The polygon reference is wrapped in a one-element array and written
                            // with writeObject.
                            _jgen.writeArrayFieldStart("features");
                            _jgen.writeObject(node.getPolyRef());
                            _jgen.writeEndArray();
                        }

                        _jgen.writeEndObject();
                    }
                }

                _jgen.writeEndArray();
            }
        }
        // Closes the data object, then the root object opened at the start.
        _jgen.writeEndObject();
        _jgen.writeEndObject();
    }

}

/*
 * Writes an AtlasV1Response as a JSON object holding a status, one mapboxData entry per matched
 * query location in query order, and the unmatched and ambiguous leaf names.
 */
package com.ibm.vida.atlas.rest.v1;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.struct.geo.PolyRef;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AtlasV1ResponseSerializer extends StdSerializer<AtlasV1Response> {

    private static final long serialVersionUID = 420346742481289274L;
    private static final boolean FID_ENABLED = false;

    public AtlasV1ResponseSerializer() {
        super(AtlasV1Response.class);
    }

    @Override
    public void serialize(AtlasV1Response _response, JsonGenerator _jgen, SerializerProvider _provider) throws IOException {
        _jgen.writeStartObject();
        // Fail when the resolver returned no features, OK when nothing was unmatched or ambiguous,
        // otherwise Warning.
        _jgen.writeStringField("status", _response.getStatus());

        _jgen.writeArrayFieldStart("mapboxData");
        for (Map.Entry<List<String>, HitData> entry : _response.m_mapboxData.entrySet()) {
            List<String> names = entry.getKey();
            HitData node = entry.getValue();
            _jgen.writeStartObject();
            // Location name lists are leaf-first, so element 0 is the name the caller asked for.
            _jgen.writeStringField("name", names.get(0));
            _jgen.writeStringField("fullName", node.getFullName());

            if(node.getCenter() != null) {
                _jgen.writeFieldName("location");
                // Only the first two values of the centre's lat/long array are written.
                _jgen.writeArray(node.getCenter().getLatLong(), 0, 2);
            }

            if (node.getPolyRef() != null) {
                PolyRef polyref = node.getPolyRef();
                _jgen.writeStringField("pointLayer", polyref.getV1PointLayer());
                _jgen.writeStringField("polyLayer", polyref.getV1PolyLayer());
                _jgen.writeStringField("pk", polyref.getId());
                _jgen.writeStringField("mapid", polyref.getV1TileSetDescriptor());
                _jgen.writeObjectField("bbox", polyref.getBBox());
                // The ancestor names after the leaf go out as refine, so [a, b, c] gives [b, c];
                // this happens only when a polygon reference exists.
                if (names.size() > 1) {
                    // include refine if trailing children
                    _jgen.writeObjectField("refine", names.subList(1, names.size()));
                }
            }
            _jgen.writeEndObject();
        }
        _jgen.writeEndArray();

        // Both sets keep insertion order and hold leaf names, so a leaf that appears in several
        // locations is listed once.
        _jgen.writeObjectField("unmatched", _response.m_unmatched);
        _jgen.writeObjectField("ambiguous", _response.m_ambiguous);
        _jgen.writeEndObject();
    }
}

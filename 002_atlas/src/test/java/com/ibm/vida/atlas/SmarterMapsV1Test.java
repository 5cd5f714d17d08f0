/*
 * Tests the useSMv1 form of POST "/~", which answers SmarterMaps shapes for a location set. The
 * query helper builds the request with a confidence percentage, and inputShapes indexes the
 * returned GeoJSON feature properties by inputName. The first test runs the same checks under V1
 * and under REQUEST, then expects 404 under OFF and no mapping under V2. The second test checks
 * that in a nested tree each leaf's shape key names the right ancestor.
 */
package com.ibm.vida.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** POST /~ with useSMv1: SmarterMaps shapes for a location set. */
class SmarterMapsV1Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The confidence value is the match percentage required. Two of three names is about 67%, so
     * 60 passes with a Warning and 80 fails.
     */
    private static String query(int _confidence, String _locationSet) {
        return "{\"useSMv1\":true,\"type\":\"region\",\"confidence\":" + _confidence + ",\"locationSet\":" + _locationSet + "}";
    }

    /**
     * Of Texas, California and Atlantis, only the first two match.
     */
    private static final String US_AND_ATLANTIS = "[{\"name\":\"United States of America\",\"children\":"
            + "[{\"name\":\"Texas\"},{\"name\":\"California\"}]},{\"name\":\"Atlantis\"}]";

    /** The properties of each shape that carries an input name, by that name. */
    private static Map<String, JsonNode> inputShapes(JsonNode _result) {
        // A later feature with the same inputName replaces an earlier one.
        Map<String, JsonNode> shapes = new HashMap<>();
        for (JsonNode feature : _result.get("shapes").get("features")) {
            JsonNode properties = feature.get("properties");
            if (properties.has("inputName")) {
                shapes.put(properties.get("inputName").asText(), properties);
            }
        }
        return shapes;
    }

    @Test
    void smv1AnswersSmarterMapsShapesUnderV1AndRequestOnly() throws Exception {
        // The state is passed as the assertion message, so a failure names the setting it ran
        // under.
        for (String state : List.of("V1", "REQUEST")) {
            try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", state))) {
                HttpResponse<String> response = server.post("/~", query(60, US_AND_ATLANTIS));
                assertEquals(200, response.statusCode(), state);
                JsonNode result = MAPPER.readTree(response.body());
                assertEquals("Warning", result.get("status").asText());
                assertEquals("[\"Atlantis\"]", result.get("unmatched").toString());
                // Mapping maps each input name to a list of objects that hold its fid.
                assertEquals("[{\"fid\":\"Texas\"}]", result.get("mapping").get("Texas").toString());
                assertEquals("mercator", result.get("projection").asText());
                // The key joins the parent name and the input name with " - ".
                assertEquals("United States of America - California",
                        inputShapes(result).get("California").get("key").asText());

                // at 80% two names of three are too few
                result = MAPPER.readTree(server.post("/~", query(80, US_AND_ATLANTIS)).body());
                assertEquals("Fail", result.get("status").asText());
                // The message is compared exactly, including its escaped newline and the bracketed
                // list of unmatched names.
                assertEquals("[\"Less than 80% of the locations match. \\nUnmatched Locations:[Atlantis]\"]",
                        result.get("messages").toString());
            }
        }
        try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", "OFF"))) {
            assertEquals(404, server.post("/~", query(60, US_AND_ATLANTIS)).statusCode());
        }
        // V2 hands the request to the local resolver, which answers no SmarterMaps mapping
        try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", "V2"))) {
            assertFalse(server.post("/~", query(60, US_AND_ATLANTIS)).body().contains("\"mapping\""));
        }
    }

    @Test
    void eachLeafKeepsItsOwnAncestryInDeepTrees() throws Exception {
        // Americas > Northern America > (United States of America > Texas, Canada), Latin America > Brazil
        String tree = "[{\"name\":\"Americas\",\"children\":[{\"name\":\"Northern America\",\"children\":["
                + "{\"name\":\"United States of America\",\"children\":[{\"name\":\"Texas\"}]},{\"name\":\"Canada\"}]},"
                + "{\"name\":\"Latin America\",\"children\":[{\"name\":\"Brazil\"}]}]}]";
        try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", "V1"))) {
            // All five names match here, so even at 80 the status is OK.
            JsonNode result = MAPPER.readTree(server.post("/~", query(80, tree)).body());
            assertEquals("OK", result.get("status").asText());
            Map<String, JsonNode> shapes = inputShapes(result);
            assertEquals("United States of America - Texas", shapes.get("Texas").get("key").asText());
            // Canada has no country level above it, so its key uses Northern America.
            assertEquals("Northern America - Canada", shapes.get("Canada").get("key").asText());
            // Latin America is no name the maps know, so Brazil is looked up under Americas
            assertEquals("Latin America - Brazil", shapes.get("Brazil").get("key").asText());
        }
    }
}

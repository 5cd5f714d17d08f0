/*
 * Checks the useSMv1MapBoxPB form of POST "/~" under two values of the offlinePolygons setting.
 * With REQUEST, a region query for Texas under the United States, Paris and Atlantis gives a
 * Warning, with Paris ambiguous and Atlantis unmatched, and Texas carries its PB key, map id and
 * layer names. With V1, the same post gets 404.
 */
package com.ibm.vida.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SmarterMapsPBRouteTest {

    /**
     * Three top-level names: one that nests Texas, one ambiguous name and one that matches
     * nothing.
     */
    private static final String QUERY = "{\"useSMv1MapBoxPB\":true,\"type\":\"region\",\"locationSet\":["
            + "{\"name\":\"United States of America\",\"children\":[{\"name\":\"Texas\"}]},"
            + "{\"name\":\"Paris\"},{\"name\":\"Atlantis\"}]}";

    @Test
    void useSMv1MapBoxPBAnswersPBCodesUnderRequestOnly() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", "REQUEST"))) {
            HttpResponse<String> response = server.post("/~", QUERY);
            assertEquals(200, response.statusCode());
            JsonNode body = new ObjectMapper().readTree(response.body());
            assertEquals("Warning", body.get("status").asText());
            assertEquals("[\"Paris\"]", body.get("ambiguous").toString());
            assertEquals("[\"Atlantis\"]", body.get("unmatched").toString());
            JsonNode texas = null;
            // Texas is found by name rather than by position, so the order of mapboxData does not
            // matter. If it is missing, texas stays null and the next line throws.
            for (JsonNode item : body.get("mapboxData")) {
                if ("Texas".equals(item.get("name").asText())) {
                    texas = item;
                }
            }
            assertEquals("US.TX", texas.get("pk").asText());
            assertEquals("admin-1-170131", texas.get("mapid").asText());
            assertEquals("admin1point", texas.get("pointLayer").asText());
            assertEquals("admin1poly", texas.get("polyLayer").asText());
        }
        try (AtlasServer server = new AtlasServer(Map.of("offlinePolygons", "V1"))) {
            // Under V1 this route does not answer at all.
            assertEquals(404, server.post("/~", QUERY).statusCode());
        }
    }
}

/*
 * Starts an AtlasServer with no settings and checks that an unknown database in a v2 path gives
 * 404 and a POST to /~ gives 400.
 */
package com.ibm.vida.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AtlasApplicationTest {

    @Test
    void unknownDatabaseAndUnflaggedPostAreRejected() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            assertEquals(404, server.get("/v2/mars/resolve?q=x").statusCode());
            assertEquals(400, server.post("/~", "{\"locationSet\":[]}").statusCode());
        }
    }
}

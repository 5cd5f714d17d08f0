/*
 * Runs AtlasServer on its shipped data and checks the XML health reports and the JSON info page,
 * then checks Health and the PBStaticPolyCoder probe directly. Each server sits in
 * try-with-resources so it is closed after its test. The probe helper builds a GeoIndex of GeoDoc
 * entries named Weert under the keys given, initializes a coder on it and returns the coder's
 * health status, which lets the last test vary the index contents.
 */
package com.ibm.vida.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.coders.pb.PBStaticPolyCoder;
import com.ibm.vida.atlas.persist.GeoIndex;
import com.ibm.vida.atlas.persist.docs.GeoDoc;
import com.ibm.vida.atlas.rest.health.Health;
import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.health.HealthStatus;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /info, /health, /health/quick and /health/detail with the shipped data. */
class AtlasHealthInfoTest {

    /**
     * Opening of every healthy report; the tests match it together with the first item so that the
     * item's position is checked too.
     */
    private static final String HEALTHY = "<overall-status>healthy</overall-status>";

    @Test
    void healthProbesTheCoder() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            String body = server.get("/health").body();
            assertTrue(body.contains(HEALTHY + "<healthcheckitems><item><name>PBStaticPolyCoder</name><status>healthy</status>"), body);
        }
    }

    @Test
    void quickHealthReportsMemory() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            String body = server.get("/health/quick").body();
            assertTrue(body.contains(HEALTHY + "<healthcheckitems><item><name>atlas</name><status>healthy</status><details>used="), body);
        }
    }

    @Test
    void detailHealthRunsFiveHealthyV1Queries() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            String body = server.get("/health/detail").body();
            assertTrue(body.contains(HEALTHY), body);
            // split with limit -1 keeps trailing empty pieces, so the number of pieces less one is
            // the number of matches: five queries give six pieces.
            assertEquals(5, body.split("<name>V1 API Request</name><status>healthy</status><details>Processed all ", -1).length - 1, body);
            // Each query reports how many locations it processed: five national features, six
            // admin1, one for each postcode country and seven US admin features.
            for (String query : new String[] {"national features ( 5", "admin1 features ( 6", "GB postcodes ( 1",
                    "US postcodes ( 1", "US admin features ( 7"}) {
                assertTrue(body.contains("Processed all " + query + " locations )"), query);
            }
        }
    }

    @Test
    void infoShowsManifestVersionCommitAndCoder(@TempDir Path _dir) throws Exception {
        Files.createDirectories(_dir.resolve("META-INF"));
        // The manifest in the temporary directory supplies version and commit; the blank line at
        // the end closes its main section.
        Files.writeString(_dir.resolve("META-INF/MANIFEST.MF"),
                "Manifest-Version: 1.0\nImplementation-Version: 2.5.1\natlas_commit: 0123abc\n\n");
        try (AtlasServer server = new AtlasServer(Map.of(), _dir.toString())) {
            JsonNode info = new ObjectMapper().readTree(server.get("/info").body());
            assertEquals("Atlas 2.5.1 0123abc", info.get("service").asText() + " " + info.get("version").asText()
                    + " " + info.get("commit").asText());
            // The world library entry starts with the coder class name.
            assertTrue(info.at("/libraries/world").asText().startsWith("PBStaticPolyCoder."), info.toString());
        }
    }

    @Test
    void anUnhealthyItemKeepsTheOverallStatusUnhealthy() {
        // One unhealthy item among healthy ones, and not the last, must still decide the overall
        // status.
        Health health = new Health();
        health.addItem("a", HealthStatus.healthy);
        health.addItem("b", HealthStatus.unhealthy);
        health.addItem("c", HealthStatus.healthy);
        StringWriter xml = new StringWriter();
        JAXB.marshal(health, xml);
        assertTrue(xml.toString().contains("<overall-status>unhealthy</overall-status>"), xml.toString());
    }

    private static HealthStatus probe(String... _weertKeys) {
        GeoIndex index = new GeoIndex();
        for (String key : _weertKeys) {
            GeoDoc weert = new GeoDoc("nl", "Weert", key, GeoLevel.admin2, -1);
            weert.setCenter(new double[] {51.25, 5.71});
            index.add(weert);
        }
        PBStaticPolyCoder coder = new PBStaticPolyCoder(index, null);
        coder.init();
        return coder.getHealth().status;
    }

    @Test
    void probeIsHealthyOnlyWithExactlyOneWeert() {
        assertEquals(HealthStatus.unhealthy, probe());
        assertEquals(HealthStatus.healthy, probe("NL.LI.0988"));
        // A second Weert, even under another key, makes the probe unhealthy.
        assertEquals(HealthStatus.unhealthy, probe("NL.LI.0988", "XX.1"));
    }
}

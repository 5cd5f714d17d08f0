/*
 * Runs the atlas resolve service end to end and checks what it answers. Most tests start an
 * embedded AtlasServer with system-property settings. They send v2 GET queries or v1 POSTs to "/~"
 * and compare the parsed JSON against expected places, statuses, caching and encoding headers. Two
 * tests need no server: one feeds in-memory TSV text through the population and index readers and
 * tracks which streams stay open, and the other checks RootPath.getCommonLength on hand-built
 * paths. Each server is stopped when its try-with-resources block ends.
 */
package com.ibm.vida.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.vida.atlas.persist.GeoIndex;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.persist.pb.PBIndexFileReader;
import com.ibm.vida.atlas.persist.pb.USCityPopulationReader;
import com.ibm.vida.atlas.persist.util.IResourceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** Resolving through the web app with the shipped data under WEB-INF/data. */
class AtlasResolveTest {

    /**
     * One shared mapper parses every response body and every expected JSON literal.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Appends the raw query text, such as repeated q parameters or a bare noRateLimit flag, to the
     * v2 resolve path and parses the body without checking its status.
     */
    private static JsonNode v2(AtlasServer _server, String _query) throws Exception {
        return MAPPER.readTree(_server.get("/v2/world/resolve?" + _query).body());
    }

    /**
     * Inserts _locationSet verbatim into a useMapBoxPB request, so it must be JSON array text. The
     * 200 check means a call that expects a 400 must use post directly, as the null case below
     * does.
     */
    private static JsonNode v1(AtlasServer _server, String _locationSet) throws Exception {
        HttpResponse<String> response = _server.post("/~", "{\"useMapBoxPB\":true,\"locationSet\":" + _locationSet + "}");
        assertEquals(200, response.statusCode());
        return MAPPER.readTree(response.body());
    }

    @Test
    void startupLoadsIndexHierarchyAndPopulation() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            // The first match's fullName joins the place, its region and its country with "@".
            assertEquals("Weert@Limburg@Netherlands", v2(server, "q=Weert").at("/data/Weert/0/fullName").asText());
            // both cities score alike: only the population file ranks Oregon's (652503) above Maine's
            assertEquals("Portland@Oregon@United States",
                    v2(server, "q=Portland&q=Austin").at("/data/Portland/0/fullName").asText());
        }
    }

    /** Data files held in memory; _open holds each stream handed out until it is closed. */
    private static IResourceResolver memoryData(Map<String, String> _files, String _name, Set<InputStream> _open) {
        // Each resolver names one key of _files. Resolve builds a sibling on the same map and the
        // same set, so file names are flat keys, not paths below this name.
        return new IResourceResolver() {
            public String getName() { return _name; }
            public boolean exists() { return _files.containsKey(_name); }
            public IResourceResolver resolve(String _file) { return memoryData(_files, _file, _open); }
            public IResourceResolver[] listResources() { return new IResourceResolver[0]; }
            public String toString(Charset _charset) { return _files.get(_name); }
            public InputStream getInputStream() {
                // Overriding close to drop the stream from _open lets a test see whether a reader
                // closed what it opened: the set is empty only after every stream handed out has
                // been closed.
                InputStream stream = new ByteArrayInputStream(_files.get(_name).getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public void close() { _open.remove(this); }
                };
                // Registering the stream before returning it means a reader that never calls close
                // leaves it in the set.
                _open.add(stream);
                return stream;
            }
        };
    }

    @Test
    void dataFilesAreReadAndClosed() throws Exception {
        // A key set backed by ConcurrentHashMap, so adds from getInputStream and removes from
        // close work without extra locking.
        Set<InputStream> open = ConcurrentHashMap.newKeySet();
        // The root resolver is named "/", and the readers resolve each file name from it. In
        // items.tsv the NL row has fid 7 and the NL.LI row leaves the fid cell empty.
        IResourceResolver data = memoryData(Map.of("pop.tsv", "US.C.4805000\tAustin\tTX\t961855\n",
                "items.tsv", "pk\tname\tcountry_code\tadmin_code\tpostal_code\ttileset\tpolylayer\tpointlayer\tcenter_point\tbounding_box\tfid\n"
                        + "NL\tNetherlands\tNL\tNL\t\tpb-national\tnational_poly\tnational_point\t[52.2,5.3]\t\t7\n"
                        + "NL.LI\tLimburg\tNL\tLI\t\tpb-admin1\tadmin1_poly\tadmin1_point\t[51.2,5.9]\t\t\n",
                "hierarchy.tsv", "admin1\tcountry\tcontinent\nLI\tNL\tEU\n"), "/", open);
        // The population row keys the first column to the number in the last one: US.C.4805000
        // maps to 961855. The empty open set right after shows the reader closed its stream.
        assertEquals(Map.of("US.C.4805000", 961855), new USCityPopulationReader(data, "pop.tsv").read());
        assertEquals(Set.of(), open);
        // an empty fid cell reads as -1
        GeoIndex index = new PBIndexFileReader(data, "items.tsv", "hierarchy.tsv").read();
        // Joining both fids into one string checks them in one assertion, giving "7 -1".
        assertEquals("7 -1", index.get("NL").getFid() + " " + index.get("NL.LI").getFid());
    }

    @Test
    void mostHitsPathCountsOnlyTheSharedNodes() {
        HitData root = new HitData("root");
        HitData netherlands = new HitData("NL");
        // The most-hits path runs root, then NL, then NL.LI, with root and netherlands as
        // instances that other paths can share.
        RootPath mostHits = new RootPath().append(root).append(netherlands).append(new HitData("NL.LI"));
        // a prefix of the most-hits path ties with a path that leaves it at the same node
        assertEquals(2, mostHits.getCommonLength(new RootPath().append(root).append(netherlands)));
        // A fresh HitData also named NL.LI does not count as shared, so nodes are matched as the
        // same instance and not by name; the length is 2, not 3.
        assertEquals(2, mostHits.getCommonLength(new RootPath().append(root).append(netherlands).append(new HitData("NL.LI"))));
        assertEquals(3, mostHits.getCommonLength(mostHits));
        // Two empty paths share nothing, so the length is 0.
        assertEquals(0, new RootPath().getCommonLength(new RootPath()));
    }

    @Test
    void v2ResolvesNamesToRankedPlaces() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            HttpResponse<String> response = server.get("/v2/world/resolve?q=Weert&q=Limburg&q=Atlantis");
            // A complete answer may be cached for 1209600 seconds, which is 14 days.
            assertEquals("public, max-age=1209600", response.headers().firstValue("Cache-Control").orElse(null));
            JsonNode answer = MAPPER.readTree(response.body());
            assertEquals("OK", answer.at("/info/status").asText());
            // Comparing whole JSON trees ignores field order but fails on any extra or missing
            // field. Location lists latitude first (51.25, 5.71), while bbox starts with the
            // longitude bounds.
            assertEquals(MAPPER.readTree("{\"id\":\"pb.NL.LI.0988\",\"name\":\"Weert\",\"fullName\":\"Weert@Limburg@Netherlands\","
                    + "\"location\":[51.25,5.71],\"features\":[{\"bbox\":[5.6,51.18,5.83,51.3],\"fid\":\"NL.LI.0988\","
                    + "\"level\":\"admin2\",\"tileset\":\"admin2\"}]}"), answer.at("/data/Weert/0"));
            assertEquals("Limburg@Netherlands", answer.at("/data/Limburg/0/fullName").asText());
            // Limburg is ambiguous: the Dutch province ranks first and the Belgian one second.
            assertEquals("Limburg@Flanders@Belgium", answer.at("/data/Limburg/1/fullName").asText());
            // An unknown name gives an empty or missing node, and both have size 0.
            assertEquals(0, answer.at("/data/Atlantis").size());
        }
    }

    @Test
    void v1ResolvesLocationSetToPBCodes() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            // Atlantis being unmatched makes the status Warning. The refine list carries the
            // parent name given in the location set, and pk and mapid use the PB codes.
            assertEquals(MAPPER.readTree("{\"status\":\"Warning\",\"mapboxData\":[{\"name\":\"Weert\","
                    + "\"fullName\":\"Weert@Limburg@Netherlands\",\"location\":[51.25,5.71],\"pointLayer\":\"admin2_point\","
                    + "\"polyLayer\":\"admin2_poly\",\"pk\":\"NL.LI.0988\",\"mapid\":\"pb-admin2\","
                    + "\"bbox\":[5.6,51.18,5.83,51.3],\"refine\":[\"Netherlands\"]}],\"unmatched\":[\"Atlantis\"],\"ambiguous\":[]}"),
                    v1(server, "[{\"name\":\"Netherlands\",\"children\":[{\"name\":\"Weert\"}]},{\"name\":\"Atlantis\"}]"));
            // A null locationSet is refused with 400, so it is posted directly instead of through
            // v1.
            assertEquals(400, server.post("/~", "{\"useMapBoxPB\":true,\"locationSet\":null}").statusCode());
        }
    }

    @Test
    void bothResolveRoutesGzipWhenAsked() throws Exception {
        // A separate client is used because the AtlasServer helpers read String bodies and send no
        // Accept-Encoding, while here the raw bytes must be gunzipped.
        HttpClient client = HttpClient.newHttpClient();
        try (AtlasServer server = new AtlasServer(Map.of())) {
            // The GET and the POST builders share the loop below, which adds the Accept-Encoding
            // header to each.
            for (HttpRequest.Builder request : new HttpRequest.Builder[] {
                    HttpRequest.newBuilder(server.uri("/v2/world/resolve?q=Weert")),
                    HttpRequest.newBuilder(server.uri("/~")).header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString("{\"useMapBoxPB\":true,\"locationSet\":[{\"name\":\"Weert\"}]}")) }) {
                HttpResponse<byte[]> response = client.send(request.header("Accept-Encoding", "gzip").build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
                // With no charset given, the platform default decodes the body, which is enough
                // for the ASCII text checked.
                String body = new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes());
                // The body is passed as the failure message, so a mismatch shows what came back.
                assertEquals(true, body.contains("\"fullName\":\"Weert@Limburg@Netherlands\""), body);
            }
        }
    }

    @Test
    void v1StatusSeparatesAmbiguousFromUnmatched() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            // A single matched name gives OK.
            assertEquals("OK", v1(server, "[{\"name\":\"Weert\"}]").get("status").asText());
            JsonNode limburg = v1(server, "[{\"name\":\"Limburg\"}]");
            // An ambiguous name alone gives Warning, with the name listed under ambiguous and
            // nothing under unmatched.
            assertEquals("Warning [\"Limburg\"] []", limburg.get("status").asText() + " " + limburg.get("ambiguous") + " " + limburg.get("unmatched"));
            JsonNode atlantis = v1(server, "[{\"name\":\"Atlantis\"}]");
            // A location set whose only name is unmatched gives Fail.
            assertEquals("Fail [] [\"Atlantis\"]", atlantis.get("status").asText() + " " + atlantis.get("ambiguous") + " " + atlantis.get("unmatched"));
        }
    }

    @Test
    void aliasesResolveAndDisputedNamesAreReplaced() throws Exception {
        try (AtlasServer server = new AtlasServer(Map.of())) {
            JsonNode holland = v1(server, "[{\"name\":\"Holland\"}]").at("/mapboxData/0");
            // The alias Holland resolves to the Netherlands record, pk NL.
            assertEquals("NL Netherlands", holland.get("pk").asText() + " " + holland.get("fullName").asText());
            // Crimea under Ukraine comes back with the bare fullName "Crimea", without the parent
            // chain.
            assertEquals("Crimea", v1(server, "[{\"name\":\"Ukraine\",\"children\":[{\"name\":\"Crimea\"}]}]")
                    .at("/mapboxData/0/fullName").asText());
        }
    }

    @Test
    void v2RateLimitTruncatesUnlessNoRateLimit() throws Exception {
        // A limit of 2 against three names forces a truncated answer.
        try (AtlasServer server = new AtlasServer(Map.of("wa-atlas-service.rateLimit", "2"))) {
            HttpResponse<String> partial = server.get("/v2/world/resolve?q=Weert&q=Limburg&q=Austin");
            // A partial answer may be cached for only 1 second, so a later full answer replaces
            // it.
            assertEquals("public, max-age=1", partial.headers().firstValue("Cache-Control").orElse(null));
            JsonNode answer = MAPPER.readTree(partial.body());
            assertEquals("PARTIAL", answer.at("/info/status").asText());
            // The third name, Austin, falls beyond the limit and gets no entries.
            assertEquals(0, answer.at("/data/Austin").size());
            // The bare noRateLimit flag lifts the limit for this request, so all three names
            // resolve.
            JsonNode full = v2(server, "q=Weert&q=Limburg&q=Austin&noRateLimit");
            assertEquals("OK", full.at("/info/status").asText());
            assertEquals(1, full.at("/data/Austin").size());
        }
    }
}

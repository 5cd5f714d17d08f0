/*
 * Exercises SmarterMaps end to end on its map data: smallest and bounding regions, shapes, types,
 * aliases, groups, the confidence level and settings read from Properties. Each test makes its own
 * SmarterMaps, so the aliases, groups, confidence level and Mapbox flag set in one test do not
 * carry into another. The helpers at the top build inputs and dig the feature list out of a
 * result. features takes the collection under shapes when that key exists and under geojson
 * otherwise, and the lookups on it go by each feature's name property.
 */
package com.ibm.athena.smartermaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.athena.smartermaps.ISmarterMaps.LocationType;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SmarterMaps on the map data shipped in src/main/resources/mapFiles. */
class SmarterMapsTest {

    private static List<ISMLocation> names(String... _names) {
        List<ISMLocation> list = new ArrayList<>();
        for (String name : _names) {
            list.add(new SMLocation(name));
        }
        return list;
    }

    /**
     * Takes the arguments as key, value pairs, so an even count is expected; the keys are the
     * settings names the tests rely on, such as ChinaTaiwanPrecedence or BoundingRegion.
     */
    private static SmarterMaps withProperties(String... _pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < _pairs.length; i += 2) {
            properties.put(_pairs[i], _pairs[i + 1]);
        }
        return new SmarterMaps(properties);
    }

    private static JSONArray features(JSONObject _result) {
        JSONObject collection = (JSONObject) (_result.containsKey("shapes") ? _result.get("shapes") : _result.get("geojson"));
        return (JSONArray) collection.get("features");
    }

    private static List<String> featureNames(JSONObject _result) {
        List<String> list = new ArrayList<>();
        for (Object feature : features(_result)) {
            list.add((String) properties((JSONObject) feature).get("name"));
        }
        return list;
    }

    private static JSONObject properties(JSONObject _feature) {
        return (JSONObject) _feature.get("properties");
    }

    /**
     * Returns the first feature whose name property matches, or null; several tests assert null to
     * show that a feature is absent.
     */
    private static JSONObject feature(JSONObject _result, String _name) {
        for (Object feature : features(_result)) {
            if (_name.equals(properties((JSONObject) feature).get("name"))) {
                return (JSONObject) feature;
            }
        }
        return null;
    }

    /**
     * For a GeoJSON Polygon this array holds one entry per ring and for a MultiPolygon one per
     * polygon, so the size checks below count parts; a missing feature throws NullPointerException
     * here.
     */
    private static JSONArray coordinates(JSONObject _result, String _name) {
        return (JSONArray) ((JSONObject) feature(_result, _name).get("geometry")).get("coordinates");
    }

    @Test
    void smallestRegionIsTheSmallestMapHoldingTheLocations() {
        SmarterMaps maps = new SmarterMaps();

        JSONObject region = maps.generateSmallestRegion(names("France", "Germany"));
        assertEquals("OK", region.get("status"));
        assertEquals("Western Europe", region.get("mapName"));
        assertEquals(List.of("France", "Germany"), featureNames(region));
        // French Guyana is drawn on the South America map, not as part of France
        assertEquals(1, coordinates(region, "France").size());

        // Russia alone: the Eastern Europe map with the whole of Russia from the world map
        region = maps.generateSmallestRegion(names("Russia"));
        assertEquals("Eastern Europe", region.get("mapName"));
        // Russia has three parts here, against two on the Europe map below.
        assertEquals(3, coordinates(region, "Russia").size());

        // France and Russia: the Europe map keeps European Russia only, cut at the Urals
        region = maps.generateSmallestRegion(names("France", "Russia"), "title");
        assertEquals("Europe", region.get("mapName"));
        JSONArray russia = coordinates(region, "Russia");
        assertEquals(2, russia.size());
        // The check runs on the serialized text, so the vertex must print exactly as [60.0,77.0].
        assertTrue(russia.toString().contains("[60.0,77.0]"), russia.toString());

        // Texas: the United States map without Alaska and Hawaii; with Alaska both are moved
        region = maps.generateSmallestRegion(names("Texas"));
        assertEquals("United States of America", region.get("mapName"));
        // With Texas alone, other states of the map such as California and Georgia are drawn too,
        // and Alaska and Hawaii are not among them.
        assertEquals(List.of("Texas", "California", "Georgia"), featureNames(region));
        region = maps.generateSmallestRegion(names("Texas", "Alaska"));
        // Each check reads the first vertex of the first part, so a change in ring order or in the
        // start point fails it as well as a change in placement.
        assertEquals("[-118.0,24.5]", ((JSONArray) coordinates(region, "Alaska").get(0)).get(0).toString());
        assertEquals("[-102.3,20.9]", ((JSONArray) coordinates(region, "Hawaii").get(0)).get(0).toString());

        // China and Taiwan: the China map, Taiwan added under China by default
        region = maps.generateSmallestRegion(names("China", "Taiwan"));
        assertEquals("China", region.get("mapName"));
        assertEquals("China", properties(feature(region, "Taiwan")).get("ADMIN"));
    }

    @Test
    void boundingRegionCutsTheWorldMapAroundTheLocations() {
        SmarterMaps maps = new SmarterMaps();
        List<String> padded = List.of("France", "Germany", "Russia", "Ukraine", "Georgia");
        List<String> tight = List.of("France", "Germany", "Russia", "Ukraine");

        JSONObject region = maps.generateBoundingRegion(names("Germany", "Ukraine"));
        assertEquals("World", region.get("mapName"));
        // With default padding the cut also takes in Georgia, which the zero padding of the
        // four-margin overload leaves out; the title argument does not change the features.
        assertEquals(padded, featureNames(region));
        assertEquals(padded, featureNames(maps.generateBoundingRegion(names("Germany", "Ukraine"), "title")));
        assertEquals(tight, featureNames(maps.generateBoundingRegion(names("Germany", "Ukraine"), 0, 0, 0, 0)));
        assertEquals(tight, featureNames(maps.generateBoundingRegion(names("Germany", "Ukraine"), "title", 0, 0, 0, 0)));
        // France is cut to its European polygon
        assertEquals(1, coordinates(region, "France").size());
    }

    @Test
    void boundingRegionCutsShapesCrossingTheWholeRectangle() throws Exception {
        // The rectangle is A's box, (0,0)-(10,10). B covers its right part and is crossed from top
        // to bottom; C is a band whose first crossing edge runs from bottom to top.
        String map = "{\"geojson\":{\"features\":["
                + feature("A", "[[0.0,0.0],[10.0,0.0],[10.0,10.0],[0.0,10.0],[0.0,0.0]]")
                + "," + feature("B", "[[4.0,-5.0],[15.0,-5.0],[15.0,15.0],[6.0,15.0],[4.0,-5.0]]")
                + "," + feature("C", "[[2.0,-5.0],[3.0,-5.0],[3.0,15.0],[2.0,15.0],[2.0,-5.0]]") + "]}}";
        // The zero margins keep the rectangle at A's box, with no padding around it.
        JSONObject region = new BoundingRegion().generateBoundingRegion(names("A"), JSONObject.parse(map), 0, 0, 0, 0);
        // B's crossing edge runs from (6,15) to (4,-5), x falling 2 while y falls 20, so it meets
        // y=10 at x=5.5 and y=0 at x=4.5, and the clipped ring starts at the top crossing.
        assertEquals("[[[5.5,10.0],[4.5,0.0],[10.0,0.0],[10.0,10.0],[5.5,10.0]]]", coordinates(region, "B").toString());
        // C's edge x=3 runs from (3,-5) up to (3,15), giving crossings at (3,0) and (3,10), and
        // its clipped ring starts at the bottom one.
        assertEquals("[[[3.0,0.0],[3.0,10.0],[2.0,10.0],[2.0,0.0],[3.0,0.0]]]", coordinates(region, "C").toString());
    }

    /**
     * Builds one feature whose Polygon has the single ring given; the name is pasted in unescaped,
     * so it must not hold a quote.
     */
    private static String feature(String _name, String _ring) {
        return "{\"properties\":{\"name\":\"" + _name + "\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[" + _ring + "]}}";
    }

    @Test
    void shapesMapEachInputNameToItsFeature() {
        SmarterMaps maps = new SmarterMaps();

        // With the flag true the features go beyond the inputs: Brazil is among them, though only
        // Texas and California were asked for.
        JSONObject shapes = maps.getShapes(names("Texas", "California"), true);
        assertEquals("OK", shapes.get("status"));
        assertEquals("mercator", shapes.get("projection"));
        // mapping gives each input name a list of objects naming the feature id it matched.
        assertEquals("[{\"fid\":\"Texas\"}]", ((JSONObject) shapes.get("mapping")).get("Texas").toString());
        assertTrue(featureNames(shapes).contains("Brazil"));
        // Each matched feature also carries its input name in its properties.
        assertEquals("California", properties(feature(shapes, "California")).get("inputName"));

        // Jammu and Kashmir is the only province of India: the India map is shown as it is stored
        shapes = maps.getShapes(names("Jammu and Kashmir"), false);
        assertEquals("OK", shapes.get("status"));
        assertEquals("[{\"fid\":\"Jammu and Kashmir\"}]", ((JSONObject) shapes.get("mapping")).get("Jammu and Kashmir").toString());

        shapes = maps.getShapes(names("France", "Germany", "Russia", "Ukraine", "Atlantis"), false);
        assertEquals("Warning", shapes.get("status"));
        assertEquals(List.of("Atlantis"), shapes.get("unmatched"));
        // An unmatched name still has a mapping entry, an empty array.
        assertEquals(new JSONArray(), ((JSONObject) shapes.get("mapping")).get("Atlantis"));
    }

    @Test
    void mappableNamesAndTheirTypes() {
        SmarterMaps maps = new SmarterMaps();
        assertTrue(maps.isMappable(names("France", "Germany")));
        assertFalse(maps.isMappable(names("Atlantis"), "column"));
        // Common words such as north and south are not mappable either.
        assertFalse(maps.isMappable(names("north", "south")));

        assertEquals(LocationType.COUNTRY, maps.getType(names("France", "Germany")));
        // Texas, California and France mix provinces with a country, and getType answers PROVINCE
        // for the mix.
        assertEquals(LocationType.PROVINCE, maps.getType(names("Texas", "California", "France")));
        // Georgia alone is ambiguous, so no single type is given.
        assertNull(maps.getType(names("Georgia")));

        // getTypes gives each type found once; the result is compared as a set so the check does
        // not rest on its order.
        assertEquals(Set.of(LocationType.COUNTRY, LocationType.PROVINCE), new HashSet<>(maps.getTypes(names("France", "Texas"))));
        assertEquals(List.of(LocationType.PROVINCE), maps.getTypes(names("Jammu and Kashmir")));
        assertEquals(List.of(), maps.getTypes(names("Atlantis")));
    }

    @Test
    void aliasesAndGroups(@TempDir Path _dir) throws Exception {
        SmarterMaps maps = new SmarterMaps();

        // customerAliases.txt gives Germany the alias Deutschland; the map uses the name given
        assertEquals(List.of("France", "Deutschland"), featureNames(maps.generateSmallestRegion(names("Deutschland", "France"))));

        // The Allemagne alias is still added for Germany, as the Frankreich and Allemagne check
        // below shows; only the unknown name goes into errors, as a name not found entry.
        JSONObject errors = maps.addAliases(new ByteArrayInputStream("Germany, Allemagne\nAtlantis, Poseidonis\n".getBytes()));
        assertEquals("{\"errors\":[{\"name not found\":\"Atlantis\"}]}", errors.toString());
        // a resource that is not there gives a null stream, which is reported
        assertEquals("{\"errors\":[\" Input Stream not found\"]}", maps.addAliases(getClass().getResourceAsStream("/noAliases.txt")).toString());
        Path aliases = Files.writeString(_dir.resolve("aliases.txt"), "France, Frankreich\n");
        // An empty JSONObject means every line was taken; addAliases also accepts a file path.
        assertTrue(maps.addAliases(aliases.toString()).isEmpty());
        // Features follow the map's order, France before Germany, whatever the order of the input
        // names.
        assertEquals(List.of("Frankreich", "Allemagne"), featureNames(maps.generateSmallestRegion(names("Allemagne", "Frankreich"))));
        // a stream that delivers its lines in two pieces, as an upload may
        assertTrue(maps.addAliases(new SequenceInputStream(new ByteArrayInputStream("Ukraine, Ukrayina\n".getBytes()),
                new ByteArrayInputStream("Russia, Rossiya\n".getBytes()))).isEmpty());
        assertEquals("OK", maps.generateSmallestRegion(names("Ukrayina", "Rossiya")).get("status"));

        // getGroups below maps BRIC to four integer entries, one for each of its four members.
        assertTrue(maps.addGroup("BRIC", Arrays.asList("Brazil", "Russia", "India", "China")).isEmpty());
        Path groups = Files.writeString(_dir.resolve("groups.txt"), "North, Canada, United States of America\n");
        assertTrue(maps.addGroups(groups.toString()).isEmpty());
        assertTrue(maps.addGroups(new ByteArrayInputStream("Pacific, Taiwan, Hawaii\n".getBytes())).isEmpty());
        // A group none of whose names is known is refused with an error naming the group.
        assertEquals("{\"errors\":[\"Group:Nowhere contains no valid name\"]}",
                maps.addGroups(new ByteArrayInputStream("Nowhere, Atlantis, Lemuria\n".getBytes())).toString());
        Map<String, List<Integer>> all = maps.getGroups();
        // The keys are sorted before comparing so the check does not rest on the map's key order.
        assertEquals(List.of("BRIC", "North", "Pacific"), all.keySet().stream().sorted().toList());
        assertEquals(4, all.get("BRIC").size());

        // a group is drawn as one feature merging its members' polygons
        JSONObject region = maps.generateSmallestRegion(names("BRIC"));
        assertEquals("World", region.get("mapName"));
        List<String> drawn = featureNames(region);
        assertTrue(drawn.contains("BRIC") && !drawn.contains("Brazil") && !drawn.contains("India"), drawn.toString());
        // The merged feature has five parts, drawn from its four members' polygons.
        assertEquals(5, coordinates(region, "BRIC").size());
    }

    @Test
    void confidenceLevelAndUnmatchedNames() {
        SmarterMaps maps = new SmarterMaps();
        List<ISMLocation> threeOfFour = names("France", "Germany", "Russia", "Atlantis");

        // Three of four names is 75%, under the default of 80%, so the result fails and lists the
        // unmatched names.
        JSONObject region = maps.generateSmallestRegion(threeOfFour);
        assertEquals("Fail", region.get("status"));
        assertEquals("Less than 80% of the locations match. \nUnmatched Locations:[Atlantis]", region.get("failureMessage"));

        // Four of five is exactly 80%, which passes with a Warning, so the limit is inclusive.
        region = maps.generateSmallestRegion(names("France", "Germany", "Russia", "Ukraine", "Atlantis"));
        assertEquals("Warning", region.get("status"));
        assertEquals(List.of("Atlantis"), region.get("unmatched"));

        // Lowering the level to 75 lets three of four through, drawn on the Europe map.
        maps.setConfidenceLevel(75);
        assertEquals("Europe", maps.generateSmallestRegion(threeOfFour).get("mapName"));
        // With no match at all the message differs from the percentage one.
        assertEquals("None of the locations match", maps.generateSmallestRegion(names("Atlantis")).get("failureMessage"));
    }

    @Test
    void settingsFromPropertiesAndMapbox() {
        // disputed territories: the precedence chosen picks the map
        assertEquals("China", new SmarterMaps().generateSmallestRegion(names("China", "Taiwan")).get("mapName"));
        JSONObject region = withProperties("ChinaTaiwanPrecedence", "Taiwan").generateSmallestRegion(names("China", "Taiwan"));
        assertEquals("Eastern Asia", region.get("mapName"));
        // With Taiwan given precedence, Taiwan's feature has no ADMIN property instead of China.
        assertNull(properties(feature(region, "Taiwan")).get("ADMIN"));
        // Hong Kong and Macao still merge into China
        assertEquals(List.of("China", "Taiwan"), featureNames(region));

        // West Bank with Israel gives Western Asia by default, and the Israel map once Israel has
        // precedence.
        assertEquals("Western Asia", new SmarterMaps().generateSmallestRegion(names("Israel", "West Bank")).get("mapName"));
        assertEquals("Israel", withProperties("IsraelWestBankPrecedence", "Israel")
                .generateSmallestRegion(names("Israel", "West Bank")).get("mapName"));
        region = withProperties("IsraelWestBankPrecedence", "Israel").generateSmallestRegion(names("Israel", "Russia"));
        // With Israel precedence and a map as wide as Russia's, no West Bank feature is drawn.
        assertNull(feature(region, "West Bank"));

        // by default Northern Areas is drawn on the India map as part of India
        region = new SmarterMaps().generateSmallestRegion(names("Northern Areas", "India"));
        assertEquals("India", region.get("mapName"));
        assertEquals("India", properties(feature(region, "Northern Areas")).get("ADMIN"));
        assertEquals("Southern Asia", withProperties("IndiaPakistanPrecedence", "Pakistan")
                .generateSmallestRegion(names("Northern Areas", "India")).get("mapName"));
        // Pakistan precedence still leaves a bounding region of unrelated countries at OK.
        assertEquals("OK", withProperties("IndiaPakistanPrecedence", "Pakistan")
                .generateBoundingRegion(names("France", "Germany")).get("status"));

        // BoundingRegion settings make generateSmallestRegion answer the bounding region
        region = withProperties("BoundingRegion", "true", "BoundingTop", "0", "BoundingBottom", "0", "BoundingLeft", "0",
                "BoundingRight", "0").generateSmallestRegion(names("Germany", "Ukraine"));
        assertEquals(List.of("France", "Germany", "Russia", "Ukraine"), featureNames(region));

        // DOMAIN_NAME=WhiteSox: names no map holds are looked up in the stadium files
        SmarterMaps whiteSox = withProperties("DOMAIN_NAME", "WhiteSox");
        // The stadium map has its own map name and a simple projection, and gives four features
        // for the two names.
        region = whiteSox.generateSmallestRegion(names("Bleachers", "Upper Deck"));
        assertEquals("WhiteSox", region.get("mapName"));
        assertEquals("simple", region.get("projection"));
        assertEquals(4, features(region).size());
        // the stadium files leave the confidence level of 80% in force
        assertEquals("Fail", whiteSox.generateSmallestRegion(names("France", "Germany", "Russia", "Atlantis")).get("status"));

        SmarterMaps maps = new SmarterMaps();
        // The finally turns Mapbox back off even when an assertion fails.
        try {
            maps.setUseMapbox(true);
            assertTrue(maps.getUseMapbox());
            region = maps.generateSmallestRegion(names("Texas", "Alaska"));
            // With Mapbox on, Alaska's first vertex is [-168.0,54.5] rather than the moved
            // [-118.0,24.5] of the default.
            assertEquals("[-168.0,54.5]", ((JSONArray) coordinates(region, "Alaska").get(0)).get(0).toString());
        } finally {
            maps.setUseMapbox(false);
        }
    }

    @Test
    void ambiguousNamesAreResolvedByTheOtherNames() {
        SmarterMaps maps = new SmarterMaps();
        // Alone, an ambiguous name fails with a message naming it.
        assertEquals("Georgia is ambiguous", maps.generateSmallestRegion(names("Georgia")).get("failureMessage"));

        // Texas settles Georgia as the US state and gives the United States map, but the name
        // stays listed as ambiguous with a Warning.
        JSONObject region = maps.generateSmallestRegion(names("Georgia", "Texas"));
        assertEquals("Warning", region.get("status"));
        assertEquals(List.of("Georgia"), region.get("ambiguous"));
        assertEquals("United States of America", region.get("mapName"));

        // with Texas, Georgia is the US state, which Asia does not contain
        region = maps.generateSmallestRegion(names("Georgia", "Texas", "Asia"));
        // The failure message is passed as the assertion text, so a wrong map shows why it was
        // chosen.
        assertEquals("World", region.get("mapName"), String.valueOf(region.get("failureMessage")));
        assertTrue(featureNames(region).containsAll(List.of("Asia", "Georgia", "Texas")));
    }
}

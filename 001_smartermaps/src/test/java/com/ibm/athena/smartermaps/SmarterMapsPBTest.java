/*
 * Checks SmarterMapsPB.generateSmallestRegion against its tables. Each test builds SMLocation
 * inputs with loc, passes them through region and picks single entries out of the result's
 * mapboxData list with item. The field m_maps holds one SmarterMapsPB per test instance, so groups
 * added by addGroup or addGroups stay in force for the region calls that follow in the same test.
 * JUnit 5 makes a new instance for each test method by default.
 */
package com.ibm.athena.smartermaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules of SmarterMapsPB.generateSmallestRegion over mapFiles/LocationTablePB.txt and endings.txt. */
class SmarterMapsPBTest {

	private final SmarterMapsPB m_maps = new SmarterMapsPB();

	/**
	 * With no ancestry names the location gets no ancestry at all; otherwise each name becomes an
	 * SMLocation in the order given, so loc("Paris", "Texas", "United States of America") is Paris
	 * with the ancestry list [Texas, United States of America].
	 */
	private static ISMLocation loc(String name, String... ancestry) {
		List<ISMLocation> list = new ArrayList<>();
		for (String a : ancestry) list.add(new SMLocation(a));
		return ancestry.length == 0 ? new SMLocation(name) : new SMLocation(name, list);
	}

	/**
	 * Copies the arguments into an ArrayList so the method gets a resizable list rather than the
	 * fixed-size view that Arrays.asList returns.
	 */
	private JSONObject region(ISMLocation... locations) {
		return m_maps.generateSmallestRegion(new ArrayList<>(Arrays.asList(locations)));
	}

	/**
	 * Returns the first mapboxData entry whose name equals the given one, or null, so a missing
	 * entry surfaces as a NullPointerException in the caller's get.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(JSONObject result, String name) {
		for (Object o : (List<Object>) result.get("mapboxData")) {
			if (name.equals(((Map<String, Object>) o).get("name"))) return (Map<String, Object>) o;
		}
		return null;
	}

	@Test
	void ambiguousAndUnmatchedNames() {
		JSONObject paris = region(loc("Paris"));
		assertEquals("Warning", paris.get("status"));
		assertEquals(List.of("Paris"), paris.get("ambiguous"));

		// With one of two names unmatched the rest is still drawn: the status is only Warning, and
		// Texas is in the data.
		JSONObject mixed = region(loc("Texas"), loc("Atlantis"));
		assertEquals("Warning", mixed.get("status"));
		assertEquals(List.of("Atlantis"), mixed.get("unmatched"));
		assertEquals("US.TX", item(mixed, "Texas").get("pk"));

		// With nothing matched, mapboxData is still present, as an empty list.
		JSONObject none = region(loc("Atlantis"));
		assertEquals("Fail", none.get("status"));
		assertEquals(List.of(), none.get("mapboxData"));

		// an empty ancestry is no ancestry
		JSONObject texas = region(new SMLocation("Texas", new ArrayList<>()));
		assertEquals("OK", texas.get("status"));
		assertEquals("US.TX", item(texas, "Texas").get("pk"));
	}

	@Test
	void ancestryRefinesAName() {
		JSONObject france = region(loc("Paris", "France"));
		assertEquals("OK", france.get("status"));
		assertNull(france.get("ambiguous"));
		Map<String, Object> paris = item(france, "Paris");
		assertEquals("FR.11.75056", paris.get("pk"));
		assertEquals("FR@Île-de-France", paris.get("path"));
		assertEquals(List.of("France"), paris.get("refine"));

		JSONObject texas = region(loc("Paris", "Texas", "United States of America"));
		assertEquals("US.C.4855080", item(texas, "Paris").get("pk"));
		assertEquals("admin-4-170131", item(texas, "Paris").get("mapid"));

		// "Orange" is Orange County by the US ending " County"
		assertEquals("US.CA.059", item(region(loc("Orange", "California")), "Orange").get("pk"));
	}

	@Test
	void postcodeMatchesWithinItsCountry() {
		JSONObject found = region(loc("75001", "France"));
		assertEquals("OK", found.get("status"));
		Map<String, Object> pc = item(found, "75001");
		assertEquals("FR.P.75001", pc.get("pk"));
		assertEquals("post-1-170131", pc.get("mapid"));
		assertEquals("post1point", pc.get("pointLayer"));
		assertEquals("FR", pc.get("path"));

		// Outside its country the postcode is reported in the unmatched list as country@postcode.
		JSONObject elsewhere = region(loc("75001", "United States of America"));
		assertEquals("Warning", elsewhere.get("status"));
		assertEquals(List.of("United States of America@75001"), elsewhere.get("unmatched"));
	}

	@Test
	void groupKeepsOnlyNamesWithAMap() {
		// World has no map id: it is left out of the group rather than failing it
		assertNull(m_maps.addGroup("South", List.of("Texas", "World")).get("errors"));
		Map<String, Object> texas = item(region(loc("South")), "Texas");
		assertEquals("US.TX", texas.get("pk"));
		assertEquals(List.of("United States of America"), texas.get("refine"));

		// groups from a stream that delivers its lines in two pieces; a group of unknown names is reported
		assertNull(m_maps.addGroups(new SequenceInputStream(new ByteArrayInputStream("West, California\n".getBytes()),
				new ByteArrayInputStream("East, France\n".getBytes()))).get("errors"));
		assertEquals("FR", item(region(loc("East")), "France").get("pk"));
		assertEquals("{\"errors\":[\"Group:Nowhere contains no valid name\"]}",
				m_maps.addGroups(new ByteArrayInputStream("Nowhere, Atlantis\n".getBytes())).toString());
		// getResourceAsStream gives null for a missing resource, and addGroups answers with an
		// errors list rather than throwing.
		assertEquals("{\"errors\":[\" Input Stream not found\"]}", m_maps.addGroups(getClass().getResourceAsStream("/noGroups.txt")).toString());
	}
}

/*
 * Round-trips a location list through LocationParser: parse a comma-separated list, write it as
 * text and as an XML string table with a diff file, read the XML and diff back with xmlParse, and
 * compare the outputs. Each test works in a fresh JUnit temporary directory on which the parser is
 * built, so file names are relative to it. The parser helper sets CITY as the deepest region kept
 * and turns on alternate names in the XML. validateXML is checked against a small schema written
 * by the test.
 */
package com.ibm.athena.smartermaps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocationParserTest {

	@TempDir
	Path dir;

	/**
	 * Writes the text as UTF-8 and returns the full path, which validateXML is given as its file
	 * arguments.
	 */
	private String write(String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
		return dir.resolve(name).toString();
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
	}

	private LocationParser parser() throws Exception {
		LocationParser parser = new LocationParser(dir.toString());
		parser.setMaxRegion(LocationTree.Region.CITY);
		parser.setXMLStoreAlternateNames(true);
		return parser;
	}

	@Test
	public void listToXmlAndBackKeepsLocationsAndAlternateNames() throws Exception {
		// Alternate names follow in parentheses after alternate name:, split by semicolons, or
		// stand in square brackets.
		write("list.txt", "Europe,Western Europe,Germany(alternate name: Deutschland; Allemagne),Bavaria,Munich\n"
				+ "Africa,Western Africa,C\u00f4te d'Ivoire (alternate name: Ivory Coast)\n"
				+ "Africa,Northern Africa,Egypt [Misr]\n");
		LocationParser parser = parser();
		assertEquals(3, parser.parse("list.txt"));
		assertTrue(parser.writeLocations("out.txt"));
		assertTrue(parser.writeXMLLocations("out.xml", "out.diff"));
		// The diff file lists each path down to its country sorted rather than in input order,
		// with the apostrophe of Côte d'Ivoire written as 0x02 and spaces as underscores.
		assertEquals(Arrays.asList("Africa__Northern_Africa__Egypt", "Africa__Western_Africa__Cote_d0x02Ivoire",
				"Europe__Western_Europe__Germany"), read("out.diff"));
		String xml = String.join("\n", read("out.xml"));
		// The XML name key skips the subregion, and the alternate names follow the main one,
		// joined by ;;.
		assertTrue(xml.contains("<string name=\"Europe__Germany\">Germany;;Deutschland;;Allemagne</string>"), xml);
		assertTrue(xml.contains(">Cote_d0x02Ivoire;;Ivory_Coast<"), xml);
		assertTrue(xml.contains(">Egypt;;Misr<"), xml);

		LocationParser back = parser();
		// the subregion entries of the XML are rejected; the diff file puts the subregions back
		assertEquals(7, back.xmlParse("out.xml", "out.diff"));
		assertTrue(back.writeLocations("back.txt"));
		assertTrue(back.writeXMLLocations("back.xml", "back.diff"));
		// Text and XML written after reading back match the first output line for line.
		assertEquals(read("out.txt"), read("back.txt"));
		// With CITY as the limit the text keeps the full chain down to Munich.
		assertTrue(read("out.txt").contains("Europe__Western_Europe__Germany__Bavaria__Munich"));
		assertEquals(read("out.xml"), read("back.xml"));
	}

	@Test
	public void clearAndParseAgain() throws Exception {
		write("a.txt", "Europe,Northern Europe,Sweden\n");
		write("b.txt", "Oceania,Australia and New Zealand,Australia\nAsia,Eastern Asia,Japan\n");
		LocationParser parser = parser();
		parser.clear();
		// parse returns the count for that file, 1 and then 2, not a running total.
		assertEquals(1, parser.parse("a.txt"));
		assertEquals(2, parser.parse("b.txt"));
	}

	@Test
	public void validateXmlWritesErrorsOfAnInvalidFile() throws Exception {
		String xsd = write("table.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element name=\"stringTable\"><xs:complexType><xs:sequence><xs:element name=\"component\">"
				+ "<xs:complexType><xs:sequence><xs:element name=\"section\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"string\" maxOccurs=\"unbounded\"><xs:complexType><xs:simpleContent>"
				+ "<xs:extension base=\"xs:string\"><xs:attribute name=\"name\" use=\"required\"/></xs:extension>"
				+ "</xs:simpleContent></xs:complexType></xs:element></xs:sequence><xs:anyAttribute processContents=\"skip\"/>"
				+ "</xs:complexType></xs:element></xs:sequence><xs:anyAttribute processContents=\"skip\"/></xs:complexType>"
				+ "</xs:element></xs:sequence><xs:anyAttribute processContents=\"skip\"/></xs:complexType></xs:element></xs:schema>");
		write("list.txt", "Europe,Northern Europe,Sweden\n");
		LocationParser parser = parser();
		parser.parse("list.txt");
		parser.writeXMLLocations("good.xml", "good.diff");
		String errors = dir.resolve("errors.txt").toString();
		assertTrue(LocationParser.validateXML(dir.resolve("good.xml").toString(), xsd, errors));
		// A valid file still leaves an errors file, empty.
		assertEquals(0, read("errors.txt").size());

		String bad = write("bad.xml", "<stringTable>\n<component name=\"MAP\">\n<section name=\"FEA\">\n"
				+ "<string>Sweden</string>\n<entry name=\"Europe\">Europe</entry>\n</section>\n</component>\n</stringTable>\n");
		assertFalse(LocationParser.validateXML(bad, xsd, errors));
		List<String> lines = read("errors.txt");
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("4 error: ") && lines.get(0).contains("'name'"), lines.get(0));
		assertTrue(lines.get(1).startsWith("5 error: ") && lines.get(1).contains("'entry'"), lines.get(1));
	}
}

/*
 * Checks that the instance readFile of LocationTableHandler and the static readFile of
 * LocationTableHandlerPB return the text unchanged, including a last line with no newline, the
 * first while the text arrives across two concatenated streams.
 */
package com.ibm.athena.smartermaps.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

/** Reading the map files: every character is kept, whatever the pieces the stream delivers. */
class LocationTableHandlerTest {

	@Test
	void readFileKeepsTheLastCharacterAndEveryPiece() throws Exception {
		String customerAliases = "Germany,Deutschland\nFrance,Frankreich";
		assertEquals(customerAliases, new LocationTableHandler().readFile(new SequenceInputStream(
				new ByteArrayInputStream("Germany,Deutschland\n".getBytes()), new ByteArrayInputStream("France,Frankreich".getBytes()))));
		assertEquals(customerAliases, LocationTableHandlerPB.readFile(new ByteArrayInputStream(customerAliases.getBytes())));
	}
}

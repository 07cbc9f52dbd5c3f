/*
 * Tests CauseFileLoader on small XML strings turned into UTF-8 streams: causes are read and looked
 * up by id, and badly formed files are rejected.
 */
package com.normetec.its.common.denmlabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CauseFileLoaderTest {

	/**
	 * Cause 2 appears twice; loadsCausesAndSubcauses expects the later entry to be the one kept.
	 */
	static final String CAUSES = "<causeFile>"
			+ "<cause id=\"1\" label=\"Traffic condition\"><subcause id=\"1\" label=\"Increased volume of traffic\"/></cause>"
			+ "<cause id=\"2\" label=\"Accident\"/>"
			+ "<cause id=\"2\" label=\"Accident (last)\"/>"
			+ "</causeFile>";

	static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsCausesAndSubcauses() {
		CauseFile file = CauseFileLoader.loadCauses(stream(CAUSES));
		assertEquals("Traffic condition", file.getCause(1).getLabel());
		assertEquals("Accident (last)", file.getCause(2).getLabel());
		// An unknown id gives null rather than an exception.
		assertNull(file.getCause(3));
	}

	@Test
	public void strictFormatRejectsUnknownAttribute() {
		// The extra color attribute alone makes loading fail.
		assertThrows(RuntimeException.class,
				() -> CauseFileLoader.loadCauses(stream("<causeFile><cause id=\"1\" label=\"a\" color=\"red\"/></causeFile>")));
		// A file with no cause at all is rejected too.
		assertThrows(RuntimeException.class, () -> CauseFileLoader.loadCauses(stream("<causeFile/>")));
	}
}

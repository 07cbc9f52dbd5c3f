/*
 * Loads a small cause XML from memory through the app's CauseFileLoader and checks that causes are
 * found by id, whatever their order in the file; the subcause is parsed but not asserted.
 */
package com.tallevio.cmobile.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CauseFileLoaderTest {

	@Test
	public void appCopyReadsSameFormat() {
		String xml = "<causeFile><cause id=\"2\" label=\"Accident\"/>"
				+ "<cause id=\"1\" label=\"Traffic condition\"><subcause id=\"1\" label=\"Increased volume\"/></cause></causeFile>";
		CauseFile file = CauseFileLoader.loadCauses(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Accident", file.getCause(2).getLabel());
		assertEquals("Traffic condition", file.getCause(1).getLabel());
	}
}

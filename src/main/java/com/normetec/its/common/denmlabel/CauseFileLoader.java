/*
 * Parses a cause XML stream into a CauseFile with a Simple XML Persister, wrapping any read or
 * mapping failure in an unchecked RuntimeException so callers need no checked exception handling.
 */
package com.normetec.its.common.denmlabel;

import java.io.InputStream;
import java.util.Objects;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CauseFileLoader {
	private CauseFileLoader() {

	}

	public static CauseFile loadCauses(InputStream stream) {
		Objects.requireNonNull(stream);
		Serializer serializer = new Persister();

		CauseFile causeFile;
		try {
			causeFile = serializer.read(CauseFile.class, stream);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return causeFile;
	}
}

/*
 * Parses a causes XML stream into a CauseFile with Simple XML's Persister. It rejects a null
 * stream at once and wraps any parse failure in an unchecked exception; the stream is not closed
 * here.
 */
package com.tallevio.cmobile.utils;

import java.io.InputStream;
import java.util.Objects;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

class CauseFileLoader {

    private CauseFileLoader() {}

    public static CauseFile loadCauses(InputStream is) {
        Objects.requireNonNull(is);
        Serializer serializer = new Persister();
        try {
            return serializer.read(CauseFile.class, is);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}

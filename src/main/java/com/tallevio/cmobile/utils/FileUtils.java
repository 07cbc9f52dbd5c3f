/*
 * Stream helpers: copying one stream into another, and reading a raw resource as text.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until read returns zero or -1 and returns the byte count; neither stream is closed or
     * flushed, so the caller keeps ownership of both.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long size = 0;
        int c;
        while ((c = in.read(buffer)) > 0) {
            out.write(buffer, 0, c);
            size += c;
        }
        return size;
    }

    /**
     * Decodes with the platform default charset and appends '\n' after every line, the last
     * included; any failure, a missing resource among them, becomes an unchecked RuntimeException.
     */
    public static String readTextFile(Context context, int resource) {
        try (InputStream stream = context.getResources().openRawResource(resource);
             BufferedReader r = new BufferedReader(new InputStreamReader(stream))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }
}

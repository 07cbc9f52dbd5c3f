/*
 * Opens gzip-compressed topo data over HTTP, from a randomly chosen entry of its URL list or from
 * a given URL; the caller must close the returned stream.
 */
package com.normetec.its.glosa;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class HttpTopoLoader implements TopoLoader {

    private String[] urls = {"http://its.topo-server.example/MapServlet?gzip=true" // default url
    };

    public HttpTopoLoader() {
    }

    public HttpTopoLoader(String url) {
        this.urls = new String[1];
        this.urls[0] = url;
    }

    @Override
    public InputStream load() {
        Random r = new Random();

        // With the single default entry, or a URL given to the constructor, the choice is always
        // index 0.
        String url = urls[r.nextInt(urls.length)];
        try {
            URL u = new URL(url);
            
            // The response body must be gzip; a bad header, like any connection error, surfaces as
            // RuntimeException.
            return new GZIPInputStream(u.openStream());
        } catch (Exception e) {
            throw new RuntimeException("unable to load topos from url " + url, e);
        }

    }

    @Override
    public InputStream load(String url) {
        try {
            URL u = new URL(url);
            return new GZIPInputStream(u.openStream());
        } catch (Exception e) {
            throw new RuntimeException("unable to load topos from url " + url, e);
        }
    }

}

package com.normetec.its.glosa;

import java.io.InputStream;

/**
 * Source of topology data as a raw stream; the caller closes it.
 */
public interface TopoLoader {
    
    /**
     * charge les topos depuis la source par défaut
     */
    InputStream load();
    
    /**
     * charge les topos depuis une url
     */
    InputStream load(String url);
    
}

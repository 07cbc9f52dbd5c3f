/*
 * Lap timer: each elapsed() returns milliseconds since construction or the previous call, then
 * restarts from now.
 */
package com.tallevio.cmobile.utils;

public class ProfilingWatch {

    private long timestamp = System.currentTimeMillis();

    public long elapsed() {
        long current = System.currentTimeMillis();
        long delta = current - timestamp;
        timestamp = current;
        return delta;
    }
}

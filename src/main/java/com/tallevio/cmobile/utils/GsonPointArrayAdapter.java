/*
 * Gson adapter that writes a Point as a two-element JSON array, x first then y, and reads it back
 * from that form.
 */
package com.tallevio.cmobile.utils;

import com.normetec.its.common.ldm.Point;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class GsonPointArrayAdapter extends TypeAdapter<Point> {

    DecimalFormat format;

    public GsonPointArrayAdapter() {
        super();
        this.format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        this.format.applyPattern("0.0#####");
    }

    @Override
    public Point read(JsonReader in) throws IOException {
        // A JSON null, as write gives for a null Point, yields a null Point.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Exactly two elements are expected, since endArray throws if more follow. nextString also
        // accepts number tokens, so both [1.5, 2.0] and ["1.5", "2.0"] parse.
        in.beginArray();
        Point point = new Point(Double.parseDouble(in.nextString()), Double.parseDouble(in.nextString()));
        in.endArray();
        return point;
    }

    @Override
    public void write(JsonWriter out, Point value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Writes x then y, the same order in which read passes the two values to the Point
            // constructor.
            out.beginArray().value(value.x).value(value.y).endArray();
        }
    }
}

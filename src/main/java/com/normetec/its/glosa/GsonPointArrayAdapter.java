/*
 * Gson adapter that stores a Point as a two-element JSON array [x, y] instead of an object.
 */
package com.normetec.its.glosa;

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

    DecimalFormat df;

    public GsonPointArrayAdapter() {
        super();
        // US locale forces a dot decimal separator; the pattern keeps at least one and at most six
        // decimals, so 3 is written 3.0 and 1.23456789 becomes 1.234568.
        df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("0.0#####");
    }

    @Override
    public Point read(JsonReader reader) throws IOException {
        // end if on null
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        reader.beginArray();
        // nextString also accepts numeric tokens, so both quoted and bare numbers are read.
        double x = Double.parseDouble(reader.nextString());
        double y = Double.parseDouble(reader.nextString());

        reader.endArray();

        return new Point(x, y);
    }

    @Override
    public void write(JsonWriter writer, Point value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        // jsonValue writes the formatted text raw, so coordinates appear as bare numbers, not
        // strings.
        writer.beginArray().jsonValue(df.format(value.x)).jsonValue(df.format(value.y)).endArray();
    }
}

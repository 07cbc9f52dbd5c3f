/*
 * Runs the app's and the GLOSA library's Point adapters through the same Gson round trip, a list
 * with a null point and one real point, checking that the null survives and a coordinate comes
 * back.
 */
package com.tallevio.cmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.normetec.its.common.ldm.Point;

public class GsonPointArrayAdapterTest {

	/**
	 * The generic type is passed to both toJson and fromJson so that Gson serialises the list
	 * elements through the registered Point adapter.
	 */
	private static final java.lang.reflect.Type POINTS = new TypeToken<List<Point>>() {}.getType();

	/** Points written and read back, a null one among them, as the regions file is saved and reused. */
	private static List<Point> roundTrip(Object adapter) {
		Gson gson = new GsonBuilder().registerTypeAdapter(Point.class, adapter).create();
		// The Point constructor takes x first: x = 2.35, y = 48.85, which the two tests check.
		return gson.fromJson(gson.toJson(Arrays.asList(null, new Point(2.35, 48.85)), POINTS), POINTS);
	}

	@Test
	public void appPointsRoundTrip() {
		List<Point> back = roundTrip(new GsonPointArrayAdapter());
		assertNull(back.get(0));
		assertEquals(48.85, back.get(1).y, 0);
	}

	@Test
	public void glosaPointsRoundTrip() {
		List<Point> back = roundTrip(new com.normetec.its.glosa.GsonPointArrayAdapter());
		assertNull(back.get(0));
		assertEquals(2.35, back.get(1).x, 0);
	}
}

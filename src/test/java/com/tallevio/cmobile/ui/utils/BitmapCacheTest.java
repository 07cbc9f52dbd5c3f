package com.tallevio.cmobile.ui.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.poi.PoiType;
import com.tallevio.cmobile.AppHost;

/**
 * Map icons on a screen of density 2: sizes are in dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BitmapCacheTest {

	@Test
	public void iconsTakeTheRequestedSizeInDp() {
		BitmapCache cache = BitmapCache.getInstance();
		// a passenger car has no icon of its own: the default one, 96 dp
		assertEquals(192, cache.getBitmapByStationType(AppHost.app(), EtsiTypes.StationType.passengerCar).getWidth());
		// a parking icon asked at 32 dp
		assertEquals(64, cache.getBitmapByPoiType(AppHost.app(), PoiType.fromValue(7520), 32).getWidth());
	}
}

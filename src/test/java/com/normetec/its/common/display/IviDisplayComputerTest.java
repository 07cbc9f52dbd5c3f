/*
 * Tests IviDisplayComputer.searchForIvi on the shared fixture LDM. When the local station lies in
 * an IVI zone, the method yields screens built from the IVI's text and sign containers; otherwise
 * it returns null. The cases cover screen contents, equality of screens computed twice, texts with
 * no content, and a moved station, a moved zone, a cancelled IVI or an ended IVI.
 */
package com.normetec.its.common.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.normetec.its.common.converter.ConverterTest;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.ivi.IviContainer;
import com.normetec.its.common.ldm.ivi.IviGeneralContainer;
import com.normetec.its.common.ldm.ivi.IviStatus;
import com.normetec.its.common.ldm.ivi.IviText;
import com.normetec.its.common.ldm.ivi.IviTextContainer;
import com.normetec.its.common.ldm.ivi.IviZone;

public class IviDisplayComputerTest {

	@Test
	public void ivisZoneHoldingStationGivesItsScreens() throws Exception {
		Ldm ldm = ConverterTest.ldm();

		IviDisplay display = IviDisplayComputer.searchForIvi(ldm);

		// One text screen and then one sign screen are expected, in that order.
		assertEquals(2, display.getScreens().size());
		IviDisplay.IviScreen text = display.getScreens().get(0);
		assertEquals("Travaux", text.mainText);
		assertEquals("2 km", text.subtext);
		IviDisplay.IviScreen sign = display.getScreens().get(1);
		assertEquals(557, sign.sign.getPictogramCategoryCode());
		assertEquals(5, sign.id);
		assertEquals(1, sign.zoneId);
	}

	@Test
	public void sameScreensComputedAgainAreFoundInAHashSet() throws Exception {
		// Two separate fixture loads give new objects, so containsAll holds only if IviScreen
		// compares by value.
		HashSet<IviDisplay.IviScreen> shown = new HashSet<>(IviDisplayComputer.searchForIvi(ConverterTest.ldm()).getScreens());

		assertTrue(shown.containsAll(IviDisplayComputer.searchForIvi(ConverterTest.ldm()).getScreens()));
	}

	@Test
	public void textWithoutContentIsSkipped() throws Exception {
		Ldm ldm = ConverterTest.ldm();
		IviText empty = new IviText();
		for (IviContainer container : ldm.getIvis().get(0).getContainers()) {
			if (container instanceof IviTextContainer) {
				((IviTextContainer) container).getText().add(0, empty);
			} else {
				// Limiting the container to lane 1 makes its sign appear per lane, read below
				// through lanes.get(1).
				container.setApplicableLanes(Arrays.asList(1));
				((IviGeneralContainer) container).setExtraText(Arrays.asList(empty));
			}
		}

		IviDisplay display = IviDisplayComputer.searchForIvi(ldm);

		assertEquals("Travaux", display.getScreens().get(0).mainText);
		assertEquals(557, display.getScreens().get(1).lanes.get(1).getPictogramCategoryCode());
	}

	@Test
	public void noScreenOutsideZoneOrWhenCancelled() throws Exception {
		Ldm ldm = ConverterTest.ldm();
		// Moving the station 0.001° north, about 111 m, takes it out of every zone.
		ldm.getLocalStation().setLatitude(48.8495);
		assertNull(IviDisplayComputer.searchForIvi(ldm));

		// the zone moved after a first search
		ldm = ConverterTest.ldm();
		IviDisplayComputer.searchForIvi(ldm);
		IviZone zone = ldm.getIvis().get(0).getZones().get(1);
		// The new square spans latitudes 48.850 to 48.851, north of the station's 48.8485.
		zone.setCoordinates(Arrays.asList(new Point(2.349, 48.850), new Point(2.351, 48.850), new Point(2.351, 48.851), new Point(2.349, 48.851)));
		assertNull(IviDisplayComputer.searchForIvi(ldm));

		ldm = ConverterTest.ldm();
		ldm.getIvis().get(0).setStatus(IviStatus.cancellation);
		assertNull(IviDisplayComputer.searchForIvi(ldm));

		ldm = ConverterTest.ldm();
		// An end time 1 ms before the station's time marks the IVI as ended.
		ldm.getIvis().get(0).setEndTime(ldm.getLocalStation().getTime() - 1);
		assertNull(IviDisplayComputer.searchForIvi(ldm));
	}
}

package com.normetec.its.common.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.normetec.its.common.converter.ConverterTest;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.ivi.IviStatus;

public class IviDisplayComputerTest {

	@Test
	public void ivisZoneHoldingStationGivesItsScreens() throws Exception {
		Ldm ldm = ConverterTest.ldm();

		IviDisplay display = IviDisplayComputer.searchForIvi(ldm);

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
	public void noScreenOutsideZoneOrWhenCancelled() throws Exception {
		Ldm ldm = ConverterTest.ldm();
		ldm.getLocalStation().setLatitude(48.8495);
		assertNull(IviDisplayComputer.searchForIvi(ldm));

		ldm = ConverterTest.ldm();
		ldm.getIvis().get(0).setStatus(IviStatus.cancellation);
		assertNull(IviDisplayComputer.searchForIvi(ldm));

		ldm = ConverterTest.ldm();
		ldm.getIvis().get(0).setEndTime(ldm.getLocalStation().getTime() - 1);
		assertNull(IviDisplayComputer.searchForIvi(ldm));
	}
}

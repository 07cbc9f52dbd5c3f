/*
 * Checks how a lane picks its current signal phase from a SPaT schedule as time moves on, and how
 * passed phases leave the schedule.
 */
package com.normetec.its.common.ldm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LdmLaneTest {

	private static SignalPhase phase(LdmLane.SIGNAL_STATE signal, long timeOfChange) {
		SignalPhase p = new SignalPhase();
		p.setSignal(signal);
		p.setTimeOfChange(timeOfChange);
		return p;
	}

	@Test
	public void currentPhaseFollowsSpatSchedule() {
		LdmLane lane = new LdmLane();
		List<SignalPhase> schedule = new ArrayList<>();
		schedule.add(phase(LdmLane.SIGNAL_STATE.RED, 9000));
		schedule.add(phase(LdmLane.SIGNAL_STATE.GREEN, 12000));
		schedule.add(phase(LdmLane.SIGNAL_STATE.GREEN, 15000));
		schedule.add(phase(LdmLane.SIGNAL_STATE.RED, 20000));
		lane.setNextPhases(schedule);

		// At 10000 the red ending at 9000 has passed and is removed from the very list the test
		// holds, which leaves three; the two greens that follow report the later change time,
		// 15000.
		SignalPhase current = lane.getCurrentPhase(10000);
		assertEquals(LdmLane.SIGNAL_STATE.GREEN, current.getSignal());
		assertEquals(15000, current.getTimeOfChange());
		assertEquals(3, schedule.size());

		current = lane.getCurrentPhase(16000);
		assertEquals(LdmLane.SIGNAL_STATE.RED, current.getSignal());
		// the last phase survives 5 s past its time, then the schedule is empty
		assertEquals(LdmLane.SIGNAL_STATE.RED, lane.getCurrentPhase(24000).getSignal());
		assertEquals(LdmLane.SIGNAL_STATE.UNKNOW, lane.getCurrentPhase(26000).getSignal());
	}
}

package com.normetec.its.common.ldm.priority;

public class SignalStatusPackage {
	public long vehicleId = 0;// temp id
	public int requestId = 0;
	public int sequenceNumber = 0;// must be the same as the corresponding signal request
	public PriorityRequestor requestorInfo = null;
	public IntersectionAccessPoint inBoundLane = null;//The signal group after the receiver gets its green
	public IntersectionAccessPoint outBoundLane = null;//The Lane after the intersection while the previous group is green
	// expected
	public long timeOfGreen = 0;// utc in microsec
	/**
	 * Units of ten milliseconds: 65 s is 6500.
	 */
	public long greenDuration = 0;// in ten of miliseconds up to 65 secondes (should be Time Remaining)
	public PriorityResponseStatus status = null;//Previous Status
}

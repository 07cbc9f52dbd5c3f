/*
 * Holds one signal request message in public fields with no accessors: sender, timestamp, sequence
 * number, requestor and the list of requests; protocolVersion starts at 1, and requests and
 * requestor stay null until assigned.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.ldm.priority.PriorityRequestor;
import com.normetec.its.common.ldm.priority.SignalRequest;

import java.util.List;

public class LdmSrm {

	public int protocolVersion = 1;
	public long stationId;
	public long timestamp;
	public int sequenceNumber;
	public List<SignalRequest> requests;
	public PriorityRequestor requestor;
	
	@Override
	public String toString() {
		return "LdmSrm [protocolVersion=" + protocolVersion + ", stationId=" + stationId + ", timestamp=" + timestamp
				+ ", sequenceNumber=" + sequenceNumber + ", requests=" + requests + ", requestor=" + requestor + "]";
	}

}

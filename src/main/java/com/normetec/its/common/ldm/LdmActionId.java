/*
 * Pairs an originating station id with a sequence number; LdmEvent lists these as roadworks
 * references, and toString prints them as id/sequence.
 */
package com.normetec.its.common.ldm;

public class LdmActionId {
  public long originatingStationId;
  public long sequenceNumber;
  
  public LdmActionId(long originatingStationId, long sequenceNumber) {
    this.originatingStationId = originatingStationId;
    this.sequenceNumber = sequenceNumber;
  }

  public LdmActionId() {
  }

  @Override
  public String toString() {
    return "LdmActionId [" + this.originatingStationId + "/" + this.sequenceNumber + "]";
  }
  
}

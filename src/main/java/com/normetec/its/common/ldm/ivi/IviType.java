/*
 * Enumerates message types whose codes run from 0 to 4 in declaration order; fromValue returns the
 * constant with a matching code and throws a RuntimeException for anything else, such as 5.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviType {
   immediateDangerWarningMessages(0), regulatoryMessages(1), trafficRelatedInformationMessages(2), pollutionMessages(
         3), notTrafficRelatedInformationMessages(4);

   private final int v;

   IviType(int v) {
      this.v = v;
   }

   public int getValue() {
      return v;
   }

   public static IviType fromValue(int i) {
      for (IviType v : IviType.values()) {
         if (v.getValue() == i)
            return v;
      }
      throw new RuntimeException("Unknown value " + i);
   }
}

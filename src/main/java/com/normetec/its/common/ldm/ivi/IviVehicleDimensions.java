/*
 * A public-field holder pairing length, width and height with a comparison operator, without
 * defaults or checks.
 */
package com.normetec.its.common.ldm.ivi;

public class IviVehicleDimensions {
   public double length;
   public double width;
   public double height;
   public IviComparisonOperator operator;

}

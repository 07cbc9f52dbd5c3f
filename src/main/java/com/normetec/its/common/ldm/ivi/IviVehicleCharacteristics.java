/*
 * A mutable bean of vehicle criteria: minimum and maximum weight, lists of dimension and
 * passenger-capacity constraints, and, for station type, vehicle type and usage role, one required
 * value plus a list of excluded values. Nothing is validated here, so nothing stops a minimum
 * above the maximum or the same value appearing as both required and excluded. Both weights start
 * at LdmIvi.WEIGHT_UNAVAILABLE, and every other field stays null until its setter is called. Each
 * list setter stores the caller's list by reference, so later changes to that list show through
 * the getter.
 */
package com.normetec.its.common.ldm.ivi;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.LdmIvi;

import java.util.List;

public class IviVehicleCharacteristics {
   /** -1 si non défini */
   private int minWeight = LdmIvi.WEIGHT_UNAVAILABLE;
   /** -1 si non défini */
   private int maxWeight = LdmIvi.WEIGHT_UNAVAILABLE;
   /**
    * Null until setDimensions is called; callers that read it must handle null as well as an empty
    * list.
    */
   private List<IviVehicleDimensions> dimensions;
   /**
    * Follows the same rule as dimensions: it is stored by reference and is null when unset.
    */
   private List<IviPassengerCapacity> passengerCapacity;
   /**
    * A single required station type; the not-equal-to list below excludes types, and both can be
    * set at once without any check for conflicts between them.
    */
   private EtsiTypes.StationType stationTypeEqualTo;
   private List<EtsiTypes.StationType> stationTypeNotEqualTo;
   /**
    * Follows the same equal-to and not-equal-to pairing as station type, here for ISO 3833 vehicle
    * types.
    */
   private IviIso3833VehicleType vehicleTypeEqualTo;
   private List<IviIso3833VehicleType> vehicleTypeNotEqualTo;
   /**
    * Follows the same pairing for vehicle roles: one required role and a list of excluded roles,
    * each null when unset.
    */
   private EtsiTypes.VehicleRole usageEqualTo;
   private List<EtsiTypes.VehicleRole> usageNotEqualTo;

   public int getMinWeight() {
      return minWeight;
   }

   public void setMinWeight(int minWeight) {
      this.minWeight = minWeight;
   }

   public int getMaxWeight() {
      return maxWeight;
   }

   public void setMaxWeight(int maxWeight) {
      this.maxWeight = maxWeight;
   }

   public List<IviVehicleDimensions> getDimensions() {
      return dimensions;
   }

   public void setDimensions(List<IviVehicleDimensions> dimensions) {
      this.dimensions = dimensions;
   }

   public List<IviPassengerCapacity> getPassengerCapacity() {
      return passengerCapacity;
   }

   public void setPassengerCapacity(List<IviPassengerCapacity> passengerCapacity) {
      this.passengerCapacity = passengerCapacity;
   }

   public EtsiTypes.StationType getStationTypeEqualTo() {
      return stationTypeEqualTo;
   }

   public void setStationTypeEqualTo(EtsiTypes.StationType stationTypeEqualTo) {
      this.stationTypeEqualTo = stationTypeEqualTo;
   }

   public List<EtsiTypes.StationType> getStationTypeNotEqualTo() {
      return stationTypeNotEqualTo;
   }

   public void setStationTypeNotEqualTo(List<EtsiTypes.StationType> stationTypeNotEqualTo) {
      this.stationTypeNotEqualTo = stationTypeNotEqualTo;
   }

   public IviIso3833VehicleType getVehicleTypeEqualTo() {
      return vehicleTypeEqualTo;
   }

   public void setVehicleTypeEqualTo(IviIso3833VehicleType vehicleTypeEqualTo) {
      this.vehicleTypeEqualTo = vehicleTypeEqualTo;
   }

   public List<IviIso3833VehicleType> getVehicleTypeNotEqualTo() {
      return vehicleTypeNotEqualTo;
   }

   public void setVehicleTypeNotEqualTo(List<IviIso3833VehicleType> vehicleTypeNotEqualTo) {
      this.vehicleTypeNotEqualTo = vehicleTypeNotEqualTo;
   }

   public EtsiTypes.VehicleRole getUsageEqualTo() {
      return usageEqualTo;
   }

   public void setUsageEqualTo(EtsiTypes.VehicleRole usageEqualTo) {
      this.usageEqualTo = usageEqualTo;
   }

   public List<EtsiTypes.VehicleRole> getUsageNotEqualTo() {
      return usageNotEqualTo;
   }

   public void setUsageNotEqualTo(List<EtsiTypes.VehicleRole> usageNotEqualTo) {
      this.usageNotEqualTo = usageNotEqualTo;
   }

   /**
    * Lists every field, which makes it usable for debugging the whole set of criteria.
    */
   @Override
   public String toString() {
      return "IviVehicleCharacteristics [minWeight=" + minWeight + ", maxWeight=" + maxWeight + ", dimensions="
            + dimensions + ", passengerCapacity=" + passengerCapacity + ", stationTypeEqualTo=" + stationTypeEqualTo
            + ", stationTypeNotEqualTo=" + stationTypeNotEqualTo + ", vehicleTypeEqualTo=" + vehicleTypeEqualTo
            + ", vehicleTypeNotEqualTo=" + vehicleTypeNotEqualTo + ", usageEqualTo=" + usageEqualTo
            + ", usageNotEqualTo=" + usageNotEqualTo + "]";
   }
}

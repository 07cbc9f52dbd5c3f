/*
 * Vehicle type codes running without gaps from 0 for passengerCar to 40 for motorCycle, covering
 * cars, buses, commercial vehicles, trailers, road trains and two-wheelers. fromValue turns a
 * received code back into a constant.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviIso3833VehicleType {
	passengerCar ( 0 ),
	saloon ( 1 ),
	convertibleSaloon ( 2 ),
	pullmanSaloon ( 3 ),
	stationWagon ( 4 ),
	truckStationWagon ( 5 ),
	coupe ( 6 ),
	convertible ( 7 ),
	multipurposePassengerCar ( 8 ),
	forwardControlPassengerCar ( 9 ),
	specialPassengerCar ( 10 ),
	bus ( 11 ),
	minibus ( 12 ),
	urbanBus ( 13 ),
	interurbanCoach ( 14 ),
	longDistanceCoach ( 15 ),
	articulatedBus ( 16 ),
	trolleyBus ( 17 ),
	specialBus ( 18 ),
	commercialVehicle ( 19 ),
	specialCommercialVehicle ( 20 ),
	specialVehicle ( 21 ),
	trailingTowingVehicle ( 22 ),
	semiTrailerTowingVehicle ( 23 ),
	trailer ( 24 ),
	busTrailer ( 25 ),
	generalPurposeTrailer ( 26 ),
	caravan ( 27 ),
	specialTrailer ( 28 ),
	semiTrailer ( 29 ),
	busSemiTrailer ( 30 ),
	generalPurposeSemiTrailer ( 31 ),
	specialSemiTrailer ( 32 ),
	roadTrain ( 33 ),
	passengerRoadTrain ( 34 ),
	articulatedRoadTrain ( 35 ),
	doubleRoadTrain ( 36 ),
	compositeRoadTrain ( 37 ),
	specialRoadTrain ( 38 ),
	moped ( 39 ),
	motorCycle ( 40 );
	
	private final int v;

	private IviIso3833VehicleType ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	/**
	 * Scans all 41 constants in order, so for example 11 returns bus; any value below 0 or above
	 * 40 throws RuntimeException.
	 */
	public static IviIso3833VehicleType fromValue(int v) {
		for (IviIso3833VehicleType c: IviIso3833VehicleType.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}

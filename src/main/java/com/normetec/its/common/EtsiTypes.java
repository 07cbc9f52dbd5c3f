/*
 * Pairs named constants with fixed integer codes, using one nested enum per kind of value, so
 * codes arriving from elsewhere become typed constants and can be turned back into codes. Every
 * enum follows the same pattern. Each constant stores its code in a final int set by the private
 * constructor, getValue returns it, and a static fromValue scans the constants for a matching
 * code. A code that no constant carries makes fromValue throw an unchecked RuntimeException rather
 * than return null, so callers decoding outside data must catch it or check the range first. The
 * outer class holds no state and needs no particular order of calls.
 */
package com.normetec.its.common;

public class EtsiTypes {

	/**
	 * Direction of travel, with codes 0 to 2. As in every enum here except StationType, each code
	 * equals the constant's ordinal. Conversions should still go through getValue and fromValue so
	 * they stay correct if constants are reordered.
	 */
	public enum DriveDirection
	{
	    forward(0),
	    backward(1),
	    unavailable(2);

	    /**
	     * Integer code of the constant. It is final and set once by the constructor, so it cannot
	     * change after the enum is initialised.
	     */
	    private final int value;

	    private DriveDirection(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Linear search over values() in declaration order. Codes in this enum are all distinct,
	     * so at most one constant matches. For example, fromValue(1) returns backward, while
	     * fromValue(3) or fromValue(-1) falls through to the throw below.
	     */
	    public static DriveDirection fromValue(int value) {
	        for (DriveDirection driveDirection : DriveDirection.values()) {
	            if (driveDirection.getValue() == value) {
	                return driveDirection;
	            }
	        }

	        // The message carries the rejected code, such as "unknown value 3". No fallback
	        // constant like unavailable is substituted.
	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Four road categories with codes 0 to 3; fromValue(4) throws.
	 */
	public enum RoadType
	{
	    urban_NoStructuralSeparationToOppositeLanes(0),
	    urban_WithStructuralSeparationToOppositeLanes(1),
	    nonUrban_NoStructuralSeparationToOppositeLanes(2),
	    nonUrban_WithStructuralSeparationToOppositeLanes(3);

	    private final int value;

	    private RoadType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static RoadType fromValue(int value) {
	        for (RoadType roadType : RoadType.values()) {
	            if (roadType.getValue() == value) {
	                return roadType;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Codes 0 to 2, where unavailable (2) is an ordinary constant that fromValue returns; only
	 * codes outside 0 to 2 throw.
	 */
	public enum CurvatureCalculationMode
	{
	    yawRateUsed(0),
	    yawRateNotUsed(1),
	    unavailable(2);

	    private final int value;

	    private CurvatureCalculationMode(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static CurvatureCalculationMode fromValue(int value) {
	        for (CurvatureCalculationMode curvatureCalculationMode : CurvatureCalculationMode.values()) {
	            if (curvatureCalculationMode.getValue() == value) {
	                return curvatureCalculationMode;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Here unknown is a real constant with code 3. It is distinct from the exception thrown for
	 * codes outside 0 to 3.
	 */
	public enum HardShoulderStatus
	{
	    availableForStopping(0),
	    closed(1),
	    availableForDriving(2),
	    unknown(3);

	    private final int value;

	    private HardShoulderStatus(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static HardShoulderStatus fromValue(int value) {
	        for (HardShoulderStatus hardShoulderStatus : HardShoulderStatus.values()) {
	            if (hardShoulderStatus.getValue() == value) {
	                return hardShoulderStatus;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Codes 0 to 2; fromValue(2) returns the constant named no, which is a value and not an
	 * absence of one.
	 */
	public enum Termination
	{
	    cancellation(0),
	    negation(1),
	    no(2);

	    private final int value;

	    private Termination(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static Termination fromValue(int value) {
	        for (Termination termination : Termination.values()) {
	            if (termination.getValue() == value) {
	                return termination;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Distance buckets declared in growing order, with codes 0 to 7 rising with the bucket.
	 * Because ordinal equals code, compareTo and comparing getValue results rank them the same
	 * way. For example, lessThan200m (2) sorts before lessThan5km (5).
	 */
	public enum RelevanceDistance
	{
	    lessThan50m(0),
	    lessThan100m(1),
	    lessThan200m(2),
	    lessThan500m(3),
	    lessThan1000m(4),
	    lessThan5km(5),
	    lessThan10km(6),
	    over10km(7);

	    private final int value;

	    private RelevanceDistance(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static RelevanceDistance fromValue(int value) {
	        for (RelevanceDistance relevanceDistance : RelevanceDistance.values()) {
	            if (relevanceDistance.getValue() == value) {
	                return relevanceDistance;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	public enum RelevanceTrafficDirection
	{
	    allTrafficDirections(0),
	    upstreamTraffic(1),
	    downstreamTraffic(2),
	    oppositeTraffic(3);

	    private final int value;

	    private RelevanceTrafficDirection(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static RelevanceTrafficDirection fromValue(int value) {
	        for (RelevanceTrafficDirection relevanceTrafficDirection : RelevanceTrafficDirection.values()) {
	            if (relevanceTrafficDirection.getValue() == value) {
	                return relevanceTrafficDirection;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Code 0 is unavailable, and each levelN constant carries code N, so level4 has code 4. Codes
	 * above 7 throw.
	 */
	public enum InformationQuality
	{
	    unavailable(0),
	    level1(1),
	    level2(2),
	    level3(3),
	    level4(4),
	    level5(5),
	    level6(6),
	    level7(7);

	    private final int value;

	    private InformationQuality(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static InformationQuality fromValue(int value) {
	        for (InformationQuality informationQuality : InformationQuality.values()) {
	            if (informationQuality.getValue() == value) {
	                return informationQuality;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Five constants with codes 0 to 4; fromValue(4) returns unknown, and only codes outside that
	 * range throw.
	 */
	public enum TrafficRule
	{
	    noPassing(0),
	    noPassingForTrucks(1),
	    passToRight(2),
	    passToLeft(3),
	    unknown(4);

	    private final int value;

	    private TrafficRule(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static TrafficRule fromValue(int value) {
	        for (TrafficRule trafficRule : TrafficRule.values()) {
	            if (trafficRule.getValue() == value) {
	                return trafficRule;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Nine constants with codes 0 to 8. The first seven follow the steps named by the constants,
	 * and the last two, outOfRange (7) and unavailable (8), are markers rather than further steps.
	 * Sorting by code therefore does not put those two in numeric order.
	 */
	public enum YawRateConfidence
	{
	    degSec_000_01(0),
	    degSec_000_05(1),
	    degSec_000_10(2),
	    degSec_001_00(3),
	    degSec_005_00(4),
	    degSec_010_00(5),
	    degSec_100_00(6),
	    outOfRange(7),
	    unavailable(8);

	    private final int value;

	    private YawRateConfidence(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static YawRateConfidence fromValue(int value) {
	        for (YawRateConfidence yawRateConfidence : YawRateConfidence.values()) {
	            if (yawRateConfidence.getValue() == value) {
	                return yawRateConfidence;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Sixteen constants with codes 0 to 15 and no gaps. The first is named default_ because
	 * default is a Java keyword and cannot be a constant name.
	 */
	public enum VehicleRole
	{
	    default_(0),
	    publicTransport(1),
	    specialTransport(2),
	    dangerousGoods(3),
	    roadWorks(4),
	    rescue(5),
	    emergency(6),
	    savetyCar(7),
	    agriculture(8),
	    commercial(9),
	    military(10),
	    roadOperator(11),
	    taxi(12),
	    reserved1(13),
	    reserved2(14),
	    reserved3(15);

	    private final int value;

	    private VehicleRole(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static VehicleRole fromValue(int value) {
	        for (VehicleRole vehicleRole : VehicleRole.values()) {
	            if (vehicleRole.getValue() == value) {
	                return vehicleRole;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Codes 0 to 3; code 0 maps to the reserved constant, so fromValue(0) succeeds instead of
	 * throwing.
	 */
	public enum PriorityRequestType
	{
	    priorityRequestTypeReserved(0),
	    priorityRequest(1),
	    priorityRequestUpdate(2),
	    priorityCancellation(3);

	    private final int value;

	    private PriorityRequestType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static PriorityRequestType fromValue(int value) {
	        for (PriorityRequestType priorityRequestType : PriorityRequestType.values()) {
	            if (priorityRequestType.getValue() == value) {
	                return priorityRequestType;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Twenty constants with codes 0 to 19. fromValue(20) checks all twenty before throwing, and
	 * fromValue(0) returns explosives1.
	 */
	public enum DangerousGoodsBasic
	{
	    explosives1(0),
	    explosives2(1),
	    explosives3(2),
	    explosives4(3),
	    explosives5(4),
	    explosives6(5),
	    flammableGases(6),
	    nonFlammableGases(7),
	    toxicGases(8),
	    flammableLiquids(9),
	    flammableSolids(10),
	    substancesLiableToSpontaneousCombustion(11),
	    substancesEmittingFlammableGasesUponContactWithWater(12),
	    oxidizingSubstances(13),
	    organicPeroxides(14),
	    toxicSubstances(15),
	    infectiousSubstances(16),
	    radioactiveMaterial(17),
	    corrosiveSubstances(18),
	    miscellaneousDangerousSubstances(19);

	    private final int value;

	    private DangerousGoodsBasic(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static DangerousGoodsBasic fromValue(int value) {
	        for (DangerousGoodsBasic dangerousGoodsBasic : DangerousGoodsBasic.values()) {
	            if (dangerousGoodsBasic.getValue() == value) {
	                return dangerousGoodsBasic;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Codes 0 to 7. The six numeric steps come first, followed by outOfRange (6) and unavailable
	 * (7), mirroring the layout of YawRateConfidence.
	 */
	public enum CurvatureConfidence
	{
	    onePerMeter_0_00002(0),
	    onePerMeter_0_0001(1),
	    onePerMeter_0_0005(2),
	    onePerMeter_0_002(3),
	    onePerMeter_0_01(4),
	    onePerMeter_0_1(5),
	    outOfRange(6),
	    unavailable(7);

	    private final int value;

	    private CurvatureConfidence(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static CurvatureConfidence fromValue(int value) {
	        for (CurvatureConfidence curvatureConfidence : CurvatureConfidence.values()) {
	            if (curvatureConfidence.getValue() == value) {
	                return curvatureConfidence;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Four states with codes 0 to 3; none has code 0 and is a normal constant, not an error value.
	 */
	public enum SecurityState
	{
	    none(0),
	    invalidG5(1),
	    trustedG5(2),
	    cellular(3);

	    private final int value;

	    private SecurityState(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static SecurityState fromValue(int value) {
	        for (SecurityState securityState : SecurityState.values()) {
	            if (securityState.getValue() == value) {
	                return securityState;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Seven constants with codes 0 to 6; fromValue(7) throws.
	 */
	public enum EnergyStorageType
	{
	    hydrogenStorage(0),
	    electricEnergyStorage(1),
	    liquidPropaneGas(2),
	    compressedNaturalGas(3),
	    diesel(4),
	    gasoline(5),
	    ammonia(6);

	    private final int value;

	    private EnergyStorageType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static EnergyStorageType fromValue(int value) {
	        for (EnergyStorageType energyStorageType : EnergyStorageType.values()) {
	            if (energyStorageType.getValue() == value) {
	                return energyStorageType;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Only codes 0 and 1 exist, so any other code, including 2, throws.
	 */
	public enum ProtectedZoneType
	{
	    cenDsrcTolling(0),
	    temporaryCenDsrcTolling(1);

	    private final int value;

	    private ProtectedZoneType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    public static ProtectedZoneType fromValue(int value) {
	        for (ProtectedZoneType protectedZoneType : ProtectedZoneType.values()) {
	            if (protectedZoneType.getValue() == value) {
	                return protectedZoneType;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
	
	/**
	 * Codes run 0 to 11 and then jump to 15. This makes it the only enum here whose codes differ
	 * from ordinals.
	 */
	public enum StationType
	{
	    unknown(0),
	    pedestrian(1),
	    cyclist(2),
	    moped(3),
	    motorcycle(4),
	    passengerCar(5),
	    bus(6),
	    lightTruck(7),
	    heavyTruck(8),
	    trailer(9),
	    specialVehicles(10),
	    tram(11),
	    /**
	     * This constant has ordinal 12 but code 15. fromValue(12), fromValue(13) and fromValue(14)
	     * all throw, and using ordinal() instead of getValue would encode it as 12.
	     */
	    roadSideUnit(15);

	    private final int value;

	    private StationType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Matches by stored code, not position. For example, fromValue(15) returns roadSideUnit
	     * after checking the twelve earlier constants, and fromValue(5) returns passengerCar.
	     */
	    public static StationType fromValue(int value) {
	        for (StationType stationType: StationType.values()) {
	            if (stationType.getValue() == value) {
	                return stationType;
	            }
	        }

	        throw new RuntimeException("unknown value " + value);
	    }
	}
}

/*
 * Declares the callbacks that receive one changed LDM object each time a station, intersection,
 * point of interest, event, IVI, SRM, SSM or trigger is added, updated or deleted. Every method
 * takes the single affected object and returns nothing, so an implementation can react only
 * through side effects. The interface itself fixes no call order or thread.
 */
package com.normetec.its.common.ldmprovider;

import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmEventTrigger;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmIviTrigger;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmPoiTrigger;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmSrmTrigger;
import com.normetec.its.common.ldm.LdmSsm;
import com.normetec.its.common.ldm.LdmSsmTrigger;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;

/**
 * Methods are not declared in any grouping order, so find a kind's added, updated and deleted
 * callbacks by name rather than by position.
 */
public interface ILdmListener {

	//L'écouteur notifie par ces appels que le ldm a subit des changements

	void onStationUpdated(LdmStation ldmStation);

	/**
	 * Kept apart from onStationUpdated so the local station's updates can be handled differently.
	 * Unlike other stations, it has no added or deleted callback.
	 */
	void onLocalStationUpdated(LdmStation localStation);

	/**
	 * Intersections arrive as LdmTopo objects, and the three intersection callbacks are the only
	 * ones using that type.
	 */
	void onIntersectionUpdated(LdmTopo ldmTopo);

	/**
	 * Events, POI, IVI, SRM and SSM each have trigger callbacks in added, updated and deleted
	 * forms; stations and intersections have none.
	 */
	void onPoiTriggerDeleted(LdmPoiTrigger ldmPoiTrigger);

	void onStationAdded(LdmStation ldmStation);

	void onEventTriggerUpdated(LdmEventTrigger ldmEventTrigger);

	void onIntersectionDeleted(LdmTopo ldmTopo);

	void onPoiDeleted(LdmPoi ldmPoi);

	void onPoiUpdated(LdmPoi ldmPoi);

	void onPoiTriggerAdded(LdmPoiTrigger ldmPoiTrigger);

	void onSsmDeleted(LdmSsm ldmSsm);

	void onIviAdded(LdmIvi ldmIvi);

	void onEventTriggerDeleted(LdmEventTrigger ldmEventTrigger);

	void onEventTriggerAdded(LdmEventTrigger ldmEventTrigger);

	void onSsmAdded(LdmSsm ldmSsm);

	void onIviUpdated(LdmIvi ldmIvi);

	void onSsmTriggerUpdated(LdmSsmTrigger ldmSsmTrigger);

	void onEventDeleted(LdmEvent ldmEvent);

	void onSrmAdded(LdmSrm ldmSrm);

	void onSrmTriggerDeleted(LdmSrmTrigger ldmSrmTrigger);

	void onIviTriggerAdded(LdmIviTrigger ldmIviTrigger);

	void onSsmTriggerAdded(LdmSsmTrigger ldmSsmTrigger);

	void onIviDeleted(LdmIvi ldmIvi);

	void onIviTriggerUpdated(LdmIviTrigger ldmIviTrigger);

	void onSrmUpdated(LdmSrm ldmSrm);

	void onPoiTriggerUpdated(LdmPoiTrigger ldmPoiTrigger);

	void onSrmTriggerUpdated(LdmSrmTrigger ldmSrmTrigger);

	void onPoiAdded(LdmPoi ldmPoi);

	void onIntersectionAdded(LdmTopo ldmTopo);

	void onSsmTriggerDeleted(LdmSsmTrigger ldmSsmTrigger);

	void onStationDeleted(LdmStation ldmStation);

	void onIviTriggerDeleted(LdmIviTrigger ldmIviTrigger);

	void onSrmTriggerAdded(LdmSrmTrigger ldmSrmTrigger);

	void onSrmDeleted(LdmSrm ldmSrm);

	void onSsmUpdated(LdmSsm ldmSsm);

	void onEventAdded(LdmEvent ldmEvent);

	void onEventUpdated(LdmEvent ldmEvent);

}

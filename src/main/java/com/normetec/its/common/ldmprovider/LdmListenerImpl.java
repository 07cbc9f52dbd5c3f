/*
 * Implements every ILdmListener callback with an empty body. A subclass can override only the
 * notifications it cares about, and the rest silently do nothing.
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
 * The class is not abstract, so it can also be used directly as a listener that ignores every
 * change. Because the interface has no default methods, any method added to ILdmListener needs an
 * empty body here as well, or this class stops compiling.
 */
public class LdmListenerImpl implements ILdmListener  {

	@Override
	public void onEventTriggerUpdated(LdmEventTrigger eventtrigger) {}

	@Override
	public void onEventTriggerAdded(LdmEventTrigger eventtrigger) {}

	@Override
	public void onEventTriggerDeleted(LdmEventTrigger eventtrigger) {}

	/**
	 * These are trigger deletions for SRM, SSM, POI and IVI. Parameter names differ from the
	 * interface's, which Java allows because only the types must match.
	 */
	@Override
	public void onSrmTriggerDeleted(LdmSrmTrigger srm) {}

	@Override
	public void onSsmTriggerDeleted(LdmSsmTrigger ssm) {}

	@Override
	public void onPoiTriggerDeleted(LdmPoiTrigger poi) {}

	@Override
	public void onIviTriggerDeleted(LdmIviTrigger ivi) {}

	@Override
	public void onSrmTriggerAdded(LdmSrmTrigger srm) {}

	@Override
	public void onSsmTriggerAdded(LdmSsmTrigger ssm) {}

	@Override
	public void onPoiTriggerAdded(LdmPoiTrigger poi) {}

	@Override
	public void onIviTriggerAdded(LdmIviTrigger ivi) {}

	@Override
	public void onSrmTriggerUpdated(LdmSrmTrigger srm) {}

	@Override
	public void onSsmTriggerUpdated(LdmSsmTrigger ssm) {}

	@Override
	public void onPoiTriggerUpdated(LdmPoiTrigger poi) {}

	@Override
	public void onIviTriggerUpdated(LdmIviTrigger ivi) {}

	/**
	 * The object-level callbacks follow in three blocks: added, then deleted, then updated. Each
	 * block covers event, SRM, SSM, POI and IVI in that order.
	 */
	@Override
	public void onEventAdded(LdmEvent event) {}

	@Override
	public void onSrmAdded(LdmSrm srm) {}

	@Override
	public void onSsmAdded(LdmSsm ssm) {}

	@Override
	public void onPoiAdded(LdmPoi poi) {}

	@Override
	public void onIviAdded(LdmIvi ivi) {}

	@Override
	public void onEventDeleted(LdmEvent event) {}

	@Override
	public void onSrmDeleted(LdmSrm srm) {}

	@Override
	public void onSsmDeleted(LdmSsm ssm) {}

	@Override
	public void onPoiDeleted(LdmPoi poi) {}

	@Override
	public void onIviDeleted(LdmIvi ivi) {}

	@Override
	public void onEventUpdated(LdmEvent event) {}

	@Override
	public void onSrmUpdated(LdmSrm srm) {}

	@Override
	public void onSsmUpdated(LdmSsm ssm) {}

	@Override
	public void onPoiUpdated(LdmPoi poi) {}

	@Override
	public void onIviUpdated(LdmIvi ivi) {}

	/**
	 * The intersection callbacks receive the LdmTopo describing the intersection, and all three
	 * are no-ops here.
	 */
	@Override
	public void onIntersectionAdded(LdmTopo ldmTopo) {}

	@Override
	public void onIntersectionUpdated(LdmTopo ldmTopo) {}

	@Override
	public void onIntersectionDeleted(LdmTopo ldmTopo) {}

	@Override
	public void onStationUpdated(LdmStation ldmStation) {}

	/**
	 * Overriding this callback does not change onStationUpdated, and the reverse also holds,
	 * because the two are independent methods.
	 */
	@Override
	public void onLocalStationUpdated(LdmStation localStation) {}

	@Override
	public void onStationAdded(LdmStation ldmStation) {}

	/**
	 * An override calling super gets nothing from it, because every body in this class is empty.
	 */
	@Override
	public void onStationDeleted(LdmStation ldmStation) {}

}

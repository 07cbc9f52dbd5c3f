/*
 * Builds the Gson instance that turns action beans into JSON, overriding Gson's default handling
 * for eight types. The five bean enums are written as their ordinal, so the number sent depends on
 * declaration order. A constant declared third goes out as 2, and reordering or inserting
 * constants changes what the receiver reads. The ETSI types and IviLaneStatus are written as
 * whatever getValue returns, which does not depend on declaration order. Only serializers are
 * registered, so this configuration shapes output only, and unlisted types keep Gson's defaults.
 */
package com.tallevio.its.intercorlog;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.ivi.IviLaneStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.Phase;
import com.tallevio.its.intercorlog.beans.PriorityRequestType;
import com.tallevio.its.intercorlog.beans.TurnDirection;
import com.tallevio.its.intercorlog.beans.WarningSound;

import java.lang.reflect.Type;

public class ActionGsonBuilder {

	public static Gson create() {
		return new GsonBuilder()
				.registerTypeAdapter(HmiPriority.class, new JsonSerializer<HmiPriority>() {
					// ctx.serialize of the int produces a JSON number, for example 0 for the first
					// declared constant.
					@Override public JsonElement serialize(HmiPriority p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.ordinal()); }
				}).registerTypeAdapter(Phase.class, new JsonSerializer<Phase>() {
					@Override public JsonElement serialize(Phase p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.ordinal()); }
				}).registerTypeAdapter(PriorityRequestType.class, new JsonSerializer<PriorityRequestType>() {
					@Override public JsonElement serialize(PriorityRequestType p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.ordinal()); }
				}).registerTypeAdapter(TurnDirection.class, new JsonSerializer<TurnDirection>() {
					@Override public JsonElement serialize(TurnDirection p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.ordinal()); }
				}).registerTypeAdapter(WarningSound.class, new JsonSerializer<WarningSound>() {
					@Override public JsonElement serialize(WarningSound p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.ordinal()); }
				}).registerTypeAdapter(EtsiTypes.DangerousGoodsBasic.class, new JsonSerializer<EtsiTypes.DangerousGoodsBasic>() {
					// getValue's result goes back through the context, so it is serialized by the
					// rules for its own type.
					@Override public JsonElement serialize(EtsiTypes.DangerousGoodsBasic p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.getValue()); }
				}).registerTypeAdapter(EtsiTypes.TrafficRule.class, new JsonSerializer<EtsiTypes.TrafficRule>() {
					@Override public JsonElement serialize(EtsiTypes.TrafficRule p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.getValue()); }
				}).registerTypeAdapter(IviLaneStatus.class, new JsonSerializer<IviLaneStatus>() {
					@Override public JsonElement serialize(IviLaneStatus p, Type t, JsonSerializationContext ctx) { return ctx.serialize(p.getValue()); }
				})
				.create();
	}
}

/*
 * Builds the JSON-RPC 2.0 requests sent to the GLS-LDM server, with one static factory per method
 * name. Each factory fills the named parameters either from LDM objects through Converter or from
 * plain IDs. Every request gets its ID from one static counter, so IDs stay distinct across all
 * clients and subscribers in the process, which lets GlsLdmClient and LdmSubscriber match each
 * reply to its request.
 */
package com.normetec.its.common.glsldmclient;

import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmSrm;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class RequestBuilder
{

	public static JSONRPC2Request buildCreateDenmTriggerRequest(LdmEvent p_event)
	{
		// The converted event object is the whole parameter set, unlike the batch form, which
		// nests the events in an array.
		JSONRPC2Request request = new JSONRPC2Request("denmtrigger", nextInternalRequestId());
		JSONObject denmtrigger = Converter.convertEvent(p_event);
		request.setNamedParams(denmtrigger);
		return request;
	}

	public static JSONRPC2Request buildCreateDenmTriggersRequest(List<LdmEvent> p_events)
	{
		return buildCreateDenmTriggersRequest(p_events, false);
	}

	public static JSONRPC2Request buildCreateDenmTriggersRequest(List<LdmEvent> p_events, boolean p_rwwe)
	{
		// Parameters are {events: [...], rwwe: flag}; events keep the list order, and an empty
		// list still sends an empty array.
		JSONRPC2Request request = new JSONRPC2Request("denmtriggers", nextInternalRequestId());

		JSONArray timers = new JSONArray();
		for (LdmEvent event : p_events)
		{
			timers.add(Converter.convertEvent(event));
		}

		JSONObject denmtriggers = new JSONObject();
		denmtriggers.put("events", timers);
		denmtriggers.put("rwwe", p_rwwe);

		request.setNamedParams(denmtriggers);
		return request;
	}

	public static JSONRPC2Request buildCancelDenmTriggerRequest(long p_originatingStationId, long p_sequenceNumber)
	{
		JSONRPC2Request request = new JSONRPC2Request("denmcancel", nextInternalRequestId());
		JSONObject denmcancel = new JSONObject();
		denmcancel.put("originatingStationID", p_originatingStationId);
		denmcancel.put("sequenceNumber", p_sequenceNumber);
		request.setNamedParams(denmcancel);
		return request;
	}

	public static JSONRPC2Request buildCreateIviTriggerRequest(LdmIvi p_ivi)
	{
		JSONRPC2Request request = new JSONRPC2Request("ivitrigger", nextInternalRequestId());

		JSONObject ivitrigger = new JSONObject();
		ivitrigger.put("ivi", Converter.convertIvi(p_ivi));
		// Radius and repetition duration are sent only when positive; a zero or negative value
		// leaves the key out entirely.
		if (p_ivi.getDestAreaRadius() > 0)
		{
			ivitrigger.put("destAreaRadius", p_ivi.getDestAreaRadius());
		}
		if (p_ivi.getRepetitionDuration() > 0)
		{
			ivitrigger.put("repetitionDuration", p_ivi.getRepetitionDuration());
		}

		request.setNamedParams(ivitrigger);
		return request;
	}

	public static JSONRPC2Request buildCancelIviTriggerRequest(long p_providerId, long p_id)
	{
		JSONRPC2Request request = new JSONRPC2Request("ivicancel", nextInternalRequestId());
		JSONObject ivicancel = new JSONObject();
		ivicancel.put("providerId", p_providerId);
		ivicancel.put("id", p_id);
		request.setNamedParams(ivicancel);
		return request;
	}

	public static JSONRPC2Request buildLdmListRequest()
	{
		// No parameters; GlsLdmClient.list parses the reply's result as the whole LDM.
		return new JSONRPC2Request("ldm", nextInternalRequestId());
	}

	public static JSONRPC2Request buildSubscribeRequest()
	{
		// Its ID is the one every subscription reply must echo.
		return new JSONRPC2Request("subscribe", nextInternalRequestId());
	}
	
	public static JSONRPC2Request buildSetPropertyRequest(GlsLdmClientV2.Property property, Object value)
	{
		JSONRPC2Request request = new JSONRPC2Request("setproperty", nextInternalRequestId());
		// The Property object builds the parameter object for the given value itself.
		request.setNamedParams(property.json(value));
		return request;
	}
	
	public static JSONRPC2Request buildSetPropertiesRequest(Map<GlsLdmClientV2.Property, Object> properties)
	{
		JSONRPC2Request request = new JSONRPC2Request("setproperties", nextInternalRequestId());
		
		JSONArray jspr = new JSONArray();
		// One array entry per map key, in the map's iteration order.
		for(Map.Entry<GlsLdmClientV2.Property, Object> entry : properties.entrySet())
		{
			jspr.add(entry.getKey().json(entry.getValue()));
		}

		JSONObject params = new JSONObject();
		params.put("properties", jspr);
		
		request.setNamedParams(params);
		return request;
	}

	public static JSONRPC2Request buildCreatePoiTriggerRequest(LdmPoi p_poi)
	{
		JSONRPC2Request request = new JSONRPC2Request("poitrigger", nextInternalRequestId());

		JSONObject ivitrigger = new JSONObject();
		ivitrigger.put("poi", Converter.convertPoi(p_poi));
		// Same optional-field rule as for IVI triggers.
		if (p_poi.getDestAreaRadius() > 0)
		{
			ivitrigger.put("destAreaRadius", p_poi.getDestAreaRadius());
		}
		if (p_poi.getRepetitionDuration() > 0)
		{
			ivitrigger.put("repetitionDuration", p_poi.getRepetitionDuration());
		}

		request.setNamedParams(ivitrigger);
		return request;
	}

	public static JSONRPC2Request buildCancelPoiTriggerRequest(long p_providerId, long p_id)
	{
		JSONRPC2Request request = new JSONRPC2Request("poicancel", nextInternalRequestId());
		JSONObject ivicancel = new JSONObject();
		ivicancel.put("providerId", p_providerId);
		ivicancel.put("id", p_id);
		request.setNamedParams(ivicancel);
		return request;
	}

	public static JSONRPC2Request buildCreateSrmTriggerRequest(LdmSrm p_srm)
	{
		JSONRPC2Request request = new JSONRPC2Request("srmtrigger", nextInternalRequestId());

		JSONObject srmtrigger = new JSONObject();
		srmtrigger.put("srm", Converter.convertSrm(p_srm));

		request.setNamedParams(srmtrigger);
		return request;
	}

	public static JSONRPC2Request buildCancelSrmTriggerRequest(long p_requestorId)
	{
		JSONRPC2Request request = new JSONRPC2Request("srmcancel", nextInternalRequestId());
		JSONObject srmcancel = new JSONObject();
		srmcancel.put("requestorId", p_requestorId);
		request.setNamedParams(srmcancel);
		return request;
	}

	/**
	 * Sends empty parameters, in contrast to the form that takes a requestorId.
	 */
	public static JSONRPC2Request buildCancelSrmTriggerRequest()
	{
		JSONRPC2Request request = new JSONRPC2Request("srmcancel", nextInternalRequestId());
		JSONObject srmcancel = new JSONObject();
		request.setNamedParams(srmcancel);
		return request;
	}

	/**
	 * Starts at 0, so the first ID handed out is 1.
	 */
	private static long internalRequestId = 0;

	/**
	 * Synchronized so that concurrent builders never get the same value from the pre-increment.
	 */
	private static synchronized long nextInternalRequestId()
	{
		return ++internalRequestId;
	}
}

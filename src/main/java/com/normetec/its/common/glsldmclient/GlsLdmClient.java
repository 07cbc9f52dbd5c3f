/*
 * Sends JSON-RPC 2.0 requests to a GLS-LDM server over a TcpLayer and turns the replies into
 * results for the ILdmProvider interface. Each operation that talks to the server builds its
 * request with RequestBuilder and passes it to the private request method. That method sends the
 * request, checks that the reply carries the same ID, raises any JSON-RPC error and records a
 * failure category in lastError, which getError returns. The list call parses the returned LDM and
 * caches it with a timestamp, and getActualLdm uses that timestamp to decide whether the cache is
 * still fresh. Trigger and cancel operations accept only the string result "ok" and turn anything
 * else into a RuntimeException.
 */
package com.normetec.its.common.glsldmclient;

import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.ldmprovider.TcpLayer;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.time.ITimeProvider;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Client de communication avec une instance GLS-LDM.<br>
 * Usage : <br>
 * - Recuperation du LDM actuel : {@link #list()}<br>
 * - Creation d'un evenement : {@link #createEvents(List)} et {@link #createEvent(LdmEvent)} <br>
 * - Suppression d'un evenement : {@link #deleteEvent(LdmEvent)} <br>
 * - Creation d'un evenement IVI {@link #createIvi(LdmIvi)} <br>
 * - Suppression d'un evenement IVI {@link #deleteIvi(LdmIvi)} <br>
 */
public class GlsLdmClient implements ILdmProvider
{
    /**
     * Single transport used for every request this client sends; close releases it.
     */
    private TcpLayer tcp;
    /**
     * LDM from the latest list call, or null if that call failed or its reply did not parse.
     */
    private Ldm lastLdm;
    /**
     * Time of the latest list call, read from timeProvider, set whether or not the call produced
     * an LDM.
     */
    private long lastLdmDate;
    /**
     * Freshness window in milliseconds used by getActualLdm.
     */
    private static final int LDM_VALIDITY = 5000;
    /**
     * Category of the latest failure seen by request or by LDM parsing in list; it starts as null
     * and is only ever overwritten with another category.
     */
    private LdmError lastError = null;
    protected ILogger logger;
    protected ITimeProvider timeProvider;

    public GlsLdmClient(String host, int port, ILogger logger, ITimeProvider timeProvider)
    {
        // Only the host, port and logger are handed to the transport; how and when it connects is
        // left to TcpLayer.
        tcp = new TcpLayer(host, port, logger);
        this.logger = logger;
        this.timeProvider = timeProvider;
    }

    /**
     * Fetches the whole LDM with an ldm request; a transport or protocol failure is logged and
     * yields null rather than an exception, with its category already stored in lastError by
     * request.
     */
    @Override
    public Ldm list()
    {
        Object jsonLdm = null;

        try
        {
        	JSONRPC2Request request = RequestBuilder.buildLdmListRequest();
            jsonLdm = request(request);
        }
        catch (Exception e)
        {
            logger.error("Exception : " + e.getClass().getSimpleName() + " : " + e.getMessage(), e);
            jsonLdm = null;
        }

        Ldm ldm = null;
        if (jsonLdm != null)
        {
            try
            {
                // The result is cast to JSONObject inside this try, so a non-object reply fails
                // here and is recorded as LDM_PARSE_ERROR, as is any failure while parsing,
                // attaching the raw JSON or updating connected lanes.
                ldm = Converter.parseLdm((JSONObject) jsonLdm);
                ldm.setJson((JSONObject) jsonLdm);
                ldm.updateConnectedLanes();
            }
            catch (Exception e)
            {
            	lastError = LdmError.LDM_PARSE_ERROR;
            }
        }

        // Cache and timestamp are replaced on every call, failures included, so a failed list
        // makes getActualLdm return null at once instead of an older LDM.
        lastLdm = ldm;
        lastLdmDate = timeProvider.timeInMillis();

        return ldm;
    }

    /**
     * Returns the cached LDM only while it is younger than LDM_VALIDITY: listed at 10000 ms, a
     * call at 14999 ms returns it (4999 < 5000) and a call at 15000 ms returns null. Before any
     * list, lastLdm is null, so null is returned either way.
     */
    @Override
    public Ldm getActualLdm()
    {
        if (timeProvider.timeInMillis() - lastLdmDate < LDM_VALIDITY)
        {
            return lastLdm;
        }
        else
        {
            return null;
        }
    }

    /**
     * Cree un evenant
     * 
     * @param p_event
     *            evenement a creer
     * @return eventId de l'evenement cree
     */
    @Override
    public long createEvent(LdmEvent p_event)
    {
        // The RuntimeExceptions thrown below for a non-"ok" or non-String result are caught by the
        // catch of this try and wrapped once more, so callers receive a RuntimeException whose
        // message starts with "Erreur create event : " followed by the inner message.
        try
        {
            JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggerRequest(p_event);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("Event created successfully ! " + p_event);
                    // The returned ID is the sequence number the caller set on the event, not a
                    // value read from the reply.
                    return p_event.getSequenceNumber();
                }
                else
                {
                    throw new RuntimeException("Failed to create event : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
            }

        }
        catch (Exception e)
        {

            throw new RuntimeException("Erreur create event : " + e.getMessage(), e);
        }

    }

    /**
     * Cree plusieurs evenements
     * 
     * @param p_events
     *            liste d'evenements a creer
     */
    @Override
    public void createEvents(List<LdmEvent> p_events)
    {
        // Delegates with rwwe disabled.
        createEvents(p_events, false);
    }

    /**
     * Cree plusieurs evenements
     * 
     * @param p_events
     *            liste d'evenements a creer
     * @param p_rwwe
     *            si true active le rwwe
     */
    public void createEvents(List<LdmEvent> p_events, boolean p_rwwe)
    {
        try
        {
            // All events go in one denmtriggers request, so the server answers once for the whole
            // list and a failure is not tied to any single event.
            JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggersRequest(p_events, p_rwwe);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("Events created successfully ! " + p_events);
                }
                else
                {
                    throw new RuntimeException("Failed to create events : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
            }

        }
        catch (Exception e)
        {

            throw new RuntimeException("Erreur create events : " + e.getMessage(), e);
        }

    }

    /**
     * Supprime un evenement
     * 
     * @param p_denmTrigger
     *            Evenement a supprimer
     */
    @Override
    public void deleteEvent(LdmEvent p_denmTrigger)
    {
        try
        {
            JSONRPC2Request request;
            {
                // The event is identified by its originating station ID and sequence number only;
                // none of its other fields are sent.
                request = RequestBuilder.buildCancelDenmTriggerRequest(p_denmTrigger.getOriginatingStationId(),
                        p_denmTrigger.getSequenceNumber());
            }
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("Event deleted successfully ! ");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            // Unlike the create methods, the wrapper message does not repeat the cause's message;
            // the cause is reachable only through getCause.
            throw new RuntimeException("Error delete event : ", e);
        }
    }

    /**
     * Cree un evenement IVI
     * 
     * @param p_ivi
     * @return id du trigger cree
     */
    @Override
    public long createIvi(LdmIvi p_ivi)
    {
        try
        {
            JSONRPC2Request request = RequestBuilder.buildCreateIviTriggerRequest(p_ivi);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("Ivi created successfully ! " + p_ivi);
                    // Returns the IVI ID set by the caller; the reply itself carries only "ok".
                    return p_ivi.getId();
                }
                else
                {
                    throw new RuntimeException("Failed to create ivi : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
            }

        }
        catch (Exception e)
        {

            throw new RuntimeException("Erreur create ivi : " + e.getMessage(), e);
        }

    }

    /**
     * supprime un evenement IVI
     * 
     * @param p_ivi
     *            Evenement a supprimer
     */
    @Override
    public void deleteIvi(LdmIvi p_ivi)
    {
        try
        {
            JSONRPC2Request request;
            {
                // Cancellation is keyed on the provider ID and the IVI ID.
                request = RequestBuilder.buildCancelIviTriggerRequest(p_ivi.getProviderId(), p_ivi.getId());
            }
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("Ivi deleted successfully ! ");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error delete ivi : ", e);
        }
    }

    /**
     * Cree un POI
     * 
     * @param p_poi
     * @return id du trigger cree
     */
    @Override
    public long createPoi(LdmPoi p_poi)
    {
        try
        {
            JSONRPC2Request request = RequestBuilder.buildCreatePoiTriggerRequest(p_poi);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("POI created successfully ! " + p_poi);
                    // Returns the POI ID set by the caller, as createIvi does for IVIs.
                    return p_poi.getId();
                }
                else
                {
                    throw new RuntimeException("Failed to create poi : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
            }

        }
        catch (Exception e)
        {

            throw new RuntimeException("Erreur create poi : " + e.getMessage(), e);
        }

    }

    /**
     * supprime un POI
     * 
     * @param p_poi
     */
    @Override
    public void deletePoi(LdmPoi p_poi)
    {
        try
        {
            JSONRPC2Request request;
            {
                // POIs are cancelled by provider ID and POI ID, like IVIs.
                request = RequestBuilder.buildCancelPoiTriggerRequest(p_poi.getProviderId(), p_poi.getId());
            }
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("POI deleted successfully !");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error delete poi : ", e);
        }
    }

    /**
     * Ajoute un SRM
     * 
     * @param p_srm
     */
    @Override
    public void createSrm(LdmSrm p_srm)
    {
        // SRM creation returns no ID, so success shows only as the absence of an exception.
        try
        {
            JSONRPC2Request request;
            request = RequestBuilder.buildCreateSrmTriggerRequest(p_srm);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("SRM created successfully !");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error create SRM : ", e);
        }
    }

    /**
     * Supprime un SRM
     * 
     * @param p_requestorId
     */
    @Override
    public void cancelSrm(long p_requestorId)
    {
        try
        {
            JSONRPC2Request request;
            // Targets only the SRM of the given requestor ID.
            request = RequestBuilder.buildCancelSrmTriggerRequest(p_requestorId);
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("SRM " + p_requestorId + " cancelled successfully !");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error cancel SRM " + p_requestorId + " : ", e);
        }
    }

    /**
     * Supprime tous les SRM actifs
     */
    @Override
    public void cancelAllSrm()
    {
        try
        {
            JSONRPC2Request request;
            // The no-argument builder sends srmcancel with empty parameters, which is what sets
            // this call apart from cancelSrm.
            request = RequestBuilder.buildCancelSrmTriggerRequest();
            Object result = request(request);
            logger.log("Result : " + result);
            if (result instanceof String)
            {
                if (result.equals("ok"))
                {
                    LogFactory.getLog().log("SRMs cancelled successfully !");
                }
                else
                {
                    throw new RuntimeException("Echec requete : " + result);
                }
            }
            else
            {
                throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error cancel SRMs : ", e);
        }
    }

    /**
     * Builds the JSON text of a request without sending it; each call still takes a new request ID
     * from RequestBuilder's shared counter.
     */
    public static String buildCreateEventRequestJson(LdmEvent p_event)
    {
    	JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggerRequest(p_event);
        return request.toJSONString();
    }

    public static String buildCreateEventsRequestJson(List<LdmEvent> p_events)
    {
        // Same as the two-argument form with rwwe set to false.
        return buildCreateEventsRequestJson(p_events, false);
    }

    public static String buildCreateEventsRequestJson(List<LdmEvent> p_events, boolean p_rwwe)
    {
    	JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggersRequest(p_events, p_rwwe);
        return request.toJSONString();
    }

    public static String buildCreateIviRequestJson(LdmIvi p_ivi)
    {
    	JSONRPC2Request request = RequestBuilder.buildCreateIviTriggerRequest(p_ivi);
        return request.toJSONString();
    }

    public static String buildCreatePoiRequestJson(LdmPoi p_poi)
    {
    	JSONRPC2Request request = RequestBuilder.buildCreatePoiTriggerRequest(p_poi);
        return request.toJSONString();
    }

    // interne
    private Object request(JSONRPC2Request p_request) throws Exception
    {
        // Sends the request text, parses the reply and returns its result field, whose type the
        // callers then check. Each failure is sorted into an LdmError stored in lastError and then
        // rethrown unchanged, so callers get the exception and can later read its category through
        // getError.
        try
        {
            String responseString;
            String requestJson = p_request.toJSONString();

            logger.log("Execute request : " + requestJson);

            responseString = tcp.request(requestJson);
            JSONRPC2Response response = JSONRPC2Response.parse(responseString);
            // IDs are compared as strings so the check does not depend on which Number type the
            // parser creates for the reply ID; a mismatch is raised as a JSONRPC2Error and so
            // recorded as JSONRPC_ERROR.
            if (!p_request.getID().toString().equals(response.getID().toString()))
            {
                throw new JSONRPC2Error(JSONRPC2Error.INTERNAL_ERROR.getCode(),
                        "ReponseID and RequestID are different");
            }
            if (response.getError() != null)
            {
                // A server-side error object is thrown as is and is recorded as JSONRPC_ERROR by
                // the catch below.
                throw response.getError(); // TODO map error
            }
            return response.getResult();

        }
        catch (UnknownHostException e)
        {
        	// UnknownHostException, ConnectException and SocketTimeoutException are all
        	// IOException subclasses, so their catches must stay above the IOException one or the
        	// code would not compile.
        	lastError = LdmError.UNKNOWN_HOST;
            throw e;
        }
        catch (ConnectException e)
        {
        	lastError = LdmError.NO_PROCESS_LISTENING;
        	
        	if(e.getMessage() != null)
        	{
        		// The message text refines a refused connection: a message containing ENETUNREACH,
        		// EHOSTUNREACH or unreachable becomes HOST_UNREACHABLE, and anything else stays
        		// NO_PROCESS_LISTENING.
        		if(e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("EHOSTUNREACH") || e.getMessage().contains("unreachable"))
        		{
        			lastError = LdmError.HOST_UNREACHABLE;
        		}
        	}
        	
            throw e;
        }
        catch (RuntimeException e)
        {
        	// Any RuntimeException, including one raised inside the transport or the reply parser,
        	// counts as NO_RESPONSE.
        	lastError = LdmError.NO_RESPONSE;
            throw e;
        }
        catch (SocketTimeoutException e)
        {
        	// A read timeout is reported as NO_PROCESS_LISTENING here, while LdmSubscriber maps
        	// the same exception to HOST_UNREACHABLE.
        	lastError = LdmError.NO_PROCESS_LISTENING;
            throw e;
        }
        catch (IOException e)
        {
        	// Remaining I/O failures are IO_ERROR unless their message mentions unreachable.
        	lastError = LdmError.IO_ERROR;
        	
        	if(e.getMessage() != null)
        	{
        		if(e.getMessage().contains("unreachable"))
        		{
        			lastError = LdmError.HOST_UNREACHABLE;
        		}
        	}
        	
            throw e;
        }
        catch (JSONRPC2ParseException e)
        {
        	lastError = LdmError.JSON_PARSE_ERROR;
            throw e;
        }
        catch (JSONRPC2Error e)
        {
        	lastError = LdmError.JSONRPC_ERROR;
            throw e;
        }
        catch (Exception e)
        {
        	// Any other checked exception not listed above is UNKNOWN_ERROR.
        	lastError = LdmError.UNKNOWN_ERROR;
            throw e;
        }
    }

    @Override
    public void close()
    {
        tcp.close();
    }

	/**
	 * Returns the category of the latest recorded failure, which may be older than the most recent
	 * successful call.
	 */
	@Override
	public LdmError getError() 
	{
		return lastError;
	}

}

/*
 * Mirrors a remote local dynamic map and sends commands to it over JSON-RPC. Commands such as
 * creating or cancelling DENM, IVI, POI and SRM triggers, or setting vehicle properties, go out
 * synchronously through the TCP layer via the private request helper. That helper expects the
 * plain string "ok" back and records a categorised error on failure. The local mirror is fed by
 * the subscriber, which runs on its own thread with this object as its listener: a snapshot
 * replaces the map, and each incremental update is parsed, applied to the matching list and passed
 * on to every registered ILdmListener. Snapshot replacement, update handling and list() share the
 * object's monitor, so list() never copies a half-applied update, and start must run before join
 * or close.
 */
package com.normetec.its.common.glsldmclient;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.Ldm;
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
import com.normetec.its.common.ldmprovider.ILdmListener;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.ldmprovider.TcpLayer;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Implements both the provider contract used by callers and the subscriber's listener contract;
 * commands travel over tcp, while the subscriber is built separately from the same host and port.
 */
public class GlsLdmClientV2 implements ILdmProvider, LdmSubscriber.Listener {

	/**
	 * Request/response channel, used only by request() and closed by close().
	 */
	private TcpLayer tcp;
	/**
	 * Current mirror: null until the first snapshot arrives, replaced wholesale by each snapshot
	 * and changed in place by updates, always under the object's monitor.
	 */
	private Ldm ldm;
	private ILogger logger;
	/**
	 * Category of the most recent failure, written by request() on each failed call and through
	 * onErrorChanged; a successful request leaves it unchanged.
	 */
	private LdmError lastError = null;
	/**
	 * Thread running the subscriber; only assigned by start, so join and close require start to
	 * have been called first.
	 */
	private Thread t;

	/**
	 * Copy-on-write, so listeners can be added or removed from other threads while an update is
	 * being dispatched; each dispatch loop walks the list as it was when the loop began.
	 */
	private final List<ILdmListener> listeners = new CopyOnWriteArrayList<ILdmListener>();

	/**
	 * Given this object as its listener, so snapshots, updates and error changes come back through
	 * the callbacks implemented here.
	 */
	private LdmSubscriber subscriber;

	/**
	 * The subscriber is created here but does not run until start is called.
	 */
	public GlsLdmClientV2(String ip, int port, ILogger logger) {
		tcp = new TcpLayer(ip, port, logger);
		this.logger = logger;
		subscriber = new LdmSubscriber(ip, port, logger, this);
	}

	/**
	 * Each call replaces t, so join and close act only on the most recently started thread.
	 */
	public void start() {
		t = new Thread(subscriber);
		t.start();
	}

	/**
	 * Blocks the caller until the subscriber thread ends, for example after close has cancelled
	 * and interrupted it.
	 */
	public void join() throws InterruptedException {
		t.join();
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice per change.
	 */
	public void addLdmListener(ILdmListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes one occurrence only; a listener added twice stays registered once.
	 */
	public void removeLdmListener(ILdmListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized Ldm list() {
		if (ldm == null) {
			return null;
		}
		Ldm snapshot = new Ldm();
		snapshot.setLocalStation(ldm.getLocalStation());
		snapshot.setStations(new ArrayList<>(ldm.getStations()));
		snapshot.setEvents(new ArrayList<>(ldm.getEvents()));
		snapshot.setTopos(new ArrayList<>(ldm.getTopos()));
		snapshot.setEventTriggers(new ArrayList<>(ldm.getEventTriggers()));
		snapshot.setIvis(new ArrayList<>(ldm.getIvis()));
		snapshot.setIviTriggers(new ArrayList<>(ldm.getIviTriggers()));
		snapshot.setPois(new ArrayList<>(ldm.getPois()));
		snapshot.setPoiTriggers(new ArrayList<>(ldm.getPoiTriggers()));
		snapshot.setSrms(new ArrayList<>(ldm.getSrms()));
		snapshot.setSrmTriggers(new ArrayList<>(ldm.getSrmTriggers()));
		snapshot.setSsms(new ArrayList<>(ldm.getSsms()));
		snapshot.setSsmTriggers(new ArrayList<>(ldm.getSsmTriggers()));
		// Only run here, on the copy; the update handlers never call it on the mirror.
		snapshot.updateConnectedLanes();
		return snapshot;
	}

	@Override
	public Ldm getActualLdm() {
		// Same copy as list(), so also null before the first snapshot.
		return list();
	}

	@Override
	public long createEvent(LdmEvent e) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggerRequest(e);
			Object result = request(request);
			logger.log("Result : " + result);
			// The server must answer with a JSON string, and only "ok" counts as success. Example:
			// a reply of "busy" throws "Failed to create event : busy", which the catch below
			// wraps once more, so the message carries both prefixes.
			if (!(result instanceof String)) {
				throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Failed to create event : " + result);
			} else {
				LogFactory.getLog().log("Event created successfully ! " + e);
			}
		} catch (Exception err) {
			// Also catches the checks' own exceptions, so the caller always sees a single wrapping
			// RuntimeException whose cause is a transport, JSON-RPC or validation error.
			throw new RuntimeException("Erreur create event : " + err.getMessage(), err);
		}
		return e.getSequenceNumber();
	}

	@Override
	public void createEvents(List<LdmEvent> events) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCreateDenmTriggersRequest(events);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Failed to create events : " + result);
			} else {
				LogFactory.getLog().log("Events created successfully ! " + events);
			}
		} catch (Exception err) {
			throw new RuntimeException("Erreur create events : " + err.getMessage(), err);
		}
	}

	@Override
	public void deleteEvent(LdmEvent denmTrigger) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCancelDenmTriggerRequest(denmTrigger.getOriginatingStationId(), denmTrigger.getSequenceNumber());
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("Event deleted successfully ! ");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error delete event : ", err);
		}
	}

	@Override
	public long createIvi(LdmIvi ivi) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCreateIviTriggerRequest(ivi);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Failed to create ivi : " + result);
			} else {
				LogFactory.getLog().log("Ivi created successfully ! " + ivi);
			}
		} catch (Exception err) {
			throw new RuntimeException("Erreur create ivi : " + err.getMessage(), err);
		}
		return ivi.getId();
	}

	@Override
	public void deleteIvi(LdmIvi ivi) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCancelIviTriggerRequest(ivi.getProviderId(), ivi.getId());
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("Ivi deleted successfully ! ");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error delete ivi : ", err);
		}
	}

	@Override
	public long createPoi(LdmPoi poi) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCreatePoiTriggerRequest(poi);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Incompatible response type (String expected) : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Failed to create poi : " + result);
			} else {
				LogFactory.getLog().log("POI created successfully ! " + poi);
			}
		} catch (Exception err) {
			throw new RuntimeException("Erreur create poi : " + err.getMessage(), err);
		}
		return poi.getId();
	}

	@Override
	public void deletePoi(LdmPoi poi) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCancelPoiTriggerRequest(poi.getProviderId(), poi.getId());
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("POI deleted successfully !");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error delete poi : ", err);
		}
	}

	@Override
	public void createSrm(LdmSrm srm) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCreateSrmTriggerRequest(srm);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("SRM created successfully !");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error create SRM : ", err);
		}
	}

	@Override
	public void cancelSrm(long vehicleId) {
		try {
			JSONRPC2Request request = RequestBuilder.buildCancelSrmTriggerRequest(vehicleId);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("SRM " + vehicleId + " cancelled successfully !");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error cancel SRM " + vehicleId + " : ", err);
		}
	}

	@Override
	public void cancelAllSrm() {
		try {
			JSONRPC2Request request = RequestBuilder.buildCancelSrmTriggerRequest();
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Echec requete : " + result);
			} else {
				LogFactory.getLog().log("SRMs cancelled successfully !");
			}
		} catch (Exception err) {
			throw new RuntimeException("Error cancel SRMs : ", err);
		}
	}

	/**
	 * Sets one vehicle property and expects "ok". Unlike the trigger commands, a failure is logged
	 * here and rethrown as a RuntimeException carrying only the message, without the original
	 * cause.
	 */
	public void setProperty(Property property, Object value) {
		try {
			JSONRPC2Request request = RequestBuilder.buildSetPropertyRequest(property, value);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof String)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else if (!result.equals("ok")) {
				throw new RuntimeException("Unexpected result : " + result);
			} else {
				LogFactory.getLog().log("Property set successfully ! ");
			}
		} catch (Exception err) {
			logger.error("Cannot set property : ", err);
			throw new RuntimeException("Erreur : " + err.getMessage());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setProperties(Map<Property, Object> properties) {
		try {
			JSONRPC2Request request = RequestBuilder.buildSetPropertiesRequest(properties);
			Object result = request(request);
			logger.log("Result : " + result);
			if (!(result instanceof JSONArray)) {
				throw new RuntimeException("Type de reponse JSON incompatible : " + result.getClass());
			} else {
				// The double cast lets the raw array be iterated as JSONObjects; an element that
				// isn't a JSONObject fails with ClassCastException here and ends up wrapped in a
				// RuntimeException.
				for (JSONObject response : (Iterable<JSONObject>) (Iterable) (JSONArray) result) {
					// valueOf throws IllegalArgumentException for a name that isn't a Property
					// constant, which aborts the loop with the map only partly rewritten.
					Property property = Property.valueOf(response.get("name").toString());
					// A missing "ok" entry throws on toString, while any text other than "true",
					// ignoring case, counts as a failure.
					boolean ok = Boolean.parseBoolean(response.get("ok").toString());
					if (ok) {
						properties.remove(property);
					} else {
						properties.put(property, response.get("message"));
					}
				}
				// Properties the reply never mentions keep their original value and also count as
				// failed.
				if (!properties.isEmpty()) {
					throw new SetPropertiesException("Some properties failed", properties);
				}
			}
		} catch (Exception err) {
			logger.error("Cannot set properties : ", err);
			// SetPropertiesException is rethrown as is so the caller keeps the failed map; every
			// other error loses its type and cause.
			if (err instanceof SetPropertiesException) {
				throw (SetPropertiesException) err;
			} else {
				throw new RuntimeException("Erreur : " + err.getMessage());
			}
		}
	}

	@Override
	public void close() {
		tcp.close();

		subscriber.cancel();
		t.interrupt();
	}

	@Override
	public synchronized void onSnapshotReceived(Ldm ldm) {
		this.ldm = ldm;
	}

	/**
	 * The local station accepts only updates; add or delete throws, and onUpdateReceived catches
	 * and logs that. The new station replaces the old one outright, without the field carry-over
	 * that other stations get.
	 */
	private void manageLocalAction(Action action, JSONObject update) {
		if (action != Action.update) {
			throw new RuntimeException("Action " + action + " not managed for local station");
		}
		LdmStation station = Converter.parseStation((JSONObject) update.get("local"));
		ldm.setLocalStation(station);
		for (ILdmListener listener : listeners) {
			listener.onLocalStationUpdated(station);
		}
	}

	/**
	 * Stations are keyed by id. Add appends without checking for an existing id, so a repeated add
	 * leaves two entries, and a later update or delete then removes both.
	 */
	private void manageStationAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmStation addedStation = Converter.parseStation((JSONObject) update.get("station"));
			ldm.getStations().add(addedStation);
			for (ILdmListener listener : listeners) {
				listener.onStationAdded(addedStation);
			}
			break;
		case update:
			LdmStation newStation = Converter.parseStation((JSONObject) update.get("station"));

			// Keeps the path history and vehicle role of the replaced station when the update lacks them
			boolean updated = removeIf(ldm.getStations(), new Predicate<LdmStation>() {
				@Override
				public boolean test(LdmStation station) {
					if (station.getId() == newStation.getId()) {
						if (newStation.getPathHistory() == null && station.getPathHistory() != null) {
							newStation.setPathHistory(station.getPathHistory());
						}
						if (newStation.getVehicleRole() == null && station.getVehicleRole() != null) {
							newStation.setVehicleRole(station.getVehicleRole());
						}
						return true;
					}
					return false;
				}
			});
			// An update for an unknown id throws before anything changes, so the mirror stays as
			// it was and the error is only logged.
			if (!updated) {
				throw new RuntimeException("Trying to update a station that doesn't exist");
			}
			ldm.getStations().add(newStation);
			for (ILdmListener listener : listeners) {
				listener.onStationUpdated(newStation);
			}
			break;
		case delete:
			// Numeric fields are read through toString, so either a JSON number or a numeric
			// string parses.
			final long id = Long.parseLong(update.get("id").toString());
			// Unlike update, a delete for an unknown id is silently ignored. Listeners are told
			// from inside the predicate, before removeIf takes the element out of the list.
			removeIf(ldm.getStations(), new Predicate<LdmStation>() {
				@Override
				public boolean test(LdmStation station) {
					boolean deleted = false;
					if (station.getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onStationDeleted(station);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for station");
		}
	}

	/**
	 * Events are keyed by the pair of originating station id and sequence number. Update and
	 * delete follow the same remove-then-append and notify-inside-predicate pattern as stations,
	 * without the field carry-over.
	 */
	private void manageEventAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmEvent addedEvent = Converter.parseEvent((JSONObject) update.get("event"));
			ldm.getEvents().add(addedEvent);
			for (ILdmListener listener : listeners) {
				listener.onEventAdded(addedEvent);
			}
			break;
		case update:
			LdmEvent newEvent = Converter.parseEvent((JSONObject) update.get("event"));
			boolean updated = removeIf(ldm.getEvents(), new Predicate<LdmEvent>() {
				@Override
				public boolean test(LdmEvent event) {
					return (event.getOriginatingStationId() == newEvent.getOriginatingStationId()
							&& event.getSequenceNumber() == newEvent.getSequenceNumber());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update an event that doesn't exist");
			}
			ldm.getEvents().add(newEvent);
			for (ILdmListener listener : listeners) {
				listener.onEventUpdated(newEvent);
			}
			break;
		case delete:
			// The delete message uses camelCase key names here, unlike the lowercase "providerid"
			// used for IVI and POI deletes.
			final long originatingStationId = Long.parseLong(update.get("originatingStationId").toString());
			final long sequenceNumber = Long.parseLong(update.get("sequenceNumber").toString());
			removeIf(ldm.getEvents(), new Predicate<LdmEvent>() {
				@Override
				public boolean test(LdmEvent event) {
					boolean deleted = false;
					if (event.getOriginatingStationId() == originatingStationId
							&& event.getSequenceNumber() == sequenceNumber) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onEventDeleted(event);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for event");
		}
	}

	/**
	 * IVIs are keyed by provider id together with IVI id, so equal ids from different providers
	 * are separate entries.
	 */
	private void manageIviAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmIvi addedIvi = Converter.parseIvi((JSONObject) update.get("ivi"));
			ldm.getIvis().add(addedIvi);
			for (ILdmListener listener : listeners) {
				listener.onIviAdded(addedIvi);
			}
			break;
		case update:
			LdmIvi newIvi = Converter.parseIvi((JSONObject) update.get("ivi"));
			boolean updated = removeIf(ldm.getIvis(), new Predicate<LdmIvi>() {
				@Override
				public boolean test(LdmIvi ivi) {
					return (ivi.getProviderId() == newIvi.getProviderId() && ivi.getId() == newIvi.getId());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update an ivi that doesn't exist");
			}
			ldm.getIvis().add(newIvi);
			for (ILdmListener listener : listeners) {
				listener.onIviUpdated(newIvi);
			}
			break;
		case delete:
			// Both ids must be present; a missing key throws on toString, and the update is
			// dropped with a log entry.
			final long id = Long.parseLong(update.get("id").toString());
			final long providerid = Long.parseLong(update.get("providerid").toString());
			removeIf(ldm.getIvis(), new Predicate<LdmIvi>() {
				@Override
				public boolean test(LdmIvi ivi) {
					boolean deleted = false;
					if (ivi.getProviderId() == providerid && ivi.getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onIviDeleted(ivi);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for ivi");
		}
	}

	/**
	 * IVI triggers are keyed by the provider id and id of the IVI they wrap, so a trigger and its
	 * IVI share the same key.
	 */
	private void manageIviTriggerAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmIviTrigger addedIviTrigger = Converter.parseIviTrigger((JSONObject) update.get("ivitrigger"));
			ldm.getIviTriggers().add(addedIviTrigger);
			for (ILdmListener listener : listeners) {
				listener.onIviTriggerAdded(addedIviTrigger);
			}
			break;
		case update:
			LdmIviTrigger newIvi = Converter.parseIviTrigger((JSONObject) update.get("ivitrigger"));
			boolean updated = removeIf(ldm.getIviTriggers(), new Predicate<LdmIviTrigger>() {
				@Override
				public boolean test(LdmIviTrigger ivi) {
					return (ivi.getIvi().getProviderId() == newIvi.getIvi().getProviderId()
							&& ivi.getIvi().getId() == newIvi.getIvi().getId());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update an ivitrigger that doesn't exist");
			}
			ldm.getIviTriggers().add(newIvi);
			for (ILdmListener listener : listeners) {
				listener.onIviTriggerUpdated(newIvi);
			}
			break;
		case delete:
			final long id = Long.parseLong(update.get("id").toString());
			final long providerid = Long.parseLong(update.get("providerid").toString());
			removeIf(ldm.getIviTriggers(), new Predicate<LdmIviTrigger>() {
				@Override
				public boolean test(LdmIviTrigger iviTrigger) {
					boolean deleted = false;
					if (iviTrigger.getIvi().getProviderId() == providerid && iviTrigger.getIvi().getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onIviTriggerDeleted(iviTrigger);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for ivitrigger");
		}
	}

	/**
	 * POIs are keyed by provider id together with POI id.
	 */
	private void managePoiAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmPoi addedPoi = Converter.parsePoi((JSONObject) update.get("poi"));
			ldm.getPois().add(addedPoi);
			for (ILdmListener listener : listeners) {
				listener.onPoiAdded(addedPoi);
			}
			break;
		case update:
			LdmPoi newPoi = Converter.parsePoi((JSONObject) update.get("poi"));
			boolean updated = removeIf(ldm.getPois(), new Predicate<LdmPoi>() {
				@Override
				public boolean test(LdmPoi poi) {
					return (poi.getProviderId() == newPoi.getProviderId() && poi.getId() == newPoi.getId());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a poi that doesn't exist");
			}
			ldm.getPois().add(newPoi);
			for (ILdmListener listener : listeners) {
				listener.onPoiUpdated(newPoi);
			}
			break;
		case delete:
			final long id = Long.parseLong(update.get("id").toString());
			final long providerid = Long.parseLong(update.get("providerid").toString());
			removeIf(ldm.getPois(), new Predicate<LdmPoi>() {
				@Override
				public boolean test(LdmPoi poi) {
					boolean deleted = false;
					if (poi.getProviderId() == providerid && poi.getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onPoiDeleted(poi);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for poi");
		}
	}

	/**
	 * POI triggers are keyed by their wrapped POI's provider id and id; the payload sits under
	 * "poitrigger".
	 */
	private void managePoiTriggerAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmPoiTrigger addedIviTrigger = Converter.parsePoiTrigger((JSONObject) update.get("poitrigger"));
			ldm.getPoiTriggers().add(addedIviTrigger);
			for (ILdmListener listener : listeners) {
				listener.onPoiTriggerAdded(addedIviTrigger);
			}
			break;
		case update:
			LdmPoiTrigger newPoi = Converter.parsePoiTrigger((JSONObject) update.get("poitrigger"));
			boolean updated = removeIf(ldm.getPoiTriggers(), new Predicate<LdmPoiTrigger>() {
				@Override
				public boolean test(LdmPoiTrigger poi) {
					return (poi.getPoi().getProviderId() == newPoi.getPoi().getProviderId()
							&& poi.getPoi().getId() == newPoi.getPoi().getId());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a poitrigger that doesn't exist");
			}
			ldm.getPoiTriggers().add(newPoi);
			for (ILdmListener listener : listeners) {
				listener.onPoiTriggerUpdated(newPoi);
			}
			break;
		case delete:
			final long id = Long.parseLong(update.get("id").toString());
			final long providerId = Long.parseLong(update.get("providerid").toString());
			removeIf(ldm.getPoiTriggers(), new Predicate<LdmPoiTrigger>() {
				@Override
				public boolean test(LdmPoiTrigger poiTrigger) {
					boolean deleted = false;
					if (poiTrigger.getPoi().getProviderId() == providerId && poiTrigger.getPoi().getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onPoiTriggerDeleted(poiTrigger);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for poitrigger");
		}
	}

	/**
	 * Event triggers arrive with type "trigger" and payload key "trigger". They are keyed by the
	 * originating station id and sequence number of their wrapped event.
	 */
	private void manageEventTriggerAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmEventTrigger addedTrigger = Converter.parseEventTrigger((JSONObject) update.get("trigger"));
			ldm.getEventTriggers().add(addedTrigger);
			for (ILdmListener listener : listeners) {
				listener.onEventTriggerAdded(addedTrigger);
			}
			break;
		case update:
			LdmEventTrigger newEvent = Converter.parseEventTrigger((JSONObject) update.get("trigger"));
			boolean updated = removeIf(ldm.getEventTriggers(), new Predicate<LdmEventTrigger>() {
				@Override
				public boolean test(LdmEventTrigger event) {
					return (event.getEvent().getOriginatingStationId() == newEvent.getEvent().getOriginatingStationId()
							&& event.getEvent().getSequenceNumber() == newEvent.getEvent().getSequenceNumber());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update an event trigger that doesn't exist");
			}
			ldm.getEventTriggers().add(newEvent);
			for (ILdmListener listener : listeners) {
				listener.onEventTriggerUpdated(newEvent);
			}
			break;
		case delete:
			final long originatingStationId = Long.parseLong(update.get("originatingStationId").toString());
			final long sequenceNumber = Long.parseLong(update.get("sequenceNumber").toString());
			removeIf(ldm.getEventTriggers(), new Predicate<LdmEventTrigger>() {
				@Override
				public boolean test(LdmEventTrigger event) {
					boolean deleted = false;
					if (event.getEvent().getOriginatingStationId() == originatingStationId
							&& event.getEvent().getSequenceNumber() == sequenceNumber) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onEventTriggerDeleted(event);
						}
					}
					return deleted;
				}
			});

			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for eventTrigger");
		}
	}

	/**
	 * Intersection messages maintain the topo list, where topos are keyed by id alone.
	 */
	private void manageIntersectionAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmTopo topo = Converter.parseTopo((JSONObject) update.get("intersection"));
			ldm.getTopos().add(topo);
			for (ILdmListener listener : listeners) {
				listener.onIntersectionAdded(topo);
			}
			break;
		case update:
			LdmTopo newTopo = Converter.parseTopo((JSONObject) update.get("intersection"));
			boolean updated = removeIf(ldm.getTopos(), new Predicate<LdmTopo>() {
				@Override
				public boolean test(LdmTopo topo) {
					return (topo.getId() == newTopo.getId());
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a topo that doesn't exist");
			}
			ldm.getTopos().add(newTopo);
			for (ILdmListener listener : listeners) {
				listener.onIntersectionUpdated(newTopo);
			}
			break;
		case delete:
			final long id = Long.parseLong(update.get("id").toString());
			removeIf(ldm.getTopos(), new Predicate<LdmTopo>() {
				@Override
				public boolean test(LdmTopo topo) {
					boolean deleted = false;
					if (topo.getId() == id) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onIntersectionDeleted(topo);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for topo");
		}
	}

	/**
	 * SRMs are keyed by the requestor's vehicle id, read directly from public fields; the delete
	 * message names it "requestorId".
	 */
	private void manageSrmAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmSrm srm = Converter.parseSrm((JSONObject) update.get("srm"));
			ldm.getSrms().add(srm);
			for (ILdmListener listener : listeners) {
				listener.onSrmAdded(srm);
			}
			break;
		case update:
			LdmSrm newSrm = Converter.parseSrm((JSONObject) update.get("srm"));
			boolean updated = removeIf(ldm.getSrms(), new Predicate<LdmSrm>() {
				@Override
				public boolean test(LdmSrm srm) {
					return (srm.requestor.vehicleId == newSrm.requestor.vehicleId);
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a srm that doesn't exist");
			}
			ldm.getSrms().add(newSrm);
			for (ILdmListener listener : listeners) {
				listener.onSrmUpdated(newSrm);
			}
			break;
		case delete:
			final long vehicleId = Long.parseLong(update.get("requestorId").toString());
			removeIf(ldm.getSrms(), new Predicate<LdmSrm>() {
				@Override
				public boolean test(LdmSrm srm) {
					boolean deleted = false;
					if (srm.requestor.vehicleId == vehicleId) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onSrmDeleted(srm);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for srm");
		}
	}

	/**
	 * SRM triggers are keyed by the requestor vehicle id of the SRM they wrap.
	 */
	private void manageSrmTriggerAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmSrmTrigger srmTrigger = Converter.parseSrmTrigger((JSONObject) update.get("srmtrigger"));
			ldm.getSrmTriggers().add(srmTrigger);
			for (ILdmListener listener : listeners) {
				listener.onSrmTriggerAdded(srmTrigger);
			}
			break;
		case update:
			LdmSrmTrigger newSrm = Converter.parseSrmTrigger((JSONObject) update.get("srmtrigger"));
			boolean updated = removeIf(ldm.getSrmTriggers(), new Predicate<LdmSrmTrigger>() {
				@Override
				public boolean test(LdmSrmTrigger srm) {
					return (srm.getSrm().requestor.vehicleId == newSrm.getSrm().requestor.vehicleId);
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a srmtrigger that doesn't exist");
			}
			ldm.getSrmTriggers().add(newSrm);
			for (ILdmListener listener : listeners) {
				listener.onSrmTriggerUpdated(newSrm);
			}
			break;
		case delete:
			final long vehicleId = Long.parseLong(update.get("requestorId").toString());
			removeIf(ldm.getSrmTriggers(), new Predicate<LdmSrmTrigger>() {
				@Override
				public boolean test(LdmSrmTrigger srmTrigger) {
					boolean deleted = false;
					if (srmTrigger.getSrm().requestor.vehicleId == vehicleId) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onSrmTriggerDeleted(srmTrigger);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for srmtrigger");
		}
	}

	/**
	 * SSMs are keyed by intersection id together with intersection region, so the same id in
	 * another region is a separate entry.
	 */
	private void manageSsmAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmSsm srm = Converter.parseSsm((JSONObject) update.get("ssm"));
			ldm.getSsms().add(srm);
			for (ILdmListener listener : listeners) {
				listener.onSsmAdded(srm);
			}
			break;
		case update:
			LdmSsm newSsm = Converter.parseSsm((JSONObject) update.get("ssm"));
			boolean updated = removeIf(ldm.getSsms(), new Predicate<LdmSsm>() {
				@Override
				public boolean test(LdmSsm ssm) {
					return (ssm.intersectionId == newSsm.intersectionId
							&& ssm.intersectionRegion == newSsm.intersectionRegion);
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a ssm that doesn't exist");
			}
			ldm.getSsms().add(newSsm);
			for (ILdmListener listener : listeners) {
				listener.onSsmUpdated(newSsm);
			}
			break;
		case delete:
			// Parsed as int, unlike the long ids elsewhere, so a value outside the int range
			// throws NumberFormatException and the delete is dropped.
			final int intersectionId = Integer.parseInt(update.get("intersectionId").toString());
			final int intersectionRegion = Integer.parseInt(update.get("intersectionRegion").toString());
			removeIf(ldm.getSsms(), new Predicate<LdmSsm>() {
				@Override
				public boolean test(LdmSsm ssm) {
					boolean deleted = false;
					if (ssm.intersectionId == intersectionId && ssm.intersectionRegion == intersectionRegion) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onSsmDeleted(ssm);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for ssm");
		}
	}

	/**
	 * SSM triggers use the wrapped SSM's intersection id and region as their key.
	 */
	private void manageSsmTriggerAction(Action action, JSONObject update) {
		switch (action) {
		case add:
			LdmSsmTrigger ssmTrigger = Converter.parseSsmTrigger((JSONObject) update.get("ssmtrigger"));
			ldm.getSsmTriggers().add(ssmTrigger);
			for (ILdmListener listener : listeners) {
				listener.onSsmTriggerAdded(ssmTrigger);
			}
			break;
		case update:
			LdmSsmTrigger newSsm = Converter.parseSsmTrigger((JSONObject) update.get("ssmtrigger"));
			boolean updated = removeIf(ldm.getSsmTriggers(), new Predicate<LdmSsmTrigger>() {
				@Override
				public boolean test(LdmSsmTrigger ssmTrigger) {
					return (ssmTrigger.getSsm().intersectionId == newSsm.getSsm().intersectionId
							&& ssmTrigger.getSsm().intersectionRegion == newSsm.getSsm().intersectionRegion);
				}
			});
			if (!updated) {
				throw new RuntimeException("Trying to update a ssmtrigger that doesn't exist");
			}
			ldm.getSsmTriggers().add(newSsm);
			for (ILdmListener listener : listeners) {
				listener.onSsmTriggerUpdated(newSsm);
			}
			break;
		case delete:
			final int intersectionId = Integer.parseInt(update.get("intersectionId").toString());
			final int intersectionRegion = Integer.parseInt(update.get("intersectionRegion").toString());
			removeIf(ldm.getSsmTriggers(), new Predicate<LdmSsmTrigger>() {
				@Override
				public boolean test(LdmSsmTrigger ssm) {
					boolean deleted = false;
					if (ssm.getSsm().intersectionId == intersectionId && ssm.getSsm().intersectionRegion == intersectionRegion) {
						deleted = true;
					}
					if (deleted) {
						for (ILdmListener listener : listeners) {
							listener.onSsmTriggerDeleted(ssm);
						}
					}
					return deleted;
				}
			});
			break;
		default:
			throw new RuntimeException("Action " + action + " not managed for ssmtrigger");
		}
	}
	@Override
	public synchronized void onUpdateReceived(JSONObject update) {
		try {
			Action action = Action.valueOf(update.get("action").toString());
			Type type = Type.valueOf(update.get("type").toString());
			switch (type) {
			case local:
				manageLocalAction(action, update);
				break;
			case station:
				manageStationAction(action, update);
				break;
			case event:
				manageEventAction(action, update);
				break;
			case intersection:
				manageIntersectionAction(action, update);
				break;
			case trigger:
				manageEventTriggerAction(action, update);
				break;
			case ivi:
				manageIviAction(action, update);
				break;
			case ivitrigger:
				manageIviTriggerAction(action, update);
				break;
			case poi:
				managePoiAction(action, update);
				break;
			case poitrigger:
				managePoiTriggerAction(action, update);
				break;
			case srm:
				manageSrmAction(action, update);
				break;
			case srmtrigger:
				manageSrmTriggerAction(action, update);
				break;
			case ssm:
				manageSsmAction(action, update);
				break;
			case ssmtrigger:
				manageSsmTriggerAction(action, update);
				break;
			default:
				throw new RuntimeException("Type not managed");
			}
		} catch (Exception e) {
			logger.error("Unable to take update in account : ", e);
		}
	}

	/**
	 * Sends one JSON-RPC request and returns its result, taking the reply as the string
	 * tcp.request returns. Before rethrowing, every failure sets lastError to a category, so
	 * getError reports why the most recent failing call failed.
	 */
	private Object request(JSONRPC2Request request) throws Exception {
		try {
			String requestString = request.toJSONString();
			logger.log("Request n°" + request.getID().toString() + " : " + requestString);
			String responseString = tcp.request(requestString);
			JSONRPC2Response response = JSONRPC2Response.parse(responseString);
			logger.log("Response n°" + response.getID().toString() + " : " + responseString);
			// IDs are compared as text. A mismatch falls into the RuntimeException branch below
			// and is recorded as NO_RESPONSE.
			if (!request.getID().toString().equals(response.getID().toString())) {
				throw new RuntimeException("ReponseID and RequestID are different");
			}
			if (response.getError() != null) {
				// An error object in the reply is thrown as the library's JSONRPC2Error and
				// recorded as JSONRPC_ERROR.
				throw response.getError();
			}
			return response.getResult();
		} catch (UnknownHostException e) {
			lastError = LdmError.UNKNOWN_HOST;
			throw e;
		} catch (ConnectException e) {
			// Host UP but no process listening
			lastError = LdmError.NO_PROCESS_LISTENING;
			// OS specific
			if (e.getMessage() != null
					&& (e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("EHOSTUNREACH") || e.getMessage().contains("unreachable"))) {
				// Message matching refines the default NO_PROCESS_LISTENING: for example, a
				// message containing "EHOSTUNREACH" is recorded as HOST_UNREACHABLE instead.
				lastError = LdmError.HOST_UNREACHABLE;
			}
			throw e;
		} catch (RuntimeException e) {
			lastError = LdmError.NO_RESPONSE;
			throw e;
		} catch (SocketTimeoutException e) {
			// A read timeout is recorded as the host being unreachable rather than as a generic IO
			// error.
			lastError = LdmError.HOST_UNREACHABLE;
			throw e;
		} catch (IOException e) {
			lastError = LdmError.IO_ERROR;
			// Same text check as for ConnectException, applied to IO errors whose message mentions
			// "unreachable".
			if (e.getMessage() != null && e.getMessage().contains("unreachable")) {
				lastError = LdmError.HOST_UNREACHABLE;
			}
			throw e;
		} catch (JSONRPC2ParseException e) {
			lastError = LdmError.JSON_PARSE_ERROR;
			throw e;
		} catch (JSONRPC2Error e) {
			lastError = LdmError.JSONRPC_ERROR;
			throw e;
		} catch (Exception e) {
			lastError = LdmError.UNKNOWN_ERROR;
			throw e;
		}
	}

	/**
	 * Single-method interface implemented by the anonymous matchers passed to removeIf.
	 */
	interface Predicate<T> {
		boolean test(T t);
	}

	/**
	 * Removes every element the predicate accepts and reports whether at least one was removed; an
	 * empty list gives false. The index only advances when nothing was removed, because remove(i)
	 * shifts the next element into slot i. Example: for [A, B, C] with A and B matching, i stays 0
	 * while A and then B are removed, then C is kept and i becomes 1, ending with [C] and true.
	 * The predicate runs exactly once per original element, so side effects in it, such as
	 * listener calls, happen once per match.
	 */
	public static <T> boolean removeIf(List<T> list, Predicate<T> test) {
		boolean deleted = false;
		int i = 0;
		while (i < list.size()) {
			if (test.test(list.get(i))) {
				list.remove(i);
				deleted = true;
			} else {
				i++;
			}
		}
		return deleted;
	}

	@Override
	public LdmError getError() {
		return lastError;
	}

	@Override
	public void onErrorChanged(LdmError error) {
		lastError = error;
	}

	/**
	 * Names must match the "type" strings in updates exactly; trigger means event triggers and
	 * intersection means topos.
	 */
	public enum Type {
		local, station, event, intersection, trigger, ivi, ivitrigger, poi, poitrigger, srm, srmtrigger, ssm, ssmtrigger
	}

	/**
	 * Matched by name against the "action" field of each update.
	 */
	public enum Action {
		add, update, delete
	}

	/**
	 * Each constant carries the Java class its value must have, which json checks before a
	 * property is encoded.
	 */
	public enum Property {
		stationType(EtsiTypes.StationType.class),
		accelerationControl(String.class),
		curvatureValue(Integer.class),
		curvatureConfidence(EtsiTypes.CurvatureConfidence.class),
		curvatureCalculationMode(EtsiTypes.CurvatureCalculationMode.class),
		driveDirection(EtsiTypes.DriveDirection.class),
		headingConfidence(Integer.class),
		lanePosition(Integer.class),
		lateralAccelerationValue(Integer.class),
		lateralAccelerationConfidence(Integer.class),
		longitudinalAccelerationValue(Integer.class),
		longitudinalAccelerationConfidence(Integer.class),
		performanceClass(Integer.class),
		speedConfidence(Integer.class),
		steeringWheelAngle(Integer.class),
		steeringWheelAngleConfidence(Integer.class),
		vehicleLength(Double.class),
		vehicleLengthConfidence(Integer.class),
		vehicleWidth(Double.class),
		verticalAcceleration(Integer.class),
		verticalAccelerationConfidence(Integer.class),
		yawRate(Integer.class),
		yawRateConfidence(EtsiTypes.YawRateConfidence.class),
		vehicleRole(EtsiTypes.VehicleRole.class),
		exteriorLights(String.class);

		/**
		 * Fixed per constant; compared with == in json to decide whether the value needs
		 * unwrapping.
		 */
		private Class<?> valueClass;

		private Property(Class<?> valueClass) {
			this.valueClass = valueClass;
		}

		/**
		 * Builds the name/value object for one property. The value must be non-null and an
		 * instance of the constant's class or a subclass, and boxed types are not converted.
		 * Example: Integer 4 for vehicleLength, declared Double, throws, while Double 4.5 gives
		 * name "vehicleLength" with value 4.5. For the six EtsiTypes value classes, the object's
		 * getValue() is stored instead of the object itself.
		 */
		public JSONObject json(Object value) {
			if (value == null) {
				throw new RuntimeException("Provided value cannot be null");
			}
			if (!valueClass.isAssignableFrom(value.getClass())) {
				throw new RuntimeException(
						"Incompatible value for property '" + name() + "' (expected " + valueClass.getName() + ", provided " + value.getClass() + ")");
			}
			JSONObject property = new JSONObject();
			property.put("name", name());
			if (valueClass == EtsiTypes.StationType.class) {
				property.put("value", ((EtsiTypes.StationType) value).getValue());
			} else if (valueClass == EtsiTypes.CurvatureConfidence.class) {
				property.put("value", ((EtsiTypes.CurvatureConfidence) value).getValue());
			} else if (valueClass == EtsiTypes.CurvatureCalculationMode.class) {
				property.put("value", ((EtsiTypes.CurvatureCalculationMode) value).getValue());
			} else if (valueClass == EtsiTypes.DriveDirection.class) {
				property.put("value", ((EtsiTypes.DriveDirection) value).getValue());
			} else if (valueClass == EtsiTypes.YawRateConfidence.class) {
				property.put("value", ((EtsiTypes.YawRateConfidence) value).getValue());
			} else if (valueClass == EtsiTypes.VehicleRole.class) {
				property.put("value", ((EtsiTypes.VehicleRole) value).getValue());
			} else {
				// Strings and numbers are stored exactly as given.
				property.put("value", value);
			}
			return property;
		}

	}

	/**
	 * Inner and non-static, so each instance is tied to the client that created it. It carries the
	 * caller's own map, already rewritten by setProperties, not a copy.
	 */
	public class SetPropertiesException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private Map<Property, Object> failedProperties;

		public SetPropertiesException(String message, Map<Property, Object> failedProperties) {
			super(message);
			this.failedProperties = failedProperties;
		}

		/**
		 * Maps each failed property to the server's message, or to its original value when the
		 * reply didn't mention that property.
		 */
		public Map<Property, Object> getFailedProperties() {
			return failedProperties;
		}
	}
}

/*
 * Registers with a geomessaging MQTT broker through a connection-info provider, then runs a loop
 * every 500 ms that builds the set of topics to subscribe and replaces the broker subscriptions
 * whenever that set changes. The topic set comes from the last reported position and speed-derived
 * zoom, the parking mode and destination, and the matched intersections. Incoming messages are
 * routed by their second topic segment to the converter and merged into in-memory stores of
 * intersections, events, IVIs, stations and POIs, and listeners are told of each addition, update
 * and deletion. A cleaner thread expires stale entries, and a sender thread drains a bounded
 * outgoing queue for published CAM and DENM messages. Callers feed position, intersection and
 * parking state through synchronized setters, and the loop reads that state under the same
 * monitor.
 */
package com.tallevio.geomessaging;

import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmEventTrigger;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.ldmprovider.ILdmListener;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.QuadTreeConverter;
import com.normetec.its.common.mapmatching.QuadTreeConverter.Tile;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.common.time.SystemTimeProvider;
import com.normetec.its.common.utils.ListUtils;
import com.normetec.its.common.utils.ListUtils.OnRemoval;
import com.normetec.its.common.utils.ListUtils.Predicate;
import com.tallevio.geomessaging.MqttLayer.MqttListener;
import com.tallevio.geomessaging.utils.LdmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Subclasses supply only getZoomFromSpeed. start() runs run() on this thread, which in turn
 * creates the cleaner and sender threads; close() stops all three through their cancelled flags
 * and interrupts.
 */
public abstract class AbstractGeomessagingClient extends Thread implements MqttListener {
	public static final int LOOP_INTERVAL_MS = 500;
	public static final int CLEANER_INTERVAL_MS = 500;
	/**
	 * Lifetime in ms given to a stored MAP, DENM, IVI or POI object once an empty-payload cancel
	 * for it arrives. The cleaner removes it, and notifies listeners, after that delay.
	 */
	public static final int OBJECT_VALIDITY_WHEN_RECEIVED_CANCEL = 2000;
	public static final int SPAT_VALIDITY_MS = 3000;
	public static final int CAM_VALIDITY_MS = 3000;
	/**
	 * Grace period given to events, IVIs and topologies when the subscribed tile changes, so
	 * objects from the old tile stay 10 s unless a fresh copy arrives.
	 */
	public static final int LDM_VALIDITY_WHEN_CHANGING_TILE = 10000;
	/**
	 * Grace period given to events, IVIs, topologies and POIs when the broker connection drops.
	 * Stations are left to their own CAM validity.
	 */
	public static final int LDM_VALIDITY_WHEN_CONNECTION_LOST = 30000;

	/**
	 * Stream keys looked up in the registration info with findStreamsRx or findStreamsTx; each key
	 * can map to several stream ids.
	 */
	public static final String SPAT_STREAM_RX = "spat";
	public static final String CAM_STREAM_TX = "cam";
	public static final String DENM_STREAM_TX = "denm";

	/**
	 * Zoom of the quadtree put in outgoing CAM topics, also used to pick the parking destination
	 * tile.
	 */
	public static final int CAM_PUBLICATION_ZOOM_LEVEL = 18;
	public static final int DENM_PUBLICATION_ZOOM_LEVEL = 18;

	/**
	 * Streams subscribed only on the single tile that contains the position at the speed-derived
	 * zoom.
	 */
	public static final String[] TILE_STREAMS_RX = {"map", "ivi", "denm"};
	/**
	 * Streams subscribed on the tiles that getNineTiles returns around the central tile, at a
	 * fixed zoom per stream (POI at 12, CAM at 15). run() writes the latest central x and y back
	 * into these Tile values, and the map is static, so that state is shared by every client in
	 * the process.
	 */
	public static final Map<String, Tile> NINE_TILE_STREAMS_RX = new HashMap<String, Tile>() {
        private static final long serialVersionUID = 1L;
        { 
			put("poi", new Tile(12, 0, 0));
			put("cam", new Tile(15, 0, 0));
		}
	};
	/**
	 * When true, outgoing CAM and DENM topics get a '/'-separated quadtree between the stream id
	 * and the object id. The flag is static, so a change affects every client.
	 */
	public static boolean STREAM_TX_GENERATE_QUADTREE = true;
	
    private static final Integer TOKEN_PROVIDER_MTX = 1; // mutex to synchronize access to tokenProvider and tokenProviderToBeUsed 
	
	private ILogger logger = null;
	private ITimeProvider timeProvider = new SystemTimeProvider();
    
    private MqttLayer mqtt = null;

    private boolean started = false; // true if start() has been called
    private boolean cancelled = false; // true if close() has been called

    private LdmCleaner cleaner = null;
    private SenderThread sender = null;
    
    /**
     * Active provider, read only under TOKEN_PROVIDER_MTX; run() replaces it with
     * tokenProviderToBeUsed at the start of an iteration.
     */
    private MqttConnectionInfoProvider tokenProvider = null;
    private MqttConnectionInfoProvider tokenProviderToBeUsed = null;
    private MessageConverter converter = null;
    private Set<ILdmListener> listeners = new CopyOnWriteArraySet<>();
    
	/**
	 * Registration info from the last successful getInfo(). It holds the rx/tx stream ids and the
	 * subscribe/publish permissions checked before every subscription and publication; null while
	 * not registered.
	 */
	private MqttConnectionInfo token = null;
	/**
	 * Set back to true on each registration and set false by publishCAM when the token has no CAM
	 * tx stream, so later calls return at once.
	 */
	private boolean camTopicAvailable = true;
	/**
	 * With the current constants this is min(9000, 3000) = 3000 ms.
	 */
	public static final int SPAT_TOPIC_UNSUBSCRIPTION_DELAY_MS = Math.min(9000, SPAT_VALIDITY_MS); // time before unsubscribing from a SPaT topic
	/**
	 * SPaT topic mapped to the last loop time (ms) its intersection was matched. Entries not
	 * refreshed within SPAT_TOPIC_UNSUBSCRIPTION_DELAY_MS are dropped.
	 */
	private Map<String, Long> spatTopics = new HashMap<>();
	/**
	 * Rebuilt only when the tile changes and reused as is on the other iterations.
	 */
	private List<String> tileTopics = new ArrayList<>();
	private String parkingDestinationTopic = null;
	/**
	 * lastLatitude and lastLongitude both at 0 mean "no position yet": the loop subscribes to
	 * nothing until either one is non-zero.
	 */
	private double lastLatitude = 0;
	private double lastLongitude = 0;
	private int lastZoom = AbstractGeomessagingClient.CAM_PUBLICATION_ZOOM_LEVEL; // current zoom level when receiving position update
	/**
	 * Filled by updateMatchedIntersections and emptied by each loop iteration once the token
	 * offers a SPaT stream.
	 */
	private Set<Integer> lastIntersectionIds = new HashSet<>();
	private Boolean parkingSearchMode = null; // null=not initialized, true or false are the two possible modes
	private Point parkingDestination = null; // parking destination coordinate (longitude / latitude)
	/**
	 * Null forces the next iteration to treat the tile as changed and rebuild the tile topics.
	 */
	private Tile lastTile = null;
	private Tile lastParkingTile = null;
	
	/**
	 * Each store is guarded by locking on the collection itself. The message thread, the cleaner
	 * and the getters all use that lock.
	 */
	private List<LdmObject<LdmEvent>> events = new LinkedList<>();
	private List<LdmObject<LdmIvi>> ivis = new LinkedList<>();
	private List<LdmObject<LdmStation>> stations = new LinkedList<>();
	/**
	 * Keyed by the intersection identifier taken from the MAP topic's last segment; SPaT topics
	 * refer back to that same key.
	 */
	private Map<String, LdmObject<LdmTopo>> topos = new HashMap<>();
	private List<LdmObject<LdmPoi>> pois = new LinkedList<>();
	private List<LdmObject<LdmEventTrigger>> eventTriggers = new LinkedList<>();
	/**
	 * Station id of our own vehicle, set by publishCAM; stays -1 until the first CAM is published.
	 * Incoming CAMs carrying this id are ignored.
	 */
	private long egoStationId = -1;

	private GeomessagingStatus status = GeomessagingStatus.NOT_INITIALIZED;
	private boolean enableMqttLog = false;
	/**
	 * Time in ms after a lane's last SPaT before the cleaner resets its phases; 0 or a negative
	 * value turns the reset off.
	 */
	private int spatValidity = SPAT_VALIDITY_MS;
	
	/**
	 * Calls converter.init() once, so the converter must be non-null. A null logger is replaced by
	 * the silent log.
	 */
	public AbstractGeomessagingClient(
			MqttConnectionInfoProvider tokenProvider,
			MessageConverter converter, 
			ILogger logger) {
		this.tokenProvider = tokenProvider;
		this.converter = converter;
		this.logger = logger!=null ? logger : LogFactory.getSilentLog();
		this.converter.init();
	}

	/**
	 * Enable or disable or mqtt log
	 * @param enable
	 */
	public void setMqttLogEnabled(boolean enable) {
		this.enableMqttLog = enable;
	}

	
	/**
	 * Change the token provider - will force reloading token
	 * @param tokenProvider: the new token provider to be used
	 */
	public void changeTokenProvider(TokenProvider tokenProvider) {
        // Only records the new provider; run() picks it up at the start of its next iteration and
        // then resets the MQTT connection.
        synchronized (TOKEN_PROVIDER_MTX) {
		    this.tokenProviderToBeUsed = tokenProvider;
        }
	}
	
	/**
	 * Force the client to reload the registration information
	 */
	public void forceTokenReload() {
        synchronized (TOKEN_PROVIDER_MTX) {
		    // Runs under the same lock that run() holds while calling shouldReloadInfo, so the
		    // reload and that check never overlap.
		    tokenProvider.reloadInfo();
        }
	}

	public void generateQuadTreeStreamTx(boolean generate) {
		// Writes the static flag, so the topic format changes for every client in the process.
		STREAM_TX_GENERATE_QUADTREE = generate;
	}

	@Override
	public synchronized void start() {
		// Set under the same monitor that isStarted reads, so other threads see the flag once
		// start() returns.
		started = true;
		super.start();
	}

	/**
	 * Test if the client has been started
	 * 
	 * @return true if the client has been started
	 */
	public synchronized boolean isStarted () {
		return started;
	}

	/**
	 * Callback that is notified when MQTT topic list has been updated on the broker
	 * 
	 * @param topics: the list of topics
	 */
	protected void topicsUpdated(Set<String> topics) {
	}

	/**
	 * Read by the cleaner thread on every pass. A new value applies from the next cleaning cycle.
	 */
	public void setSpatValidity(int spatValidity) {
		this.spatValidity = spatValidity;
	}
	
	/**
	 * Main loop until close(): apply any provider swap or reload request, register and connect
	 * when there is no MQTT layer, compute the wanted topics under this object's monitor, push
	 * them to the broker if anything changed, then sleep out the rest of the 500 ms period.
	 */
	public void run() {
		
		// Created once per run() and stopped by close() through the shared cancelled flag.
		cleaner = new LdmCleaner();
		cleaner.start();
		
		while (!cancelled) {

			boolean resetMqtt = false;
			long loopStartDate = System.currentTimeMillis();

			// Did the token provider changed ?
            synchronized (TOKEN_PROVIDER_MTX) {
                if (tokenProviderToBeUsed!=null) {
                    tokenProvider = tokenProviderToBeUsed;
                    tokenProviderToBeUsed = null;
                    resetMqtt = true;
                } else if (tokenProvider.shouldReloadInfo()) {
                    resetMqtt = true;
                }
            }

			// Must we restart the MQTT connection ?
			if (resetMqtt) {
				// Drops the sender and MQTT layer and clears the stores, the SPaT subscriptions
				// and lastTile, so the code below registers again and recomputes every topic.
				resetMqttConnection();
			}
			
			// Retry delay after a failed registration: 5000 ms by default, 1000 ms for
			// URL_NOT_CONFIGURED and NO_COUNTRY_CODE.
			int delayBeforeRetry = 5000;
			if (mqtt==null) {
				try {
					token = tokenProvider.getInfo();
					camTopicAvailable = true;
					// A new layer is built for each registration, using the server and client id
					// from the fresh token.
					mqtt = new MqttLayer(
							token.getServer(),
							token.getClientId(),
							enableMqttLog ? LogFactory.getLog() : LogFactory.getSilentLog());
					// This client receives messages and connection events from the layer, through
					// onMessageReceived, onConnectionLost and onConnectionComplete.
					mqtt.addListener(this);					
					// A new sender is created per connection; resetMqttConnection cancels the old
					// one.
					sender = new SenderThread();
					sender.start();
					status = GeomessagingStatus.REGISTERED;
				} catch (RegistrationException e) {
					token = null;
					mqtt = null;
					switch (e.getStatus()) {
					case HTTP_ERROR:
					case NO_RESPONSE_BODY:
						status = GeomessagingStatus.REGISTRATION_FAIL_SERVER;
						break;
					case URL_NOT_CONFIGURED:
						status = GeomessagingStatus.NOT_INITIALIZED;
						delayBeforeRetry = 1000;
						break;
					case NO_COUNTRY_CODE:
						status = GeomessagingStatus.REGISTRATION_FAIL_NO_COUNTRY_CODE;
						delayBeforeRetry = 1000;
						break;						
					case NETWORK_ERROR:
						status = GeomessagingStatus.REGISTRATION_FAIL_NETWORK;
						break;
					// Unlisted failure statuses keep the previous status value; they are still
					// logged and retried after 5000 ms.
					default:
						break;
					}
					logger.error("Registration error : "+status.name(), e);
				} catch (Exception e) {
					token = null;
					mqtt = null;
					status = GeomessagingStatus.REGISTRATION_FAIL_INVALID_TOKEN;
					logger.error("Cannot initialize MQTT", e);
				}
				
				if (mqtt == null) {
					try {
						// wait before retrying
						Thread.sleep(delayBeforeRetry);
					} catch (InterruptedException e) {
						logger.log("GeomessagingClient main loop interrupted");
					}
					// Skips topic computation until registration succeeds.
					continue;
				}
			}
			
			// Rebuilt from scratch each iteration. It is only sent to the broker when resubscribe
			// is set, so it must always hold the complete wanted set.
			Set<String> currentTopics = new HashSet<>();
			boolean resubscribe = false;
			boolean tileChanged = false;
			
			//==============================================
			// UPDATE LIST OF MQTT TOPICS TO BE SUBSCRIBED 
			//==============================================
			synchronized (this) {
			long now = System.currentTimeMillis();
			
			// 1- UPDATE TOPICS FOR LDM TILE UPDATES
			if (lastLatitude!=0 || lastLongitude!=0) {
				
				// Tile at the speed-derived zoom. A zoom change alone counts as a tile change.
				Tile tile = QuadTreeConverter.getContainingTile(lastLatitude, lastLongitude, lastZoom);
				if (lastTile==null
					|| lastTile.zoom != tile.zoom
					|| lastTile.x != tile.x
					|| lastTile.y != tile.y) {
						
					tileChanged = true;
					
					// Clear all previous topics
					tileTopics.clear();
					
					// A parking mode that was never set is treated as off.
					if (parkingSearchMode==null || !parkingSearchMode) { 
						// If parking search is enabled, we do not subscribe to MAP/IVI/DENM updates
						// around our position
					 
						// Update topics for map, ivi and denm streams
						for (String streamKey : TILE_STREAMS_RX) {
							List<String> streams = token.findStreamsRx(streamKey);
							
							for (String streamId : streams) {
								String topic = buildTileTopic(streamId, tile.toQuadTree());
								// Topics the token does not allow are dropped silently.
								if (token.isSubscribeAllowed(topic))
									tileTopics.add(topic);
							}
						}
					}

					// Update topics for other streams
					for (Entry<String, Tile> streamEntry : NINE_TILE_STREAMS_RX.entrySet()) {

						// In parking search mode POI is the only nine-tile stream kept; CAM topics
						// around the position are not subscribed.
						if (parkingSearchMode!=null && parkingSearchMode) {

							// If parking search is enabled, only POI updates around our position
							// are subscribed

							if ("poi".equals(streamEntry.getKey())) {
								// Exception : when parking search is enabled, we must continue to receive
								// POI updates around our location !
							} else
								continue;
						}
						
						Tile nineTileTopic = streamEntry.getValue();
						// calculate 9-tiles coordinates
						Tile centralTile = QuadTreeConverter.getContainingTile(lastLatitude, lastLongitude, nineTileTopic.zoom);
						
						List<String> streams = token.findStreamsRx(streamEntry.getKey());
						for (String streamId : streams) {
							for (Tile t : QuadTreeConverter.getNineTiles(centralTile)) {
								String topic = buildTileTopic(streamId, t.toQuadTree());
								if (token.isSubscribeAllowed(topic))
									tileTopics.add(topic);
							}
						}
						// keep updated tile coordinates
						nineTileTopic.x = centralTile.x;
						nineTileTopic.y = centralTile.y;
					}

					logger.log("Subscribing to new tile-topics : " + tileTopics);
					
					resubscribe = true;

					// lastTile changes only here, so the tile topics are rebuilt only on a real
					// tile change or after forceTopicRecomputing.
					lastTile = tile;
				}
				// Added on every pass, changed or not, because currentTopics replaces the whole
				// subscription set.
				currentTopics.addAll(tileTopics);

			// 2- UPDATE TOPIC FOR PARKING DESTINATION
			Tile parkingTile = null;
			if (parkingDestination!=null) {
				// Point y is the latitude and x the longitude, matching the argument order of
				// getContainingTile.
				parkingTile = QuadTreeConverter.getContainingTile(parkingDestination.y, parkingDestination.x, CAM_PUBLICATION_ZOOM_LEVEL);
				if (	lastParkingTile==null
					|| 	lastParkingTile.zoom != parkingTile.zoom
					|| 	lastParkingTile.x != parkingTile.x
					|| 	lastParkingTile.y != parkingTile.y) {
					// Only one destination topic is kept: if several POI streams are allowed, the
					// last one wins.
					parkingDestinationTopic = null;
					
					List<String> streams = token.findStreamsRx("poi");
					for (String streamId : streams) {
						String topic = buildTileTopic(streamId, parkingTile.toQuadTree());
						if (token.isSubscribeAllowed(topic))
							parkingDestinationTopic = topic;
					}

					logger.log("Subscribing to new destination-topics : " + parkingDestinationTopic);
					
					resubscribe = true;
				}
			} else {
				parkingDestinationTopic = null;
			}
			// Stored even when null, so a destination set again later is seen as a new tile.
			lastParkingTile = parkingTile;
			// In parking search mode the destination topic is computed but not subscribed.
			if (!(parkingDestinationTopic==null) && 
				(parkingSearchMode==null || !parkingSearchMode)) {
				// We must subscribe to parking destination POIs only if parking search mode is not active !
				currentTopics.add(parkingDestinationTopic);
			}

			// 3- UPDATE TOPICS FOR INTERSECTION SPaT
			List<String> streams = token.findStreamsRx(SPAT_STREAM_RX);
			if (!streams.isEmpty()) {
				
				// Maps each matched numeric intersection id to its topos key by a linear scan;
				// that key is the identifier SPaT topics use.
				for (Integer intersectionId : lastIntersectionIds) {
					// find intersection by intersectionId
					String intersectionRegId = null;
					synchronized (topos) {
						for (Entry<String, LdmObject<LdmTopo>> entry : topos.entrySet()) {
							if (entry.getValue().object().getId()==intersectionId) {
								// intersection found
								intersectionRegId = entry.getKey();
								break;
							}
						}
					}

					if (intersectionRegId!=null) {
						for (String streamId : streams) {
							String topic = buildIdTopic(streamId, intersectionRegId);
							if (token.isSubscribeAllowed(topic)) {
								// check if we already subscribed to this topic
								Long subscription = spatTopics.get(topic);
								if (subscription==null) {
									// new subscription !
									logger.log("Subscribing to new SPaT topic : " + topic);
									resubscribe = true;
								}
								// Update topic subscription
								spatTopics.put(topic, now);
							} else {
								logger.log("Subscribe is not allowed on " + topic);
							}
						}
					} else {
						logger.log("Cannot find intersection identifier for intersectionId " + intersectionId);
					}
				}
				// Ids whose MAP has not arrived yet are dropped here too, so the caller must
				// report them again on a later match.
				lastIntersectionIds.clear();

				// Search for obsolete topics 
				Iterator<Entry<String, Long>> iterator = spatTopics.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Long> entry = iterator.next();
					
					// Example: a topic last refreshed at t=10000 ms is removed on the first
					// iteration where now > 13000, that is once its intersection has gone
					// unmatched for 3 s.
					if (entry.getValue() + SPAT_TOPIC_UNSUBSCRIPTION_DELAY_MS < now) {
						iterator.remove();
						// intersection not matched for a while : timeout
						logger.log("Unsubscribing from SPaT topic : " + entry.getKey());
						resubscribe = true;
					}
				}
				currentTopics.addAll(spatTopics.keySet());
			
			} else if (!lastIntersectionIds.isEmpty()) {
				logger.log("Matched intersection but there is no spat stream in the token !");
			}
			} else {
				logger.log("Not subscribing yet, position is not initialized");
			}
			}
			// END SYNCHRONIZED ON PREVIOUS THIS !
			
			//=================================================================================
			// SUBSCRIBE / UNSUBSCRIBE TO MQTT TOPICS (if changed since previous iteration)
			//=================================================================================
			if (resubscribe) {
				
				// A tile change gives events, IVIs and topologies 10 s to be confirmed by the new
				// subscription. POIs, stations and event triggers are untouched.
				if (tileChanged) {
					synchronized (events) {
						LdmObject.makeExpire(events, LDM_VALIDITY_WHEN_CHANGING_TILE);
					}
					synchronized (ivis) {
						LdmObject.makeExpire(ivis, LDM_VALIDITY_WHEN_CHANGING_TILE);
					}
					synchronized (topos) {
						LdmObject.makeExpire(topos, LDM_VALIDITY_WHEN_CHANGING_TILE);
					}
				}
				
				// Runs outside this object's monitor, so the setters are not blocked while the
				// broker call is in progress.
				if (mqtt.replaceTopics(currentTopics)) 
					topicsUpdated(currentTopics);
			}
			
			
			// MQTT is connected, now wait for new Tile or timeout

			long delay = System.currentTimeMillis() - loopStartDate;
			if (delay<LOOP_INTERVAL_MS) {
				try {
					Thread.sleep(LOOP_INTERVAL_MS-delay);
				} catch (InterruptedException e) {
					logger.log("GeomessagingClient main loop interrupted");
				}
			}
		}
		
		logger.log("GeomessagingClient terminate");
	}

	/**
	 * Before registration, or with no MQTT layer, the stored registration status is returned;
	 * after that the layer's connection state takes over, and any unlisted layer status falls back
	 * to the stored value.
	 */
	public GeomessagingStatus getStatus() {
		// Some status are not known by the MqttLayer
		if (status==GeomessagingStatus.NOT_INITIALIZED || mqtt==null)
			return status;

		// Return Mqtt status if the client has been registered
		switch (mqtt.getStatus()) {
		case AUTHENTICATION_ERROR:
			return GeomessagingStatus.CONNECTION_FAIL_AUTHENTICATION;
		case COMMUNICATION_ERROR:
			return GeomessagingStatus.CONNECTION_FAIL_NETWORK;
		case CONFIGURATION_ERROR:
			return GeomessagingStatus.REGISTRATION_FAIL_INVALID_TOKEN;
		case OK:
			return GeomessagingStatus.CONNECTED;
		default:
			break;
		}
		return status;
	}
	
	/**
	 * Tile subscription: streamId "s" and quadtree "q" give "s/q/#". The trailing "#" is MQTT's
	 * multi-level wildcard, so it matches every object published under that tile.
	 */
	private String buildTileTopic(String streamId, String quadTree) {
		StringBuilder builder = new StringBuilder();
		builder.append(streamId);
		builder.append("/");
		builder.append(quadTree);
		builder.append("/#");
		return builder.toString();
	}
	
	/**
	 * Exact topic "streamId/id" with no wildcard, used for SPaT per intersection key.
	 */
	private String buildIdTopic(String streamId, String id) {
		StringBuilder builder = new StringBuilder();
		builder.append(streamId);
		builder.append("/");
		builder.append(id);
		return builder.toString();
	}

	/**
	 * Gives streamId[/quadtree at zoom 18]/stationId; the quadtree segment appears only when
	 * STREAM_TX_GENERATE_QUADTREE is set.
	 */
	private String buildCamTxTopic(String streamId, double latitude, double longitude, long stationId) {
		StringBuilder builder = new StringBuilder();
		builder.append(streamId);
		if (STREAM_TX_GENERATE_QUADTREE) {
			builder.append("/");
			builder.append(QuadTreeConverter.getQuadTree(latitude, longitude, CAM_PUBLICATION_ZOOM_LEVEL, '/'));
		}
		builder.append("/");
		builder.append(stationId);
		return builder.toString();
	}

	/**
	 * The last segment "originatingStationId_sequenceNumber" uses the same "_" form that the DENM
	 * cancel handling splits on.
	 */
	private String buildDenmTxTopic(String streamId, double latitude, double longitude, long originatingStationId, long sequenceNumber) {
		StringBuilder builder = new StringBuilder();
		builder.append(streamId);
		if (STREAM_TX_GENERATE_QUADTREE) {
			builder.append("/");
			builder.append(QuadTreeConverter.getQuadTree(latitude, longitude, DENM_PUBLICATION_ZOOM_LEVEL, '/'));
		}
		builder.append("/");
		builder.append(originatingStationId).append("_").append(sequenceNumber);
		return builder.toString();
	}

	/**
	 * The cancelled flag ends both the run() loop and the cleaner loop, and the interrupts cut
	 * their sleeps short. The MQTT reset runs on the calling thread.
	 */
	public void close() {
		cancelled = true;
		interrupt();
		resetMqttConnection();
		if (cleaner!=null) {
			cleaner.interrupt();
			cleaner = null;
		}
	}
	
	/**
	 * Cancels the sender before disconnecting, so no queued message is published through a layer
	 * that is being closed.
	 */
	private void resetMqttConnection() {
		if (sender!=null) {
			sender.cancel();
			sender = null;
		}
		if (mqtt!=null) {
			mqtt.disconnect();
			mqtt = null;
		}
		// Reset the current subscriptions
		synchronized (this) {
			spatTopics.clear();
			lastTile = null;
		}
		// Stored objects are dropped without listener callbacks; event triggers are kept.
		clearLdm();
	}

	@Override
	public void onMessageReceived(String topic, MqttMessage message) {
		
		String currentTopic = topic;
		byte[] currentPayload = message.getPayload();
		
		try {
			if (topic.startsWith("/")) 
				topic = topic.substring(1);
			currentTopic = topic;
	
			String[] parts = topic.split("/");
			
			// At least prefix, type and one more segment are required, since SPaT reads parts[2].
			if (parts.length<3) {
				throw new RuntimeException("Invalid topic");
			}
	
			
			String type = parts[1];
			// The "spat" test comes first, so SPaT is never taken for another type. parts[2] must
			// be a key already present in topos.
			if (type.toLowerCase().contains("spat")) {
				// SPAT : [ITS, TYPE, INTERSECTION_ID_STR_FORMAT]
				
				String intersectionRegIdStrFormat = parts[2];
				synchronized (topos) {
					LdmObject<LdmTopo> topo = topos.get(intersectionRegIdStrFormat);
					if (topo!=null) {
						// The converter gets the stored topology and returns one updated with the
						// SPaT data; it is stored in a new wrapper under the same key.
						LdmTopo updatedTopo = converter.parseSPAT(currentPayload, topo.object());
						topos.put(intersectionRegIdStrFormat, new LdmObject<LdmTopo>(updatedTopo));
						logger.log("Received SPaT for intersection n°" + intersectionRegIdStrFormat + " (id="+updatedTopo.getId() + ", region=" + updatedTopo.getRegion() + ")");
						
						for (ILdmListener listener : listeners) 
							listener.onIntersectionUpdated(updatedTopo);
					} else {
						throw new RuntimeException("Received SPAT but have no corresponding MAP");
					} 
				}

			} else {
			
				// Segments between the type and the id form the quadtree and must number 12 to 18.
				// For example 15 segments are accepted and joined with '/'.
				String identifier = parts[parts.length-1];
				String[] quadTreeParts = Arrays.copyOfRange(parts, 2, parts.length-1);
				if (quadTreeParts.length<12 || quadTreeParts.length>18) {
					throw new RuntimeException("Throwing message with invalid quadtree length (" + quadTreeParts.length + ")");
				}
				
				String quadTree = "";
				for (String quadTreePart : quadTreeParts) {
					if (!quadTree.isEmpty()) quadTree += "/";
					quadTree += quadTreePart;
				}
				
				// An empty or missing payload means a cancel for the object named by the
				// identifier.
				if (type.toLowerCase().contains("map")) {
					if (currentPayload!=null && currentPayload.length>0) {
						LdmTopo topo = converter.parseMAP(currentPayload);
	
						// Store the intersection
						synchronized (topos) {
							LdmObject<LdmTopo> oldTopo = topos.get(identifier);
							if (oldTopo==null) {
								// NEW TOPO
								logger.log("Received new topo n°" + identifier + " (id="+topo.getId() + ", region=" + topo.getRegion() + ") with "+topo.getLanes().size() + " lanes");
							}
							else {
								// UPDATED TOPO
								logger.log("Received update for topo n°" + identifier + " (id="+topo.getId() + ", region=" + topo.getRegion() + ")");
	
								// On a MAP refresh, each lane with the same id takes over the old
								// lane's SPaT date and phases, so signal state survives until the
								// next SPaT.
								Map<Integer, LdmLane> oldLanes = new HashMap<>();
								if (oldTopo.object().getLanes()!=null) {
									for (LdmLane oldLane : oldTopo.object().getLanes()) {
										oldLanes.put(oldLane.getLaneId(), oldLane);
									}
								}
								// merge new topo and previous topo
								if (topo.getLanes()!=null) {
									for (LdmLane lane : topo.getLanes()) {
										LdmLane oldLane = oldLanes.get(lane.getLaneId());
										if (oldLane!=null) {
											lane.setSpatDate(oldLane.getSpatDate());
											lane.setCurrentPhase(oldLane.getCurrentPhase(timeProvider));
											lane.setNextPhases(oldLane.getNextPhases());
										}
									}
								}
							}
							// A new wrapper replaces the old one whether the topology is new or
							// updated.
							topos.put(identifier, new LdmObject<LdmTopo>(topo));
							
							// notify listeners
							if (oldTopo==null) {
								for (ILdmListener listener : listeners) {
									listener.onIntersectionAdded(topo);
								}
							} else {
								for (ILdmListener listener : listeners) {
									listener.onIntersectionUpdated(topo);
								}
							}
						}
					} else {
						// Cancel object (listeners are notified when it expires)
						synchronized (topos) {
							LdmObject<LdmTopo> oldTopo = topos.get(identifier);
							if (oldTopo!=null) {
								logger.log("Received cancel for topo n°" + identifier + " (id="+oldTopo.object().getId() + ", region=" + oldTopo.object().getRegion() + ")");
								oldTopo.expiresFromNow(OBJECT_VALIDITY_WHEN_RECEIVED_CANCEL);
							}
						}
					}
	
				} else if (type.toLowerCase().contains("denm")) {
					if (currentPayload!=null && currentPayload.length>0) {
						LdmEvent event = converter.parseDENM(currentPayload);
	
						// Store the event
						boolean add = false;
						// Events are identified by originating station id plus sequence number; at
						// most one stored entry matches.
						synchronized (events) {
	
							add = true;
							long now = System.currentTimeMillis();
							for (ListIterator<LdmObject<LdmEvent>> it = events.listIterator(); it.hasNext(); ) {
								LdmObject<LdmEvent> local = it.next();
								if (local.object().getOriginatingStationId()==event.getOriginatingStationId() &&
									local.object().getSequenceNumber()==event.getSequenceNumber()) {
									
									logger.log("Received update for event n°" + identifier + " (id="+event.getOriginatingStationId() + ", seq=" + event.getSequenceNumber() + ")");
									
									add = false;
									// A newer detection time replaces the event, or deletes it if
									// already past validity. The same or an older time keeps the
									// stored copy and calls clearExpiration on it, undoing an
									// expiry from a tile change, connection loss or cancel.
									if (local.object().getDetectionTime()<event.getDetectionTime()) {
										// Validity duration is in seconds. Detection at 1,000,000
										// ms with 60 s validity expires once now passes 1,060,000
										// ms.
										if (now > event.getDetectionTime() + event.getValidityDuration()*1000L) {
											// delete event
											for (ILdmListener listener : listeners) {
												listener.onEventDeleted(local.object());
											}
											it.remove();
										} 
										else {
											// update event
											it.set(new LdmObject<LdmEvent>(event));
											// notify listeners
											for (ILdmListener listener : listeners) {
												listener.onEventUpdated(event);
											}
										}
									} else
										// the event has not been updated (old version)
										local.clearExpiration();
									break;
								}
							}
							
							// A new event already past its validity is ignored and never reaches
							// listeners.
							if (add && now < event.getDetectionTime() + event.getValidityDuration()*1000L) {
								logger.log("Received new event n°" + identifier + " (id="+event.getOriginatingStationId() + ", seq=" + event.getSequenceNumber() + ")");
								events.add(new LdmObject<LdmEvent>(event));
								for (ILdmListener listener : listeners) {
									listener.onEventAdded(event);
								}
							}
						}
					} else {
						// Cancel id is "station_sequence". An id without "_" throws on ids[1], and
						// the outer catch logs it.
						String[] ids = identifier.split("_"); 
						// Cancel object (listeners are notified when it expires)
						synchronized (events) {
							for (ListIterator<LdmObject<LdmEvent>> it = events.listIterator(); it.hasNext(); ) {
								LdmObject<LdmEvent> local = it.next();
								if (local.object().getOriginatingStationId()==Long.valueOf(ids[0]) &&
										local.object().getSequenceNumber()==Long.valueOf(ids[1])) {
									
									logger.log("Received cancel for event n°" + identifier + " (id="+local.object().getOriginatingStationId() + ", seq=" + local.object().getSequenceNumber() + ")");
									local.expiresFromNow(OBJECT_VALIDITY_WHEN_RECEIVED_CANCEL);
								}
							}
						}
					}
					
				} else if (type.toLowerCase().contains("ivi")) {

					if (currentPayload!=null && currentPayload.length>0) {
						LdmIvi ivi = converter.parseIVIM(currentPayload);
	
						// Store the ivi
						boolean add = false;
						synchronized (ivis) {
	
							add = true;
							long now = System.currentTimeMillis();
							// IVIs are identified by provider id plus IVI id and ordered by
							// version time.
							for (ListIterator<LdmObject<LdmIvi>> it = ivis.listIterator(); it.hasNext(); ) {
								LdmObject<LdmIvi> localObject = it.next();
								if (localObject.object().getProviderId()==ivi.getProviderId() &&
									localObject.object().getId()==ivi.getId()) {
									
									logger.log("Received update for ivi n°" + identifier + " (providerId="+ivi.getProviderId() + ", id=" + ivi.getId() + ")");
									
									add = false;
									if (localObject.object().getVersionTime()<ivi.getVersionTime()) {
										// An end time of TIMESTAMP_UNAVAILABLE means the IVI has
										// no end and is never deleted here.
										if (ivi.getEndTime()!=LdmIvi.TIMESTAMP_UNAVAILABLE && ivi.getEndTime()<now) {
											// delete ivi
											for (ILdmListener listener : listeners) {
												listener.onIviDeleted(localObject.object());
											}
											it.remove();
										} 
										else {
											// update ivi
											it.set(new LdmObject<LdmIvi>(ivi));
											// notify listeners
											for (ILdmListener listener : listeners) {
												listener.onIviUpdated(ivi);
											}
										}
									} else
										// the ivi has not been updated (old version)
										localObject.clearExpiration();
									break;
								}
							}
							
							if (add && (ivi.getEndTime()==LdmIvi.TIMESTAMP_UNAVAILABLE || ivi.getEndTime()>now)) {
								logger.log("Received new ivi n°" + identifier + " (providerId="+ivi.getProviderId() + ", id=" + ivi.getId() + ")");
								ivis.add(new LdmObject<LdmIvi>(ivi));
								for (ILdmListener listener : listeners) {
									listener.onIviAdded(ivi);
								}
							}
						}
					} else {
						// Cancel object (listeners are notified when it expires)
						String[] ids = identifier.split("_"); 
						synchronized (ivis) {
							for (ListIterator<LdmObject<LdmIvi>> it = ivis.listIterator(); it.hasNext(); ) {
								LdmObject<LdmIvi> local = it.next();
								if (local.object().getProviderId()==Integer.valueOf(ids[0]) &&
									local.object().getId()==Integer.valueOf(ids[1])) {
									
									logger.log("Received cancel for ivi n°" + identifier + " (providerId="+local.object().getProviderId() + ", id=" + local.object().getId() + ")");
									local.expiresFromNow(OBJECT_VALIDITY_WHEN_RECEIVED_CANCEL);
								}
							}
						}
					}
				} else if (type.toLowerCase().contains("cam")) {

					// CAM has no cancel branch: the payload is always parsed, and stations
					// disappear only through their 3 s validity.
					LdmStation station = converter.parseCAM(currentPayload);
					// Compares against the id of the last CAM this client published.
					if (egoStationId!=-1 && station.getId()==egoStationId) {
						// do not handle EGO station else we will be notified of our displacement with a minimum delay !
						return;
					}
					
					synchronized(stations) {
						// Takes out the station with the same id, if any, and adds the fresh copy
						// at the tail with a new 3 s lifetime; a non-null result means an update.
						LdmObject<LdmStation> localObject = ListUtils.removeFirst(stations, new Predicate<LdmObject<LdmStation>>() {
							@Override
							public boolean test(LdmObject<LdmStation> obj) {
								return obj.object().getId()==station.getId();
							}
						});
						
						LdmObject<LdmStation> obj = new LdmObject<LdmStation>(station, CAM_VALIDITY_MS);
						stations.add(obj);
						
						if (localObject==null) {
							logger.log("Received new station (id=" + identifier + ")");
							for (ILdmListener listener : listeners) {
								listener.onStationAdded(station);
							}
						}
						else {
							logger.log("Received update for station (id=" + identifier + ")");
							for (ILdmListener listener : listeners) {
								listener.onStationUpdated(station);
							}
						}
					}
					
				} else if (type.toLowerCase().contains("poi")) {

					// POIs are matched on provider id plus id and ordered by timestamp. Unlike
					// events and IVIs they carry no end time, so an update never deletes them.
					if (currentPayload!=null && currentPayload.length>0) {
						LdmPoi poi = converter.parsePOIM(currentPayload);
	
						// Store the poi
						boolean add = false;
						synchronized (pois) {
	
							add = true;
							for (ListIterator<LdmObject<LdmPoi>> it = pois.listIterator(); it.hasNext(); ) {
								LdmObject<LdmPoi> localObject = it.next();
								if (localObject.object().getProviderId()==poi.getProviderId() &&
									localObject.object().getId()==poi.getId()) {
									
									logger.log("Received update for poi n°" + identifier + " (providerId="+poi.getProviderId() + ", id=" + poi.getId() + ")");
									
									add = false;
									if (localObject.object().getTimestamp()<poi.getTimestamp()) {
										// update poi
										it.set(new LdmObject<LdmPoi>(poi));
										// notify listeners
										for (ILdmListener listener : listeners) {
											listener.onPoiUpdated(poi);
										}
									} else
										// the poi has not been updated (old version)
										localObject.clearExpiration();
									break;
								}
							}
							
							if (add) {
								logger.log("Received new poi n°" + identifier + " (providerId="+poi.getProviderId() + ", id=" + poi.getId() + ")");
								pois.add(new LdmObject<LdmPoi>(poi));
								for (ILdmListener listener : listeners) {
									listener.onPoiAdded(poi);
								}
							}
						}
					} else {
						// Cancel object (listeners are notified when it expires)
						String[] ids = identifier.split("_"); 
						synchronized (pois) {
							for (ListIterator<LdmObject<LdmPoi>> it = pois.listIterator(); it.hasNext(); ) {
								LdmObject<LdmPoi> local = it.next();
								if (local.object().getProviderId()==Integer.valueOf(ids[0]) &&
									local.object().getId()==Integer.valueOf(ids[1])) {
									
									logger.log("Received cancel for poi n°" + identifier + " (providerId="+local.object().getProviderId() + ", id=" + local.object().getId() + ")");
									local.expiresFromNow(OBJECT_VALIDITY_WHEN_RECEIVED_CANCEL);
								}
							}
						}
					}
					
				} else {
					// Any other type is logged by the catch below, together with the topic and hex
					// payload.
					throw new RuntimeException("Type not managed : " + type);
				}
			}
		}
		catch (Exception e) {
			logger.error("Cannot handle received message : " + e.getMessage()
					+ "\ntopic  =" + currentTopic
					+ "\ncontent="+data2hex(currentPayload), e);
		} finally {
			// Releases the payload once handling is done, including after a failure.
			message.clearPayload();
		}
	}

	/**
	 * The copy is built while holding the store's lock, so callers get a snapshot they can iterate
	 * without locking.
	 */
	public List<LdmEvent> getEvents() {
		synchronized (events) {
			return LdmObject.toObjectList(events);
		}
	}
	public List<LdmEventTrigger> getEventTriggers() {
		synchronized (eventTriggers) {
			return LdmObject.toObjectList(eventTriggers);
		}
	}

	public List<LdmIvi> getIvis() {
		synchronized (ivis) {
			return LdmObject.toObjectList(ivis);
		}
	}
	
	public List<LdmPoi> getPois() {
		synchronized (pois) {
			return LdmObject.toObjectList(pois);
		}
	}
	public List<LdmStation> getStations() {
		synchronized (stations) {
			return LdmObject.toObjectList(stations);
		}
	}
	
	public List<LdmTopo> getTopos() {
		synchronized (topos) {
			return LdmObject.toObjectList(topos.values());
		}
	}

	/**
	 * With no MQTT layer this only logs. The publish call below then throws, and the catch turns
	 * that into false; a null token fails the same way.
	 */
	public boolean publishCAM(LdmStation station) {
		if (mqtt==null)
			logger.log("MQTT client is not registered");
		
		if (!camTopicAvailable)
			return false;
		
		try {
			List<String> streams = token.findStreamsTx(CAM_STREAM_TX);
			if (streams.isEmpty()) {
				// Stays false until the next successful registration sets it back to true.
				camTopicAvailable = false;
				logger.log("Suspending CAM publication until next registration (no CAM topic available)");
				return false;
			}
			
			byte[] bytes = converter.convertCAM(station);
			for (String streamId : streams) {
				publish(buildCamTxTopic(streamId, station.getLatitude(), station.getLongitude(), station.getId()), bytes, 0, false);
			}
			// Set only after every stream's message was queued, so incoming CAMs with this id are
			// ignored from then on.
			egoStationId = station.getId();
			return true;
		} catch (Exception e) {
			logger.error("Cannot publish message", e);
			return false;
		}
	}
	
	/**
	 * Records or refreshes an event trigger for the DENM, notifies listeners, and queues the
	 * encoded DENM on every DENM tx stream.
	 */
	public boolean publishDENM(LdmEvent denm) {
		if (mqtt==null)
			logger.log("MQTT client is not registered");

		try {
			List<String> streams = token.findStreamsTx(DENM_STREAM_TX);
			if (streams.isEmpty()) {
				logger.log("Suspending DENM publication until next registration (no DENM topic available");
				return false;
			}
			
			// calculate diffusion area center using the event center
			Point diffusionAreaCenter = denm.getCoordinate();

			// diffusion area radius (meters)
			int diffusionAreaRadius = 10000;

			long now = System.currentTimeMillis();
			boolean add = true;
			synchronized (eventTriggers) {
				for (ListIterator<LdmObject<LdmEventTrigger>> it = eventTriggers.listIterator(); it.hasNext(); ) {
					LdmObject<LdmEventTrigger> localObject = it.next();
					if (localObject.object().getEvent().getOriginatingStationId()==denm.getOriginatingStationId() &&
						localObject.object().getEvent().getSequenceNumber()==denm.getSequenceNumber()) {
					
						add = false;
					
						// Only a newer detection time changes a stored trigger; an equal or older
						// one leaves it untouched.
						if (localObject.object().getEvent().getDetectionTime()<denm.getDetectionTime()) {
							if (now > denm.getDetectionTime() + denm.getValidityDuration()*1000L) {
								// delete eventTrigger
								for (ILdmListener listener : listeners) {
									listener.onEventTriggerDeleted(localObject.object());
								}
								it.remove();
							} 
							else {
								// update eventTrigger
								LdmEventTrigger trigger = new LdmEventTrigger();
								trigger.setEvent(denm);
								trigger.setDestAreaCenter(diffusionAreaCenter);
								trigger.setDestAreaRadius(diffusionAreaRadius);
								trigger.setEndOfRepetition(denm.getDetectionTime() + denm.getValidityDuration()*1000L);
								trigger.setRepetitionInterval(1000L);
								it.set(new LdmObject<LdmEventTrigger>(trigger));
								// notify listeners
								for (ILdmListener listener : listeners) {
									listener.onEventTriggerUpdated(trigger);
								}
							}
						}
						break;
					}
				}
			
				// Same window as events: detection at 1,000,000 ms with 30 s validity is recorded
				// only while now < 1,030,000 ms.
				if (add && now < denm.getDetectionTime() + denm.getValidityDuration()*1000L) {
					LdmEventTrigger trigger = new LdmEventTrigger();
					trigger.setEvent(denm);
					trigger.setDestAreaCenter(diffusionAreaCenter);
					trigger.setDestAreaRadius(diffusionAreaRadius);
					trigger.setEndOfRepetition(denm.getDetectionTime() + denm.getValidityDuration()*1000L);
					trigger.setRepetitionInterval(1000L);
					eventTriggers.add(new LdmObject<LdmEventTrigger>(trigger));
					for (ILdmListener listener : listeners) {
						listener.onEventTriggerAdded(trigger);
					}
				}
			}

			byte[] bytes = converter.convertDENM(denm);
			for (String streamId : streams) {
				// Coordinate y is passed as latitude and x as longitude for the topic's quadtree.
				publish(buildDenmTxTopic(streamId, denm.getCoordinate().y, denm.getCoordinate().x, denm.getOriginatingStationId(), denm.getSequenceNumber()), bytes, 0, false);
			}
			return true;
		} catch (Exception e) {
			logger.error("Cannot publish message", e);
			return false;
		}
	}
	
	/**
	 * Read without this object's monitor. The value can lag behind the loop and is null until a
	 * position is known.
	 */
	public Tile getCurrentTile() {
		return lastTile;
	}
	
	/**
	 * Upper-case two-digit hex per byte, negative bytes included: {0x0A, (byte)0xFF} gives "0AFF".
	 * Null or empty input gives "".
	 */
	public static String data2hex(byte[] data) {
	    if(data==null || data.length<=0)
	        return "";
	    final StringBuilder stringBuilder = new StringBuilder();
	    for(byte element : data) {
	        stringBuilder.append(String.format("%02X", element));
	    }
	    return stringBuilder.toString();
	}

	/**
	 * Each cycle sleeps 2000 ms, prunes every store, then sleeps CLEANER_INTERVAL_MS, for about
	 * 2.5 s per cycle. An interrupt during the first sleep restarts the cycle so cancelled is
	 * checked again.
	 */
	private class LdmCleaner extends Thread {
		@Override
		public void run() {
			while (!cancelled) {
				
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					logger.log("LDM Cleaner interrupted");
					continue;
				}

				// Stations go once their wrapper is no longer valid, 3 s after their last CAM.
				synchronized (stations) {
					ListUtils.removeIf(stations, new Predicate<LdmObject<LdmStation>>() {
						@Override
						public boolean test(LdmObject<LdmStation> o) {
							return !o.isValid();
						}}, new OnRemoval<LdmObject<LdmStation>>() {
						@Override
						public void removed(LdmObject<LdmStation> o) {
							for (ILdmListener l : listeners) 
								l.onStationDeleted(o.object());
						}
					});
				}

				synchronized (ivis) {
					final long now = System.currentTimeMillis(); 
					ListUtils.removeIf(ivis, new Predicate<LdmObject<LdmIvi>>() {
						@Override
						public boolean test(LdmObject<LdmIvi> o) {
							// IVIs go when their wrapper is invalid or their end time, when one is
							// given, is in the past.
							boolean expired = (o.object().getEndTime()!=LdmIvi.TIMESTAMP_UNAVAILABLE && o.object().getEndTime()<now);
							return !o.isValid() || expired;
						}}, new OnRemoval<LdmObject<LdmIvi>>() {
						@Override
						public void removed(LdmObject<LdmIvi> o) {
							for (ILdmListener l : listeners) 
								l.onIviDeleted(o.object());
						}
					});
				}

				synchronized (events) {
					final long now = System.currentTimeMillis(); 
					ListUtils.removeIf(events, new Predicate<LdmObject<LdmEvent>>() {
						@Override
						public boolean test(LdmObject<LdmEvent> o) {
							// Events go when their wrapper is invalid or their detection time plus
							// validity seconds has passed.
							boolean expired = (now>o.object().getDetectionTime()+o.object().getValidityDuration()*1000l);
							return !o.isValid() || expired;
						}}, new OnRemoval<LdmObject<LdmEvent>>() {
						@Override
						public void removed(LdmObject<LdmEvent> o) {
							for (ILdmListener l : listeners) 
								l.onEventDeleted(o.object());
						}
					});
				}

				synchronized (pois) {
					ListUtils.removeIf(pois, new Predicate<LdmObject<LdmPoi>>() {
						@Override
						public boolean test(LdmObject<LdmPoi> o) {
							return !o.isValid();
						}}, new OnRemoval<LdmObject<LdmPoi>>() {
						@Override
						public void removed(LdmObject<LdmPoi> o) {
							for (ILdmListener l : listeners) 
								l.onPoiDeleted(o.object());
						}
					});
				}

				synchronized (topos) {
					long now = System.currentTimeMillis();
					Iterator<Entry<String, LdmObject<LdmTopo>>> iterator = topos.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<String, LdmObject<LdmTopo>> entry = iterator.next();
						
						LdmObject<LdmTopo> stop = entry.getValue(); 
						// Invalid topologies are removed. Valid ones keep their lanes, but any
						// lane with stale SPaT is reset below.
						if (!stop.isValid()) {
							logger.log("Topo deleted cause not valid anymore (id=" + entry.getKey() + ")");
							for (ILdmListener l : listeners) 
								l.onIntersectionDeleted(stop.object());
							iterator.remove();
						} else {
							if (stop.object().getLanes()!=null) {
								for (LdmLane lane : stop.object().getLanes()) {
									// With spatValidity 3000 and a lane SPaT date of 10,000 ms,
									// the lane is reset to an empty phase with no next phases on
									// the first pass after 13,000 ms.
									if (spatValidity>0 && lane.getSpatDate()+spatValidity<now) {
										lane.setCurrentPhase(new SignalPhase());
										lane.setNextPhases(null);
									}
								}
							}
						}
					}
				}

				synchronized (eventTriggers) {
					final long now = System.currentTimeMillis(); 
					ListUtils.removeIf(eventTriggers, new Predicate<LdmObject<LdmEventTrigger>>() {
						@Override
						public boolean test(LdmObject<LdmEventTrigger> o) {
							// Triggers expire under the same rule as their event: wrapper invalid
							// or detection time plus validity passed.
							boolean expired = (now>o.object().getEvent().getDetectionTime()+o.object().getEvent().getValidityDuration()*1000l);
							return !o.isValid() || expired;
						}}, new OnRemoval<LdmObject<LdmEventTrigger>>() {
						@Override
						public void removed(LdmObject<LdmEventTrigger> o) {
							for (ILdmListener l : listeners) 
								l.onEventTriggerDeleted(o.object());
						}
					});
				}
				
				try {
					sleep(CLEANER_INTERVAL_MS);
				} catch (InterruptedException e) {
					logger.log("LDM Cleaner interrupted");
				}
			}
			logger.log("LDM Cleaner terminate");
		}
	}

	/**
	 * Throws when not connected, when the token forbids the topic, or when no sender exists.
	 * publishCAM and publishDENM catch that and return false.
	 */
	private void publish(String destination, byte[] data, int qos, boolean retain) {
		if (mqtt==null)
			throw new RuntimeException("MQTT client is not registered");

		if (!token.isPublishAllowed(destination)) {
			throw new RuntimeException("Publication is not allowed on " + destination);
		}
		
		MqttTxMessage message = new MqttTxMessage();
		message.topic = destination;
		message.setPayload(data);
		message.setQos(qos);
		message.setRetained(retain);

		if (sender==null)
			throw new RuntimeException("Sender not initialized");
		
		sender.push(message);
	}

	// MQTT message with its destination topic
	class MqttTxMessage extends MqttMessage {
		public String topic;
	}
	
	/**
	 * Sends the oldest queued message and removes it only after publish succeeds. After a failure
	 * it waits 2 s and retries the same head, and it blocks on the buffer while the queue is
	 * empty.
	 */
	class SenderThread extends Thread {
		private final LinkedList<MqttTxMessage> buffer = new LinkedList<>();
		/**
		 * Separate from the outer client's flag; only cancel() sets it.
		 */
		private boolean cancelled = false;
		
		public SenderThread() {
		}

		@Override
		public void run() {
			
			while (!cancelled) { 
				
				
				try {
					MqttTxMessage message = null;
					synchronized (buffer) {
						if (!buffer.isEmpty())
							message = buffer.getFirst();
					}
					
					if (message!=null) {
						try { 
							if (mqtt==null)
								throw new RuntimeException("MQTTLayer is not initialized");
							// Publishing runs outside the buffer lock so push() is not blocked
							// during network I/O.
							mqtt.publish(message.topic, message);
							synchronized (buffer) {
								// If push() already dropped this message to respect the cap, this
								// removal finds nothing and the queue is unchanged.
								buffer.remove(message);
							}
						} catch (Exception e) {
							logger.error("Cannot send message", e);
							sleep(2000);
						}
					}
					
					synchronized (buffer) {
						// Waits only when nothing was taken this round; after a send it loops at
						// once to drain the rest.
						if (message==null && buffer.isEmpty()) {
							// Wait indefinitely
							buffer.wait();
						}
					}
				} catch (InterruptedException e) {
					logger.log("Sender Thread interrupted");
				}

			}
		}

		/**
		 * Keeps at most 10 queued messages by dropping the oldest: pushing an 11th removes the
		 * current head.
		 */
		public void push(MqttTxMessage message) {
			synchronized (buffer) {
				buffer.add(message);
				// keep buffer size in limit (avoid filling the memory)
				while (buffer.size()>10)
					buffer.removeFirst();

				// WaKe UP from run
				buffer.notify();
			}
		}

		/**
		 * The interrupt wakes the thread from wait() or sleep() so it sees the flag and exits.
		 */
		public void cancel() {
			cancelled = true;
			interrupt();
		}
	}
	
	@Override
	public void onConnectionLost() {
		synchronized (events) {
			LdmObject.makeExpire(events, LDM_VALIDITY_WHEN_CONNECTION_LOST);
		}
		synchronized (ivis) {
			LdmObject.makeExpire(ivis, LDM_VALIDITY_WHEN_CONNECTION_LOST);
		}
		synchronized (topos) {
			LdmObject.makeExpire(topos, LDM_VALIDITY_WHEN_CONNECTION_LOST);
		}
		synchronized (pois) {
			LdmObject.makeExpire(pois, LDM_VALIDITY_WHEN_CONNECTION_LOST);
		}
	}

	/**
	 * Clears the stores without listener callbacks; event triggers are not cleared.
	 */
	private void clearLdm() {
		synchronized (events) {
			events.clear();
		}
		synchronized (ivis) {
			ivis.clear();
		}
		synchronized (topos) {
			topos.clear();
		}
		synchronized (pois) {
			pois.clear();
		}
		synchronized (stations) {
			stations.clear();
		}
	}

	/**
	 * Maps a speed in km/h, as given to updatePosition, to the quadtree zoom used for the
	 * single-tile subscriptions.
	 */
	public abstract int getZoomFromSpeed(double speed);

	public void addListener(ILdmListener listener) {
		// The copy-on-write set ignores duplicates and lets notification loops iterate while
		// listeners are added or removed.
		listeners.add(listener);
	}

	public void removeListener(ILdmListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void onConnectionComplete(boolean reconnect) {
		// Only reconnections matter here; the first connection already follows a full topic
		// computation.
		if (reconnect) { 
			synchronized (this) {
				logger.log("Client has been reconnected, force topic recomputing");
				forceTopicRecomputing();
			}
		}
	}

	/**
	 * The caller must hold this object's monitor. Clearing lastTile and lastParkingTile makes the
	 * next loop iteration rebuild every topic and resubscribe.
	 */
	private void forceTopicRecomputing() {
		lastTile = null;
		lastParkingTile = null;
		lastIntersectionIds.clear();
		spatTopics.clear();
		tileTopics.clear();
		// topics will be recomputed by background thread 
	}
	
	/**
	 * Picked up by the next loop iteration; the zoom comes from the subclass at call time.
	 */
	public synchronized void updatePosition(double latitude, double longitude, double speedKPH) {
		lastLatitude = latitude;
		lastLongitude = longitude;
		lastZoom = getZoomFromSpeed(speedKPH);
	}
	
	public synchronized void updateMatchedIntersections(List<Integer> intersections) {
		// Ids accumulate between loop iterations, and the set drops repeated ids.
		lastIntersectionIds.addAll(intersections);
	}
	
	public synchronized void setParkingSearchModeEnabled(boolean enabled) {
		// The first call always applies, since the mode starts out null; after that only a real
		// change forces recomputation.
		if (parkingSearchMode==null || parkingSearchMode!=enabled) {
			parkingSearchMode = enabled;
			// force topic recalculation
			forceTopicRecomputing();
		}
	}
	
	public synchronized boolean isParkingSearchModeEnabled() {
		return parkingSearchMode != null && parkingSearchMode;
	}
	
	public synchronized void setDestination(Point destination) {
		// Null removes the destination topic on the next iteration. Point x is the longitude and y
		// the latitude.
		this.parkingDestination = destination;
	}
}

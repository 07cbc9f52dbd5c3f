/*
 * Runs as a foreground service that, about once per second on a worker thread, reads the local
 * dynamic map from the GPS provider and merges in data from the geomessaging client. From that map
 * it derives alerts: light timing, red-light violation, hazard events, in-vehicle signs, emergency
 * vehicles and parking. Results reach registered IObserver instances through notifyLdmUpdate and
 * notifyApplicationStateChange, which share the static observer list under its own lock. onCreate
 * shows the ongoing notification and starts the worker. onDestroy, reached through stopService or
 * the notification's exit broadcast, cancels the worker, which then closes the provider, client
 * and log creator itself. Clients bind through ServiceBinder to call the service directly.
 */
package com.tallevio.cmobile.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.common.display.IviDisplayComputer;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.MatchResult;
import com.normetec.its.common.mapmatching.QuadTreeConverter;
import com.normetec.its.common.time.SystemTimeProvider;
import com.normetec.its.glosa.Glosa;
import com.normetec.its.glosa.LdmGlosaProvider;
import com.normetec.its.glosa.TopoMatchResult;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.geomessaging.AndroidGeomessagingClient;
import com.tallevio.cmobile.backend.geomessaging.AndroidRegistrationClient;
import com.tallevio.cmobile.backend.geomessaging.JniGeomessagingListener;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.backend.ldmprovider.EventTraceBuilder;
import com.tallevio.cmobile.backend.ldmprovider.GlosaManager;
import com.tallevio.cmobile.backend.ldmprovider.InternalGpsLdmProvider;
import com.tallevio.cmobile.backend.ldmprovider.ParkingManager;
import com.tallevio.cmobile.backend.ldmprovider.PlatooningManager;
import com.tallevio.cmobile.backend.logging.BaselineManager;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.EmergencyVehicleApproaching;
import com.tallevio.cmobile.beans.EventDisplay;
import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.cmobile.beans.SignalViolation;
import com.tallevio.cmobile.ui.MainActivity;
import com.tallevio.cmobile.ui.alerts.overlay.OverlayFragmentsManager;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.utils.EventUtils;
import com.tallevio.cmobile.utils.ProfilingWatch;
import com.tallevio.geomessaging.AbstractGeomessagingClient;
import com.tallevio.geomessaging.GeomessagingStatus;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.its.intercorlog.action.IviAction;
import com.tallevio.its.intercorlog.action.PoiAction;
import com.tallevio.its.intercorlog.action.TlmAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainService extends Service {
	/**
	 * Bound to the looper of the thread that constructs the service, so runOnUiThread posts onto
	 * that thread; onDestroy drops any posts still queued.
	 */
	private final Handler handler = new Handler(Looper.myLooper());
	/**
	 * Static, so observers are not tied to one service instance; every add, remove and iteration
	 * locks on the list itself, so notifications from the worker do not overlap registrations made
	 * from other threads.
	 */
	private static final List<IObserver> SERVICE_LISTENERS = new ArrayList<>();
	private AbstractGeomessagingClient client;
	private Ldm ldm;
	private CancellableThread worker;
	private OverlayFragmentsManager overlayManager;
	private SoundNotificationManager soundManager;
	private ParkingManager parkingManager;
	private PlatooningManager platooningManager;
	/**
	 * When true, setOverlayManagerEnabled disables the overlay whatever the caller asks for.
	 */
	private boolean forceOverlayDisabled = false;
	/**
	 * Replaced at the start of each worker iteration by a new instance built from the previous
	 * one; observers are handed the current instance.
	 */
	private Alerts alerts = new Alerts();
	private ApplicationState applicationState = new ApplicationState();
	private GlosaManager glosaManager;
	private BaselineManager baselineManager = new BaselineManager();
	private static final int NOTIFICATION_ID = 56454;
	/**
	 * Time in ms of the last successful station-id change; the worker resets it when it starts, so
	 * the first change falls due two minutes later.
	 */
	private long lastStationIdChange = 0L;
	private AndroidRegistrationClient registrationClient;
	private ServiceBinder binder;

	public MainService() {
		LogFactory.getLog().log("MainService constructor() called");
	}

	@Override
	public void onCreate() {
		LogFactory.getLog().log("MainService onCreate() called");

		// The notification is posted first, which on Android O and later also puts the service in
		// the foreground; IntercorLogCreator is initialised before the worker starts, because the
		// worker calls getInstance on it.
		displayNotification();
		IntercorLogCreator.init(this);
		

		worker = new LdmProviderThread();
		worker.start();

		overlayManager = new OverlayFragmentsManager(this);

		soundManager = new SoundNotificationManager(this);

		// Matches the broadcast that the notification's exit action sends.
		IntentFilter filter = new IntentFilter("exit_cmobile");
			registerReceiver(mReceiver, filter);
	}

	/**
	 * Stops this same service, which leads the system to call onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogFactory.getLog().log("Received intent : " + intent.getAction());
			Intent serviceIntent = new Intent(MainService.this, MainService.class);
			stopService(serviceIntent);
		}
	};

	/**
	 * Only the names "maps" and "waze" start anything; any other name is ignored. NEW_TASK is
	 * needed because the activity is started from a service context. For "waze", if its URI scheme
	 * cannot be opened, the market details page for its package is tried, and a toast appears only
	 * when that also fails. The "maps" branch shows its toast on the first failure.
	 */
	public void startNavApplication(String name) {
		if (name.equals("maps")) {
			try {
				Uri gmmIntentUri = Uri.parse("geo:0,0");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			} catch (Exception e) {
				LogFactory.getLog().error("Cannot start Google Maps", e);
				Toast.makeText(this, R.string.error_launch_maps, Toast.LENGTH_LONG).show();
			}
		} else if (name.equals("waze")) {
			try {
				Uri wazeIntentUri = Uri.parse("waze://");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, wazeIntentUri);
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mapIntent);
			} catch (Exception e) {
				LogFactory.getLog().error("Cannot start Waze", e);
				try {
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
					mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mapIntent);
				} catch (Exception e2) {
					Toast.makeText(this, R.string.error_launch_waze, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Both branches attach a tap intent that reopens MainActivity (CLEAR_TOP with SINGLE_TOP
	 * reuses an existing instance) and an exit action that broadcasts "exit_cmobile". On O and
	 * later the channel is created and startForeground is called; before O the notification is
	 * only posted with notify. If no NotificationManager is returned, nothing is shown.
	 */
	private void displayNotification() {
       Intent mainIntent = new Intent(this, MainActivity.class);
       mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

       Intent exitIntent = new Intent();
       exitIntent.setAction("exit_cmobile");
	   NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	   if (nm == null) {
		   LogFactory.getLog().log("Unable to create notification, exiting");
		   return;
	   }
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		   Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), "cmobile_channel_1");
		   notificationBuilder.setContentTitle(getApplicationContext().getText(R.string.app_is_running));
		   notificationBuilder.setSmallIcon(R.drawable.app_transparent_icon);
		   notificationBuilder.setOngoing(true);

		   PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		   notificationBuilder.setContentIntent(pending);

		   Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(getApplicationContext(), R.drawable.ic_exit), getString(R.string.action_exit), PendingIntent.getBroadcast(getApplicationContext(), 0, exitIntent, 0)).build();
		   notificationBuilder.addAction(action);

		   NotificationChannel channel = new NotificationChannel("cmobile_channel_1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
		   nm.createNotificationChannel(channel);

		   notificationBuilder.setChannelId("cmobile_channel_1");
		   startForeground(NOTIFICATION_ID,notificationBuilder.build());

	   } else {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "cmobile_channel_1");
				notificationBuilder.setContentTitle(getApplicationContext().getText(R.string.app_is_running));
				notificationBuilder.setSmallIcon(R.drawable.app_transparent_icon);
				notificationBuilder.setOngoing(true);

				PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notificationBuilder.setContentIntent(pending);

				NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_exit, getString(R.string.action_exit), PendingIntent.getBroadcast(getApplicationContext(), 0, exitIntent, 0)).build();
				notificationBuilder.addAction(action);

				nm.notify(NOTIFICATION_ID, notificationBuilder.build());
	   }

	}

	/**
	 * Reads play_sounds and sound_level from preferences on every call, so changed settings apply
	 * at the next use; returns null once onDestroy has released the manager.
	 */
	public SoundNotificationManager getSoundManager() {
		boolean playSounds = PreferenceUtils.getBoolean(this, "play_sounds");
		float soundLevel = PreferenceUtils.getFloat(this, "sound_level");
		if (soundManager != null) {
			soundManager.setEnabled(playSounds);
			soundManager.setVolume(soundLevel);
		}

		return soundManager;
	}

	@Override
	public void onDestroy() {
		LogFactory.getLog().log("Service onDestroy() called");

		unregisterReceiver(mReceiver);

		if (overlayManager != null) {
			overlayManager.setEnabled(false);
		}

		// exit worker thread
		if (worker != null) {
			// cancel only sets the flag and interrupts; the worker finishes its current pass, then
			// closes the provider, client, current region and log creator itself, so they are not
			// closed here.
			worker.cancel();
		}

		if (glosaManager != null) {
			glosaManager.close();
		}

		if (platooningManager != null) {
			platooningManager.close();
		}

		if (handler != null) {
			// Passing null removes every pending runnable posted through runOnUiThread.
			handler.removeCallbacksAndMessages(null);
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);

		if (soundManager != null) {
			soundManager.release();
			soundManager = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		// Clears every region, while the worker's exit path clears only the current one.
		RegionManager.clearRegions();
		LogFactory.getLog().log("Service onDestroy() terminated");
	}

	public void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}
	
	/**
	 * Pushes the current state and map to all observers straight away, the new one included, so it
	 * need not wait for the next worker pass.
	 */
	public void addObserver(IObserver observer) {
		synchronized (SERVICE_LISTENERS) {
			SERVICE_LISTENERS.add(observer);
		}
		this.notifyApplicationStateChange();
		this.notifyLdmUpdate();
	}
	
	public void removeObserver(IObserver observer) {
		synchronized (SERVICE_LISTENERS) {
			SERVICE_LISTENERS.remove(observer);
		}
	}

	/**
	 * With the log preference on, the current RHW, GLOSA and IVS values each pass through the
	 * baseline manager and are replaced by what it returns. baselineRunning becomes true when any
	 * non-null value came back null, for example currentRHW set but baselineRHW null. With the
	 * preference off, a parking destination whose status is REACHED_PARKING is cleared before
	 * observers see it. Observers are then called while the list lock is held.
	 */
	private void notifyLdmUpdate() {
		boolean baselineEnabled = PreferenceUtils.getBoolean(this, PreferenceUtils.ENABLE_LOG);
		if (baselineEnabled) {
			// Managing baseline
			EventDisplay baselineRHW = this.baselineManager.manageBaseline(this, this.alerts.currentRHW);
			List<Glosa> baselineGlosa = this.baselineManager.manageBaseline(this, this.alerts.currentGLOSA);
			IviDisplay.IviScreen baselineIVS = this.baselineManager.manageBaseline(this, this.alerts.currentIVS);

			this.alerts.baselineRunning = baselineRHW == null && this.alerts.currentRHW != null || baselineGlosa == null && this.alerts.currentGLOSA != null || baselineIVS == null && this.alerts.currentIVS != null;

			this.alerts.currentRHW = baselineRHW;
			this.alerts.currentGLOSA = baselineGlosa;
			this.alerts.currentIVS = baselineIVS;
		} else if (this.alerts.currentParkingDestination != null && this.alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.REACHED_PARKING) {
			this.alerts.currentParkingDestination = null;
		}

		synchronized (SERVICE_LISTENERS) {
			for (IObserver observer : SERVICE_LISTENERS) {
				observer.onLdmUpdate(ldm, alerts);
			}
		}
	}

	public void notifyApplicationStateChange() {
		synchronized (SERVICE_LISTENERS) {
			for (IObserver observer : SERVICE_LISTENERS) {
				observer.onApplicationStateChange(applicationState);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogFactory.getLog().log("onBind");
		// One binder is created on the first bind and reused for every later bind.
		if (binder == null) binder = new ServiceBinder();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogFactory.getLog().log("onUnbind");
		return super.onUnbind(intent);
	}

	public void setForceOverlayDisabled(boolean b) {
		forceOverlayDisabled = b;
	}

	public void setOverlayManagerEnabled(boolean enable) {
		// The forced flag wins: forced true with enable true gives setEnabled(false); the caller's
		// value applies only when not forced.
		overlayManager.setEnabled(!forceOverlayDisabled && enable);
	}
	
	interface Cancellable {
		void cancel();
	}
	
	/**
	 * Worker type held by the service, so onDestroy can stop it through cancel.
	 */
	abstract class CancellableThread extends Thread implements Cancellable {
		
	}
	
	class LdmProviderThread extends CancellableThread {
		private boolean cancelled;

		private EventTraceBuilder traceBuilder;

		// manage registration
		private String currentRegistrationUrl = null;

		/**
		 * Passes since the last successful CAM publish; reset to zero only when publishCAM returns
		 * true.
		 */
		private int camCounter;
		private ILdmProvider ldmProvider = null;
		/**
		 * Passes required between CAM publishes, recomputed at the end of each pass as 1 or 5.
		 */
		private int camInterval = 1;

		LdmProviderThread() {

		}

		/**
		 * The flag stops the loop at its next check; the interrupt cuts short the sleep between
		 * passes.
		 */
		public void cancel() {
			cancelled = true;
			interrupt();
		}

		/** @noinspection BusyWait*/
		public void run() {

			LogFactory.getLog().log("Worker main loop started");

			MainService.this.lastStationIdChange = System.currentTimeMillis();

			LogFactory.getLog().log("Starting LDM provider in GPS mode");

			this.ldmProvider = new InternalGpsLdmProvider(MainService.this);

			// update GUI services info
			MainService.this.notifyApplicationStateChange();
			MainService.this.notifyLdmUpdate();

			SystemTimeProvider systemTimeProvider = new SystemTimeProvider();

			// The match listener forwards the id of each matched intersection to the geomessaging
			// client; it checks the client for null because the client is created after this
			// manager.
			MainService.this.glosaManager = new GlosaManager(new LdmGlosaProvider(LogFactory.getSilentLog(), systemTimeProvider, new LdmGlosaProvider.LdmGlosaMatchListener() {
				@Override
				public void onTopoMatchResult(TopoMatchResult topoResult) {
					if (MainService.this.client != null && topoResult != null) {
						MainService.this.client.updateMatchedIntersections(Collections.singletonList(topoResult.getTopo().getId()));
					}
				}
			}), systemTimeProvider);

			this.traceBuilder = new EventTraceBuilder();

			JniGeomessagingListener geomessagingListener = new JniGeomessagingListener();

			// Create geomessaging client
			MainService.this.registrationClient = new AndroidRegistrationClient(MainService.this, LogFactory.getLog());
			// The registration client is kept on the service so a region change later in the loop
			// can reload it with a new URL.
			MainService.this.client = new AndroidGeomessagingClient(MainService.this, MainService.this.registrationClient, geomessagingListener, LogFactory.getLog());
			MainService.this.client.addListener(geomessagingListener);
			MainService.this.client.setParkingSearchModeEnabled(false);
			MainService.this.client.setSpatValidity(AbstractGeomessagingClient.SPAT_VALIDITY_MS);

			MainService.this.parkingManager = new ParkingManager(MainService.this.client);

			// Each pass aims at one second. The map is read and the GPS state set; everything that
			// needs a position runs only when a local station exists. CAM timing, action logs and
			// observer notification follow.
			while (!this.cancelled) {
				new ProfilingWatch();
				long startTs = System.currentTimeMillis();

				try {

					++this.camCounter;
					MainService.this.alerts = new Alerts(MainService.this.alerts);

					MainService.this.ldm = this.ldmProvider.list();

					// A null map is reported as a disabled provider, a map without a local station
					// as no signal.
					if (MainService.this.ldm == null) {
						MainService.this.applicationState.gps = ApplicationState.Gps.PROVIDER_DISABLED;
					} else if (MainService.this.ldm.getLocalStation() == null) {
						MainService.this.applicationState.gps = ApplicationState.Gps.NO_SIGNAL;
					} else {
						MainService.this.applicationState.gps = ApplicationState.Gps.OK;
					}

					if (MainService.this.ldm != null && MainService.this.ldm.getLocalStation() != null) {
						this.traceBuilder.updateLocalStation(MainService.this.ldm.getLocalStation());

						// change stationid every 2 min
						if (MainService.this.lastStationIdChange + 120000L < startTs) {
							LogFactory.getLog().log("We must change stationId");
							// lastStationIdChange moves only when the change succeeds, so a failed
							// attempt is retried on every later pass until one succeeds.
							boolean changed = IntercorLogCreator.getInstance().changeStationId(MainService.this);
							if (changed) {
								MainService.this.lastStationIdChange = startTs;
							}
						}

						MainService.this.ldm.getLocalStation().setPathHistory(this.traceBuilder.getTrace());

						// use stationid set in settings (PreferenceUtils.STATION_ID)
						MainService.this.ldm.getLocalStation().setId(PreferenceUtils.getLong(MainService.this, PreferenceUtils.STATION_ID));
						MainService.this.ldm.getLocalStation().setStationType(PreferenceUtils.getStationType(MainService.this));

						if (MainService.this.client != null) {
							// set GPS position in client
							if (!MainService.this.client.isParkingSearchModeEnabled()) {
								MainService.this.client.updatePosition(MainService.this.ldm.getLocalStation().getLatitude(), MainService.this.ldm.getLocalStation().getLongitude(), MainService.this.ldm.getLocalStation().getSpeed());
							}

							// The client is started only once a position is available.
							if (!MainService.this.client.isStarted()) {
								MainService.this.client.start();
							}

							// check for region change (need registration)
							if (RegionManager.checkForRegionChange(MainService.this.ldm.getLocalStation().getLatitude(), MainService.this.ldm.getLocalStation().getLongitude())) {
								LogFactory.getLog().log("Reloading registration information");
								MainService.this.registrationClient.setUrl(PreferenceUtils.getString(MainService.this, "registration_url"));
								MainService.this.registrationClient.reloadInfo();
							}

							// add in ldm
							MainService.this.ldm.getEvents().addAll(MainService.this.client.getEvents());
							MainService.this.ldm.getIvis().addAll(MainService.this.client.getIvis());
							MainService.this.ldm.getStations().addAll(MainService.this.client.getStations());
							MainService.this.ldm.getTopos().addAll(MainService.this.client.getTopos());
							MainService.this.ldm.getPois().addAll(MainService.this.client.getPois());

							GeomessagingStatus status = MainService.this.client.getStatus();
							if (status == GeomessagingStatus.CONNECTED) {
								// With camInterval 5, camCounter reaches 5 after five passes and a
								// CAM is sent if connected; a failed or skipped publish leaves the
								// counter growing, so the next connected pass tries again.
								if (this.camCounter >= this.camInterval) {
									boolean published = MainService.this.client.publishCAM(MainService.this.ldm.getLocalStation());
									if (published) {
										this.camCounter = 0;
									}
								}
							} else {
								LogFactory.getLog().log("Geomessaging status = " + status.name());
								// While the region manager flags an error, a non-connected status
								// is shown to observers as a network registration failure.
								if (RegionManager.ERROR) {
									status = GeomessagingStatus.REGISTRATION_FAIL_NETWORK;
								}
							}

							MainService.this.applicationState.geomessaging = status;

						} else {
							MainService.this.applicationState.geomessaging = GeomessagingStatus.NOT_INITIALIZED;
						}

						// execute platooning management
						if (MainService.this.platooningManager != null) {
							MainService.this.alerts.currentPlatooning = MainService.this.platooningManager.updateLdm(MainService.this.ldm);
						}

						// execute glosa management
						MainService.this.alerts.currentGLOSA = MainService.this.glosaManager.computeGlosa(MainService.this.ldm, MainService.this.alerts.previousGLOSA);
						MainService.this.applicationState.glosa = MainService.this.glosaManager.getStatus();

						// Compute SignalViolationWarning
						if (MainService.this.alerts.currentGLOSA != null && !MainService.this.alerts.currentGLOSA.isEmpty()) {
							// Every GLOSA entry must be red; the first non-red one sets the
							// distance to -1 and no warning is raised. Otherwise the smallest red
							// distance is kept.
							double nearestRedLightDistance = Integer.MAX_VALUE;
							for (Glosa glosa : MainService.this.alerts.currentGLOSA) {
								if (glosa.state == LdmLane.SIGNAL_STATE.RED) {
									nearestRedLightDistance = Math.min(glosa.distance, nearestRedLightDistance);
								} else {
									nearestRedLightDistance = -1; // at least 1 GLOSA is NOT red, abort SVW
									break;
								}
							}
							// predicted stopping distance: 1 s of reaction plus braking distance
							double speedKmh = MainService.this.ldm.getLocalStation().getSpeed();
							// At 50 km/h: 50 / 3.6 ≈ 13.9 m plus 2500 / 200 = 12.5 m gives about
							// 26.4 m.
							double predictedDistance = 1.0 * speedKmh / 3.6 + speedKmh * speedKmh / 200.0;

							// A warning needs the light more than 5 m away, a speed above 10 km/h
							// and a predicted distance past the light. With 20 m at 50 km/h, 26.4
							// > 20, so a warning is raised with timeBeforeRedLight 20 / 13.89 ×
							// 1000 ≈ 1440 ms.
							if (nearestRedLightDistance != -1 && nearestRedLightDistance > 5 && speedKmh > 10 &&  predictedDistance > nearestRedLightDistance) {
								SignalViolation svw = new SignalViolation();
								svw.distanceToRedLight = nearestRedLightDistance;
								svw.timeBeforeRedLight = (long) (nearestRedLightDistance / (speedKmh / 3.6) * 1000.0);

								MainService.this.alerts.currentSVW = svw;
							}
						}

						// Search for DENM
						MainService.this.alerts.currentRHW = EventUtils.searchForDENM(MainService.this.ldm, MainService.this);
						if (MainService.this.alerts.currentRHW == null) {
							// The history search runs only when no current DENM matches.
							MainService.this.alerts.currentRHW = EventUtils.searchForDENMOnHistory(MainService.this.ldm, MainService.this);
						}

						// Search for IVIs, rotating screens every 3 seconds
						IviDisplay ivi = IviDisplayComputer.searchForIvi(MainService.this.ldm);
						if (ivi != null) {
							// Dividing by 1000 and then by 3 steps the index every three seconds;
							// with two screens at 7000 ms, 7 / 3 = 2 and 2 % 2 = 0, so the first
							// screen shows.
							int screenId = (int) (System.currentTimeMillis() / 1000 / 3) % ivi.getScreens().size();
							MainService.this.alerts.currentIVS = ivi.getScreens().get(screenId);
						}

						// Search for EVA
						LdmLane lane = new LdmLane();
						lane.setGeom(MainService.this.ldm.getLocalStation().getPathHistory());

						// Only stations with a lightbar in use count. The first one within 100 m
						// in straight line, or else matched onto the path lane, sets the EVA alert
						// with that distance and ends the search.
						for (LdmStation station : MainService.this.ldm.getStations()) {
							if (!station.isLightbarInUse()) {
								continue;
							}

							Point p1 = new Point( MainService.this.ldm.getLocalStation().getLongitude(), MainService.this.ldm.getLocalStation().getLatitude());
							Point p2 = new Point( station.getLongitude(), station.getLatitude());

							// Points hold longitude as x and latitude as y, so y is passed before
							// x here.
							double distance = MapMatching.distance(p1.y, p1.x, p2.y, p2.x);
							if (distance < 100) {
								MainService.this.alerts.currentEVA = new EmergencyVehicleApproaching(station, distance);
								break;
							}

							if (lane.getGeom() != null) {
								List<MatchResult> result = MapMatching.getInstance().match(station, Collections.singletonList(lane));
								if (result != null && !result.isEmpty()) {
									distance = result.get(0).getDistanceAlongLinear();
									MainService.this.alerts.currentEVA = new EmergencyVehicleApproaching(station, distance);
									break;
								}
							}
						}

						// Manage parking
						if (MainService.this.parkingManager != null) {
							MainService.this.alerts.currentParkingDestination = MainService.this.parkingManager.updateLdm(MainService.this.ldm.getLocalStation(), MainService.this.ldm.getPois());
						}
					}

					// CAM interval in loop iterations: every second while a use case runs, otherwise every 5 seconds
					this.camInterval = (((MainService.this.alerts.isUsecaseRunning()) ? 1000 /* 1sec */ : 5000 /* 5sec */)) / 1000;

					// manage baseline log
					IntercorLogCreator.getInstance().logDenmAction(MainService.this.alerts.previousRHW, MainService.this.alerts.currentRHW, DenmAction.MODEL__AWARENESS, PreferenceUtils.getBoolean(MainService.this, "enable_rhw"));
					IntercorLogCreator.getInstance().logIviAction(MainService.this.alerts.previousIVS, MainService.this.alerts.currentIVS, IviAction.MODEL__AWARENESS, PreferenceUtils.getBoolean(MainService.this, "enable_ivs"));
					IntercorLogCreator.getInstance().logGlosaTlmAction(MainService.this.alerts.previousGLOSA, MainService.this.alerts.currentGLOSA, TlmAction.MODEL__AWARENESS, PreferenceUtils.getBoolean(MainService.this, "enable_glosa"));
					IntercorLogCreator.getInstance().logPoiAction(MainService.this.alerts.previousParkingDestination, MainService.this.alerts.currentParkingDestination, PoiAction.MODEL__AWARENESS, PreferenceUtils.getBoolean(MainService.this, "enable_upa"));

					MainService.this.notifyLdmUpdate();
					MainService.this.notifyApplicationStateChange();

				} catch (Exception e) {

					// On any failure the map is dropped and observers are still notified, so they
					// see the loss instead of stale data.
					LogFactory.getLog().error("Error main service loop", e);
					MainService.this.ldm = null;

					MainService.this.notifyLdmUpdate();
					MainService.this.notifyApplicationStateChange();
				}

				try {
					// Sleeps for the rest of the second: a 300 ms pass sleeps 700 ms, and a pass
					// over 1000 ms sleeps 0. An interrupt from cancel ends the sleep early, and
					// the loop then sees the flag.
					Thread.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - startTs)));
				} catch (InterruptedException e) {
					LogFactory.getLog().log("Main service interrupted");
				}
			}

			// Runs on the worker after the loop ends, so these resources are closed by the thread
			// that used them.
			LogFactory.getLog().log("Closing LdmProvider !");
			if (this.ldmProvider != null) {
				this.ldmProvider.close();
			}
			if (MainService.this.client != null) {
				MainService.this.client.close();
			}
			RegionManager.clearCurrentRegion();

			IntercorLogCreator.getInstance().close();
		}
	}

	/**
	 * Null until the worker thread has created the client.
	 */
	public QuadTreeConverter.Tile getCurrentTile() {
		if (client != null) {
			return client.getCurrentTile();
		}
		return null;
	}
	
	/**
	 * Callbacks can run on the worker thread or on the thread that calls addObserver or
	 * notifyApplicationStateChange.
	 */
	public interface IObserver {
		void onLdmUpdate(Ldm ldm, Alerts alerts);
		void onApplicationStateChange(ApplicationState applicationState);
	}

	/**
	 * Returned by onBind so an in-process client can call the service's public methods directly.
	 */
	public class ServiceBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	/**
	 * Null until the worker thread creates it.
	 */
	public ParkingManager getParkingManager() {
		return parkingManager;
	}

	public PlatooningManager getPlatooningManager() {
		return platooningManager;
	}
}

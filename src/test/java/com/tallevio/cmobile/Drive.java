package com.tallevio.cmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.MainActivity;
import com.tallevio.stubs.ItsBackend;
import com.tallevio.stubs.RoadsideSender;

import io.moquette.broker.Server;

/**
 * The app driven along the demo route (stubs/data/route.csv) against its stand-ins: Moquette as the
 * MQTT broker, the ITS back end and the roadside sender, all on 127.0.0.1. The host's part only:
 * what a user, the device and Android would do.
 */
public class Drive implements AutoCloseable, MainService.IObserver {
	public static final Path DATA = Paths.get("stubs", "data");

	/** A message file that the roadside sender publishes, by its name in stubs/data/messages. */
	public static Path message(String name) {
		return DATA.resolve("messages/" + name + ".json");
	}
	public static final String PREFIX = "its";

	public final Server broker = new Server();
	public final int brokerPort;
	public final ItsBackend backend;
	public final RoadsideSender roadside;
	public final List<double[]> route = new ArrayList<>();
	public ActivityController<MainActivity> activity;
	public ServiceController<MainService> service;
	public volatile Ldm ldm;
	public volatile Alerts alerts;
	public volatile ApplicationState state;
	private int fix = 0;

	public Drive() throws Exception {
		brokerPort = startBroker(broker);
		backend = new ItsBackend(DATA.resolve("regions.json").toFile(), brokerPort, PREFIX);
		roadside = new RoadsideSender("tcp://127.0.0.1:" + brokerPort, PREFIX);
		for (String line : Files.readAllLines(DATA.resolve("route.csv"))) {
			if (!line.startsWith("#")) {
				String[] v = line.split(",");
				route.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]) });
			}
		}
		AppHost.pointServersAt(backend.url());
		com.tallevio.stubs.AndroidKeyStoreProvider.register();
	}

	/** Starts the broker on a free port of 127.0.0.1, and returns the port. */
	public static int startBroker(Server broker) throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		broker.startServer(config);
		return port;
	}

	/** The main screen on a first run: yes to the location disclosure and to each permission asked, no to the overlay. */
	public MainActivity firstRun() {
		AppHost.serviceNotRunning();
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = activity.get();
		main.findViewById(R.id.disclosure_button_yes).performClick();
		grantRequestedPermissions(main);
		main.findViewById(R.id.disclosure_button_no).performClick();
		idle();
		return main;
	}

	/** Grants each permission the activity asks for, as a user who taps "allow" in the system's dialog. */
	public static void grantRequestedPermissions(Activity activity) {
		answerPermissionRequests(activity, PackageManager.PERMISSION_GRANTED);
	}

	/** Answers each permission request of the activity with the result, as the system's dialog does. */
	public static void answerPermissionRequests(Activity activity, int result) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult dialog;
		while ((dialog = shadow.getNextStartedActivityForResult()) != null) {
			String[] permissions = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			if (permissions == null)
				continue;
			if (result == PackageManager.PERMISSION_GRANTED)
				shadowOf(activity.getApplication()).grantPermissions(permissions);
			int[] results = new int[permissions.length];
			java.util.Arrays.fill(results, result);
			Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
			shadow.receiveResult(dialog.intent, Activity.RESULT_OK, answer);
			shadowOf(Looper.getMainLooper()).idle();
			if (result != PackageManager.PERMISSION_GRANTED)
				return;
		}
	}

	/** What startForegroundService and bindService do on a device. */
	public MainService startService() {
		service = AppHost.startService();
		service.get().addObserver(this);
		if (activity != null) {
			activity.pause().resume();
		}
		idle();
		return service.get();
	}

	/** The route's fix from which drive() goes on. */
	public void jumpTo(int index) {
		fix = index;
	}

	/** The next GPS fix of the route, then a second of driving. */
	public void drive() throws InterruptedException {
		double[] f = route.get(Math.min(fix++, route.size() - 1));
		fixAt(f[0], f[1], f[2], f[3]);
	}

	/** A GPS fix there, then a second. */
	public void fixAt(double latitude, double longitude, double speed, double bearing) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed((float) speed);
		location.setBearing((float) bearing);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) AppHost.app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		second();
	}

	/** A second of real time, the main looper kept running. */
	public void second() throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drives until the condition holds, at most the given seconds; returns whether it held. */
	public boolean driveUntil(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
			drive();
		}
		return condition.getAsBoolean();
	}

	/** Drives until the app is connected to the broker, at most 15 s; returns whether it is. */
	public boolean driveUntilConnected() throws InterruptedException {
		return driveUntil(15, () -> state != null && state.geomessaging == com.tallevio.geomessaging.GeomessagingStatus.CONNECTED);
	}

	@Override
	public void onLdmUpdate(Ldm ldm, Alerts alerts) {
		this.ldm = ldm;
		this.alerts = alerts;
	}

	@Override
	public void onApplicationStateChange(ApplicationState state) {
		this.state = state;
	}

	@Override
	public void close() throws Exception {
		if (activity != null) {
			activity.pause();
		}
		if (service != null) {
			service.get().removeObserver(this);
			AppHost.stopService(service);
		}
		roadside.close();
		backend.stop();
		broker.stopServer();
	}
}

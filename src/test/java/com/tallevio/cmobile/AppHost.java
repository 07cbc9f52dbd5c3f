package com.tallevio.cmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.stubs.AndroidKeyStoreProvider;

/**
 * The host's part in the app's tests: the settings that point the servers at this machine, the
 * permissions a user grants, and MainService, which Robolectric neither starts nor binds by itself.
 */
public final class AppHost {

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The server addresses that the code names, pointed at base (http://127.0.0.1:port). */
	public static void pointServersAt(String base) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("regions_url", base + "/regions_v2")
				.putString("registration_url", base + "/registration")
				.putString("upload_url", base + "/logupload")
				.putString("tiles_url", base + "/tiles")
				.commit();
	}

	/** Location granted and terms accepted, as after a first run. */
	public static void firstRunDone() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("privacy_policy_20210119", true).commit();
	}

	/** MainService not running: binding without BIND_AUTO_CREATE gives no connection. */
	public static void serviceNotRunning() {
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MainService.class));
	}

	/** MainService created and bindable, as startForegroundService and bindService make it. */
	public static ServiceController<MainService> startService() {
		AndroidKeyStoreProvider.register();
		try {
			// left by a service of an earlier test whose worker did not end
			IntercorLogCreator.getInstance().close();
		} catch (RuntimeException none) {
		}
		ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
		ComponentName component = new ComponentName(app(), MainService.class);
		try {
			// bindable again, if it was declared not running
			Method unbindable = ShadowInstrumentation.class.getDeclaredMethod("getUnbindableComponents");
			unbindable.setAccessible(true);
			((List<?>) unbindable.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()))).remove(component);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app()).setComponentNameAndServiceForBindService(component, controller.get().onBind(null));
		return controller;
	}

	/** Destroys the service and waits until its worker has closed the log creator. */
	public static void stopService(ServiceController<MainService> controller) throws InterruptedException {
		controller.destroy();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			try {
				IntercorLogCreator.getInstance();
				Thread.sleep(20);
			} catch (RuntimeException closed) {
				return;
			}
		}
	}

	/**
	 * Waits for the next update that the service's worker sends its observers; the next one
	 * comes a second later.
	 */
	public static void awaitWorkerTick(MainService service) throws InterruptedException {
		final CountDownLatch tick = new CountDownLatch(1);
		final Thread main = Thread.currentThread();
		MainService.IObserver observer = new MainService.IObserver() {
			@Override
			public void onLdmUpdate(Ldm ldm, Alerts alerts) {
				if (Thread.currentThread() != main)
					tick.countDown();
			}

			@Override
			public void onApplicationStateChange(ApplicationState applicationState) {
			}
		};
		service.addObserver(observer);
		tick.await(5, TimeUnit.SECONDS);
		service.removeObserver(observer);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.tallevio.cmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.MainActivity;

/**
 * The start: the app on its first run, then driven along the demo route against its stand-ins.
 * Each second it prints the GPS, geomessaging and GLOSA states and the current alerts; every 10 s
 * it writes a screenshot of the main screen to target/screens/.
 * The roadside sender repeats, each second, a truck's CAM, a hazard (DENM, cancelled at 45 s), an
 * IVI whose zone the route crosses, and the MAP of an intersection with its SPaT: green, none from
 * 60 s to 68 s, then red, which the car at 50 km/h cannot stop before.
 * mvn test -Dtest=AppStart [-Dseconds=85]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

	@Test
	public void drive() throws Exception {
		int seconds = Integer.getInteger("seconds", 85);
		File screens = new File("target/screens");
		screens.mkdirs();
		try (Drive drive = new Drive()) {
			MainActivity main = drive.firstRun();
			drive.startService();
			for (int s = 1; s <= seconds; s++) {
				drive.roadside.publish("cam", Drive.message("cam"));
				drive.roadside.publish("ivi", Drive.message("ivi"));
				drive.roadside.publish("map", Drive.message("map"));
				if (s < 60 || s >= 69)
					drive.roadside.publish("spat", Drive.message(s < 60 ? "spat-green" : "spat-red"));
				if (s < 45)
					drive.roadside.publish("denm", Drive.message("denm"));
				else if (s == 45)
					drive.roadside.cancel("denm", Drive.message("denm"));
				drive.drive();
				ApplicationState state = drive.state;
				Alerts alerts = drive.alerts;
				System.out.println(String.format("[%3d s] GPS %s, geomessaging %s, GLOSA %s | %s", s,
						state == null ? "-" : state.gps, state == null ? "-" : state.geomessaging,
						state == null ? "-" : state.glosa, describe(alerts, drive)));
				if (s % 10 == 0 || s == 35 || s == 67 || s == 78)
					screenshot(main, new File(screens, String.format("main-%03d.png", s)));
			}
		}
	}

	private static String describe(Alerts alerts, Drive drive) {
		if (alerts == null)
			return "no update yet";
		return "stations " + (drive.ldm == null ? 0 : drive.ldm.getStations().size())
				+ ", hazard " + (alerts.currentRHW == null ? "-" : alerts.currentRHW.getText() + " at " + alerts.currentRHW.getDistance() + " m")
				+ ", IVI " + (alerts.currentIVS == null ? "-" : alerts.currentIVS.mainText != null ? alerts.currentIVS.mainText : "sign")
				+ ", GLOSA " + (alerts.currentGLOSA == null || alerts.currentGLOSA.isEmpty() ? "-" : alerts.currentGLOSA.get(0).advice + " " + alerts.currentGLOSA.get(0).state)
				+ ", SVW " + (alerts.currentSVW == null ? "-" : "red light at " + (int) alerts.currentSVW.distanceToRedLight + " m")
				+ ", parking " + (alerts.currentParkingDestination == null ? "-" : alerts.currentParkingDestination.status);
	}

	private static void screenshot(MainActivity main, File file) throws Exception {
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + file);
	}
}

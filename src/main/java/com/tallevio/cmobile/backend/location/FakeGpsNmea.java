/*
 * Replays a recorded NMEA log as live positions on its own thread. run loads the whole stream into
 * memory once, then walks its lines from startIndex to the end, over and over, until cancel is
 * called. Each valid RMC sentence is parsed, turned into an Android Location and passed to the
 * listener after a delay scaled by speedFactor.
 */
package com.tallevio.cmobile.backend.location;

import android.location.Location;
import android.location.LocationListener;

import com.normetec.its.common.logs.LogFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lit un fichier de position nmea, et génère des trames GPS à la vitesse demandée
 */
public class FakeGpsNmea extends Thread
{
	/**
	 * Checked between lines and between passes. cancel also interrupts the thread so a pending
	 * sleep ends early.
	 */
	private boolean canceled;
	
	private final InputStream nmeafile;
	
	private final int startIndex;
	
	private final float speedFactor;
	
	private LocationListener server;

	public FakeGpsNmea(LocationListener locationServer, InputStream nmeafile, int startIndex, float speedFactor)
	{
		super();
		this.server = locationServer;
		this.nmeafile = nmeafile;
		this.startIndex = startIndex;
		this.speedFactor = speedFactor;
	}

	public void cancel()
	{
		this.canceled = true;
		this.interrupt();
	}
	
	public void run()
	{

		try
		{
			// The stream is read to its end once here, so later passes work from the in-memory
			// bytes and not from the stream.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			byte[] small = new byte[1024];
			for (;;)
			{
				int n = nmeafile.read(small);
				if (n < 0)
				{
					break;
				}
				buffer.write(small, 0, n);
			}
			
			byte[] nmeafileBytes = buffer.toByteArray();
			
			while (!this.canceled)
			{
				// A new reader over the same bytes restarts the replay from the first line on
				// every pass.
				BufferedReader b = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(nmeafileBytes)));

				String s = b.readLine();
				// The first readLine plus startIndex more means replay starts at zero-based line
				// startIndex. For example, 2 starts at the third line.
				for (int i = 0; i < startIndex; i++)
				{
					s = b.readLine();
				}
				while (s != null && !this.canceled)
				{

					treatNmeaLine(s);

					s = b.readLine();
				}
				b.close();
				// This pauses one second between passes. An interrupt here ends the loop through
				// the catch, which logs it as an error.
				Thread.sleep(1000);
			}
		}
		catch (Exception e)
		{
			LogFactory.getLog().error("Error in fake GPS", e);
		}
	}

	private void treatNmeaLine(String s)
	{

		// Anything before the '$' is dropped, and lines without a '$' are skipped.
		int index = s.indexOf('$');
		if (index == -1)
		{
			return;
		}
		s = s.substring(index);

		if (!s.startsWith("$GPRMC") && !s.startsWith("$GNRMC"))
		{
			return;
		}

		TrameNMEA tram = new TrameNMEA(s);
		// $GPRMC,time,status,latitude,N/S,longitude,E/W,speed,course,date,...
		tram.getNextValue();

		// Only sentences whose status field starts with 'A' are used; the time field before it is
		// skipped.
		if (!tram.getNextValue().startsWith("A"))
		{
			LogFactory.getLog().log("Trame invalide ignorée");
			return;
		}

		Double latitude = 0.0;
		try
		{
			// The ddmm.mmmm value is divided by 100 before conversion. For example, 4807.038
			// becomes 48.07038, then 48 + 7.038 / 60 ≈ 48.1173°. An unparsable field leaves 0.
			latitude = MintoDegree(Double.parseDouble(tram.getNextValue()) / 100);
		}
		catch (NumberFormatException nfe)
		{
		}

		boolean hemisphereS = tram.getNextValue().startsWith("S");

		if (hemisphereS)
		{
			latitude = -latitude;
		}

		Double longitude = 0.0;
		try
		{
			longitude = MintoDegree(Double.parseDouble(tram.getNextValue()) / 100);
		}
		catch (NumberFormatException nfe)
		{
		}

		boolean hemisphereW = tram.getNextValue().startsWith("W");

		if (hemisphereW)
		{
			longitude = -longitude;
		}

		float vitesse = 0;
		try
		{
			float valeur = Float.parseFloat(tram.getNextValue());
			// Knots times 1.852 gives km/h, which is then scaled by speedFactor. It is divided by
			// 3.6 below to give the m/s that Location expects.
			vitesse = valeur * (float) 1.852 * this.speedFactor;
		}
		catch (NumberFormatException nfe)
		{
		}

		float angle = 0;
		try
		{
			angle = Float.parseFloat(tram.getNextValue());
		}
		catch (NumberFormatException nfe)
		{
		}

		try
		{
			// Each valid sentence waits 1000 / speedFactor ms, so a factor of 2 replays at two
			// fixes per second. An interrupt only cuts this wait short.
			Thread.sleep((long) (1000.0f / this.speedFactor));
		}
		catch (InterruptedException e)
		{
		}

		Location location = new Location("nmea");

		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(angle);
		location.setSpeed(vitesse / 3.6f);
		// The timestamp is the current clock, not the time in the sentence.
		location.setTime(System.currentTimeMillis());
		server.onLocationChanged(location);
	}

	private double MintoDegree(double minutes)
	{
		double deg;
		double min;

		int tDeg = (int) minutes;
		deg = tDeg;

		double tMin = (minutes - tDeg) * 100;
		min = tMin / 60;

		return (deg + min);
	}
}

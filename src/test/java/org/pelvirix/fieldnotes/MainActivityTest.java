/*
 * Drives MainActivity's readings through Robolectric. Tests grant location permissions, launch the
 * app's launcher activity, and feed location fixes and sensor events through the shadow
 * LocationManager and SensorManager. They read the readings text, which lists the latest message
 * of each type. FieldSensors posts through a main-looper Handler, so shown idles that looper
 * before reading.
 */
package org.pelvirix.fieldnotes;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    final SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);

    static MainActivity open(String... grants) throws Exception {
        // Granted before launch so that granted() already sees them when start is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grants);
        return (MainActivity) FieldNotesStart.launch().get();
    }

    static String shown(MainActivity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void launcherOpensMainActivity() throws Exception {
        assertTrue(FieldNotesStart.launch().get() instanceof MainActivity);
    }

    /**
     * Only a name ending in ".json" is JSON; no extension, another extension or null all give
     * plain bytes.
     */
    @Test public void mimeForGoesByExtension() {
        assertEquals("application/json", MainActivity.mimeFor("readings.json"));
        assertEquals("application/octet-stream", MainActivity.mimeFor("readings.txt"));
        assertEquals("application/octet-stream", MainActivity.mimeFor("readings"));
        assertEquals("application/octet-stream", MainActivity.mimeFor(null));
    }

    @Test public void startShowsFixAndSensorReadings() throws Exception {
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(baro);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = open(ACCESS_FINE_LOCATION);
        a.findViewById(R.id.start).performClick();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // This fix comes out as a "gnss" message with these coordinates.
        l.setLatitude(44.5); l.setLongitude(-110.25); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(baro).setValues(new float[] { 1013.25f }).build());
        String text = shown(a, R.id.readings);
        assertTrue(text, text.contains("\"type\":\"gnss\"") && text.contains("\"lat\":44.5")
            && text.contains("\"lon\":-110.25"));
        assertTrue(text, text.contains("{\"type\":\"baro\",\"hpa\":1013.25}"));
    }

    @Test public void startTellsWhyThereIsNoFix() throws Exception {
        MainActivity a = open(ACCESS_COARSE_LOCATION);
        a.findViewById(R.id.start).performClick();
        // Start asked for permissions since precise location was not granted.
        // onRequestPermissionsResult ignores these results and checks the grants again, finds only
        // approximate, and starts without satellites.
        a.onRequestPermissionsResult(MainActivity.LOCATION,
            new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION }, new int[] { -1, 0 });
        assertTrue(shown(a, R.id.readings).contains("Only approximate location"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A new launch with precise location, now with GPS turned off, so the message tells that
        // location is off.
        a = open(ACCESS_FINE_LOCATION);
        a.findViewById(R.id.start).performClick();
        assertTrue(shown(a, R.id.readings).contains("Location is off"));
    }

    @Test public void secondSourceAndStop() throws Exception {
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled("fused", true);
        MainActivity a = open(ACCESS_FINE_LOCATION);
        a.findViewById(R.id.start).performClick();
        // The FieldSensors object is itself the sensor listener.
        assertTrue(shadowOf(sm).hasListener(a.sensors));
        // Only GPS is listened to until the combined box is checked, which adds one fused
        // listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners("fused").isEmpty());
        a.findViewById(R.id.combined).performClick();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners("fused").size());

        a.findViewById(R.id.stop).performClick();
        assertFalse(shadowOf(sm).hasListener(a.sensors));
        // Stop removes the sensor listener and every location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}

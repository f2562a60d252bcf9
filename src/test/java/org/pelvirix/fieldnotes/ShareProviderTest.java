/*
 * Tests the path of shared readings from MainActivity to another app. Share writes the latest
 * messages to readings.json and starts a chooser. The test takes the inner send intent from it and
 * reads the URI back through the ContentResolver, which reaches ShareProvider. It checks the body,
 * name, size and type, and that writing is refused. The second test checks that only plain,
 * existing names in the share folder are served.
 */
package org.pelvirix.fieldnotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {

    final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test public void shareHandsTheReadingsToAnotherApp() throws Exception {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(baro);
        // With no fix simulated, only the pressure reading and the sensor message are in the file.
        MainActivity a = MainActivityTest.open(ACCESS_FINE_LOCATION);
        a.findViewById(R.id.start).performClick();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(baro).setValues(new float[] { 1001.5f }).build());
        a.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The path is the file's plain name under the provider's authority.
        assertEquals("content://org.pelvirix.fieldnotes.share/readings.json", u.toString());
        assertEquals("application/json", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String body;
        try (InputStream in = cr.openInputStream(u)) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        JSONObject all = new JSONObject(body);
        assertEquals(1001.5, all.getJSONObject("baro").getDouble("hpa"), 0);
        // The file holds one object keyed by message type, so the "sensors" message shows the
        // barometer as present.
        assertTrue(all.getJSONObject("sensors").getBoolean("baro"));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("readings.json", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(body.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/json", cr.getType(u));
        // Opening for writing is refused with the message "read only".
        assertEquals("read only", refused(u, "w"));
    }

    /**
     * Returns null if the URI opens in that mode, or else the message of the
     * FileNotFoundException.
     */
    String refused(Uri u, String mode) {
        try {
            cr.openFileDescriptor(u, mode).close();
            return null;
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof FileNotFoundException);
            return e.getMessage();
        }
    }

    @Test public void onlyPlainNamesOfSharedFilesAreServed() throws Exception {
        // A file that "a/b" would reach if separators were let through.
        File inner = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share/a/b");
        // The file really exists, so a refusal of "a/b" comes from the name, not from a missing
        // file.
        inner.getParentFile().mkdirs();
        assertTrue(inner.createNewFile());
        Uri.Builder b = new Uri.Builder().scheme("content").authority(ShareProvider.AUTH);
        // path(null) clears the path on each pass. appendPath encodes "a/b" as one segment, so the
        // provider sees the slash inside a single name.
        for (String name : new String[] { "..", "a/b", "", "missing.json" })
            assertEquals(name, "not shared", refused(b.path(null).appendPath(name).build(), "r"));
    }
}

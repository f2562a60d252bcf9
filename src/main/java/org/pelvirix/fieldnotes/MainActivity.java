/*
 * The one screen of Field Notes. It shows the readings of FieldSensors, the settings and state of
 * FieldAlerts, and hands the readings to other apps through ShareProvider.
 */
package org.pelvirix.fieldnotes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final int LOCATION = 1;

    /**
     * Latest message of each "type" FieldSensors posts, in the order the types first came; a new
     * message replaces the older one of its type.
     */
    final Map<String, String> latest = new LinkedHashMap<>();
    FieldSensors sensors;
    TextView readings;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
        readings = findViewById(R.id.readings);
        // Every listener runs on the main looper, so the readings are shown straight from post.
        sensors = new FieldSensors(this, new Handler(Looper.getMainLooper()), json -> {
            try { latest.put(new JSONObject(json).getString("type"), json); }
            catch (Exception e) { return; }
            readings.setText(String.join("\n", latest.values()));
        });
        findViewById(R.id.start).setOnClickListener(v -> startReadings());
        findViewById(R.id.stop).setOnClickListener(v -> sensors.stop());
        ((CheckBox) findViewById(R.id.combined))
            .setOnCheckedChangeListener((v, on) -> sensors.setCombined(on));
    }

    boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    void startReadings() {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) sensors.start(true);
        else requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION);
    }

    /**
     * Precise location starts everything; approximate only lets FieldSensors tell why the
     * satellites stay off; neither leaves the motion sensors alone.
     */
    @Override public void onRequestPermissionsResult(int code, String[] asked, int[] results) {
        if (code != LOCATION) return;
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) sensors.start(true);
        else if (granted(Manifest.permission.ACCESS_COARSE_LOCATION)) sensors.start(false);
        else sensors.motionOnly();
    }

    @Override protected void onDestroy() {
        sensors.stop();
        super.onDestroy();
    }

    /**
     * Type of a file in the share folder, by its name: the app writes only JSON there, and
     * anything else is plain bytes.
     */
    static String mimeFor(String name) {
        return name != null && name.endsWith(".json")
            ? "application/json" : "application/octet-stream";
    }
}

/*
 * The one screen of Field Notes. It shows the readings of FieldSensors, the settings and state of
 * FieldAlerts, and hands the readings to other apps through ShareProvider.
 */
package org.pelvirix.fieldnotes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final int LOCATION = 1, NOTIFY = 2;

    /**
     * Latest message of each "type" FieldSensors posts, in the order the types first came; a new
     * message replaces the older one of its type.
     */
    final Map<String, JSONObject> latest = new LinkedHashMap<>();
    FieldSensors sensors;
    TextView readings, status;
    EditText cfg;
    /**
     * The section a notification's tap asked for in "fn-open", e.g. "weather:storms"; null when
     * the screen was opened otherwise.
     */
    String section;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.main);
        readings = findViewById(R.id.readings);
        // Every listener runs on the main looper, so the readings are shown straight from post.
        sensors = new FieldSensors(this, new Handler(Looper.getMainLooper()), json -> {
            try {
                JSONObject j = new JSONObject(json);
                latest.put(j.getString("type"), j);
            } catch (Exception e) { return; }
            readings.setText(TextUtils.join("\n", latest.values()));
        });
        findViewById(R.id.start).setOnClickListener(v -> startReadings());
        findViewById(R.id.stop).setOnClickListener(v -> sensors.stop());
        ((CheckBox) findViewById(R.id.combined))
            .setOnCheckedChangeListener((v, on) -> sensors.setCombined(on));
        findViewById(R.id.share).setOnClickListener(v -> share());

        status = findViewById(R.id.status);
        cfg = findViewById(R.id.cfg);
        cfg.setText(prefs().getString("cfg", ""));
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.test).setOnClickListener(v -> testNow());
        opened(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        opened(i);
    }

    // The activity is paused before a new intent comes, so onResume shows the section.
    void opened(Intent i) {
        if (i.getStringExtra("fn-open") != null) section = i.getStringExtra("fn-open");
    }

    @Override protected void onResume() {
        super.onResume();
        showStatus();
    }

    SharedPreferences prefs() {
        return getSharedPreferences(FieldAlerts.PREFS, MODE_PRIVATE);
    }

    /**
     * Stores the settings FieldAlerts reads and schedules or cancels its job by them; text that
     * is not a JSON object is refused and nothing is stored.
     */
    void save() {
        String text = cfg.getText().toString();
        JSONObject c;
        try { c = new JSONObject(text); }
        catch (Exception e) {
            Toast.makeText(this, R.string.bad_cfg, Toast.LENGTH_LONG).show();
            return;
        }
        prefs().edit().putString("cfg", text).apply();
        FieldAlerts.apply(this);
        if (Build.VERSION.SDK_INT >= 33 && c.optBoolean("on")
                && !granted(Manifest.permission.POST_NOTIFICATIONS))
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFY);
        showStatus();
    }

    // check blocks on the network, so it runs on its own thread and its line comes back here.
    void testNow() {
        new Thread(() -> {
            String line;
            try { line = FieldAlerts.check(this, true); }
            catch (Exception e) { line = e.getMessage(); }
            String told = line;
            runOnUiThread(() -> {
                Toast.makeText(this, told, Toast.LENGTH_LONG).show();
                showStatus();
            });
        }).start();
    }

    void showStatus() {
        long last = prefs().getLong("last", 0);
        status.setText("Alerts " + (FieldAlerts.scheduled(this) ? "scheduled" : "off")
            + ", notifications " + (FieldAlerts.allowed(this) ? "allowed" : "not allowed")
            + (last == 0 ? "" : ". Last run " + FieldAlerts.clock(last) + ": "
                + prefs().getString("note", ""))
            + (section == null ? "" : "\nOpened for " + section));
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

    /**
     * Writes the latest message of each type, as one JSON object, to the share folder that
     * ShareProvider serves, and offers it to other apps with a read grant.
     */
    void share() {
        File f = new File(new File(getCacheDir(), "share"), "readings.json");
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new JSONObject(latest).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeFor(f.getName()))
            .putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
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

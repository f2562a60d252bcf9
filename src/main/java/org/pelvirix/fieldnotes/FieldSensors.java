/*
 * Gathers location fixes, satellite status and motion sensor readings, and turns each into a small
 * JSON string handed to Out.post, with a "type" field telling the receiver which kind it is. start
 * brings up the motion sensors first. Only when precise location is allowed and the GPS provider
 * is enabled does it go on to register the GPS listener, the GNSS status callback and, if asked
 * for, the second source. stop takes all of these down again. Every listener is registered to run
 * on the given Handler's looper, and failures are posted as "gnss-error" messages rather than
 * thrown.
 */
package org.pelvirix.fieldnotes;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

// Readings from the phone, posted as JSON through Out:
//   (1) location from the satellite receiver once a second, and a count of
//   the satellites in view and used, by system and by signal;  and
//   (2) the phone's orientation, its magnetometer reading, and its
//   barometer.  every sensor is checked for before it is asked for, so a
//   phone that lacks one does not break the others.

class FieldSensors implements SensorEventListener {
    /**
     * Receiver of every message; each is one JSON object whose "type" is sensors, orient, mag,
     * baro, gnss, sats or gnss-error.
     */
    interface Out { void post(String json); }

    final Context ctx;
    final Handler h;
    final Out out;

    LocationManager lm;
    SensorManager sm;
    GnssStatus.Callback cb;
    /**
     * on is true while GPS updates are registered and motionOn while the sensor listeners are;
     * both keep a repeated start from registering twice.
     */
    boolean on, motionOn;

    /**
     * Wall-clock time of the last post for each sensor kind, used for throttling; since they start
     * at 0 the first reading of each kind always passes.
     */
    long lastOrient, lastMag, lastBaro;

    FieldSensors(Context c, Handler hh, Out o) {
        ctx = c; h = hh; out = o;
    }

    /**
     * Fixes from the satellite receiver, tagged "gps"; turning location off while running posts
     * the same error that start gives.
     */
    final LocationListener gps = new LocationListener() {
        public void onLocationChanged(Location l) { gpsSeen = true; send(l, "gps"); }
        public void onProviderEnabled(String p) {}
        public void onProviderDisabled(String p) {
            error("Location is off on this phone (Settings, Location).");
        }
        public void onStatusChanged(String p, int s, Bundle e) {}
    };

    /**
     * Fixes from the second source are only passed on; its provider going on or off is ignored.
     */
    final LocationListener fused = new LocationListener() {
        public void onLocationChanged(Location l) { send(l, "fused"); }
        public void onProviderEnabled(String p) {}
        public void onProviderDisabled(String p) {}
        public void onStatusChanged(String p, int s, Bundle e) {}
    };
    boolean combined, combinedOn;   // a second location source (fused, or
    // network on older phones), next to the satellites.  its fixes are
    // tagged "fused" so they can be told apart from the "gps" ones.

    boolean coarseOnly;   // true when only approximate location was allowed

    /**
     * Motion starts before any location check, so orientation, compass and barometer keep working
     * when location is refused or off. Each early return leaves on false, so a later call can try
     * again. With only approximate location, coarseOnly is set, an error is posted and no location
     * is requested.
     */
    void start(boolean preciseOk) {
        if (on) return;
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        startMotion();   // the motion sensors need no location grant.
        if (lm == null) { error("This phone gives no location."); return; }
        coarseOnly = !preciseOk;
        if (!preciseOk)   // only approximate allowed
        { error("Only approximate location is allowed for this app, and " +
                    "the satellites need precise location (Settings, Apps, " +
                        "Field Notes, Permissions, Location, Use precise location).");
          return; }
        on = true;
        gpsSeen = false;
        try {
            // on was set just above, so it is cleared again here before giving up.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            { on = false;
              error("Location is off on this phone (Settings, Location).");
              return; }
            // A 1000 ms minimum interval and 0 m minimum distance ask for a fix each second even
            // when standing still.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                      1000, 0f, gps, h.getLooper());
            cb = new GnssStatus.Callback() {
                public void onSatelliteStatusChanged(GnssStatus st) { sats(st); }
            };
            lm.registerGnssStatusCallback(cb, h);
            // a tick right away, from the last fix if there is a recent one.
            Location last = lm.getLastKnownLocation(
                                LocationManager.GPS_PROVIDER);
            // Only a fix under 30000 ms old counts: one taken 20 s ago is posted at once, one
            // taken 40 s ago is not.
            if (last != null)
                if (System.currentTimeMillis() - last.getTime() < 30000)
                    send(last, "gps");
            if (combined) startCombined();   // it may have been set before
            // location was started.
        } catch (SecurityException e) {
            // Without the grant nothing was registered, so on goes back to false.
            on = false;
            error("Location is not allowed for this app " +
                  "(Settings, Apps, Field Notes, Permissions).");
        } catch (Exception e) {
            error("The location reader could not start: " + e.getMessage());
        }
    }

    /**
     * With location not running only the flag changes, and start registers the source later.
     */
    void setCombined(boolean want) {
        // can be set before location has been started;  then start() picks it up.
        combined = want;
        if (!on) return;
        if (want) startCombined(); else stopCombined();
    }

    /**
     * From API 31 the provider named "fused" is used, before that the network provider; it is
     * registered only if the phone lists it. combinedOn stops a second registration, and a failure
     * leaves it false so a later call retries.
     */
    void startCombined() {   // the less exact source, and only when the
        // provider is there.  this never asks for more grants.
        if (combinedOn || lm == null) return;
        try {
            String p = Build.VERSION.SDK_INT >= 31
                ? "fused" : LocationManager.NETWORK_PROVIDER;
            if (lm.getAllProviders().contains(p)) {
                lm.requestLocationUpdates(p, 1000, 0f, fused, h.getLooper());
                combinedOn = true;
            }
        } catch (Exception e) { combinedOn = false; }
    }

    /**
     * Guarded by combinedOn, so calling it when nothing was registered does nothing.
     */
    void stopCombined() {
        if (combinedOn) {
            combinedOn = false;
            try { lm.removeUpdates(fused); } catch (Exception e) {}
        }
    }

    // the motion sensors alone, without location.

    void motionOnly() {
        // The sensor service is fetched here because start may never have run; startMotion itself
        // returns early if motion is already on.
        if (sm == null) sm = (SensorManager)
            ctx.getSystemService(Context.SENSOR_SERVICE);
        startMotion();
    }

    /**
     * motionOn is set before any registration, so repeat calls do nothing even on a phone with
     * none of the three sensors. Rotation is asked for at the faster game rate, magnetometer and
     * barometer at the normal rate. The "sensors" message tells the receiver which readings to
     * expect.
     */
    void startMotion() {
        if (sm == null || motionOn) return;
        motionOn = true;
        Sensor rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor baro = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (rot != null)
            sm.registerListener(this, rot,
                                SensorManager.SENSOR_DELAY_GAME, h);
        if (mag != null)
            sm.registerListener(this, mag,
                                SensorManager.SENSOR_DELAY_NORMAL, h);
        if (baro != null)
            sm.registerListener(this, baro,
                                SensorManager.SENSOR_DELAY_NORMAL, h);
        try { out.post(new JSONObject()
                   .put("type", "sensors")
                   .put("rotation", rot != null)
                   .put("baro", baro != null)
                   .put("mag", mag != null).toString()); }
        catch (Exception e) {}
    }

    void stop() {
        // One unregister call removes this listener from every sensor at once, and motion is
        // stopped even when location never started.
        try { if (sm != null) sm.unregisterListener(this); }
        catch (Exception e) {}
        motionOn = false;
        // The location part is undone only if start got as far as setting on.
        if (!on) return;
        on = false;
        stopCombined();
        try {
            if (lm != null) {
                lm.removeUpdates(gps);
                if (cb != null) lm.unregisterGnssStatusCallback(cb);
            }
        } catch (Exception e) {}
        cb = null;
    }

    // =========================================================================
    // Sensor readings, each kind posted at most at the rate below.

    @Override public void onSensorChanged(SensorEvent e) {
        long now = System.currentTimeMillis();
        try {
            int t = e.sensor.getType();
            if (t == Sensor.TYPE_ROTATION_VECTOR) {
                // A reading under 66 ms after the last posted one is dropped, not queued.
                if (now - lastOrient < 66) return;   // ~15/sec
                lastOrient = now;
                // The rotation vector becomes a 3x3 rotation matrix sent as nine numbers, each
                // rounded to 5 decimals: 0.123456789 times 100000 is 12345.6789, rounded to 12346,
                // giving 0.12346.
                float[] r = new float[9];
                SensorManager.getRotationMatrixFromVector(r, e.values);
                JSONArray a = new JSONArray();
                for (int i = 0; i < 9; i++)
                    a.put(Math.round(r[i] * 100000f) / 100000.0);
                // "acc" says how much to rely on north from the compass.
                out.post(new JSONObject().put("type", "orient").put("r", a)
                         .put("acc", magAcc).toString());
            } else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
                if (now - lastMag < 1000) return;    // 1/sec
                lastMag = now;
                // Only the strength of the field is sent, not its direction: values (30, 0, 40)
                // give a length of 50.0, rounded to one decimal.
                double m = Math.sqrt(e.values[0]*e.values[0]
                    + e.values[1]*e.values[1] + e.values[2]*e.values[2]);
                out.post(new JSONObject().put("type", "mag")
                    .put("ut", Math.round(m * 10) / 10.0)   // micro-tesla
                    .put("acc", magAcc).toString());
            } else if (t == Sensor.TYPE_PRESSURE) {
                if (now - lastBaro < 1000) return;   // 1/sec
                lastBaro = now;
                // The pressure value is rounded to 3 decimals.
                out.post(new JSONObject().put("type", "baro")
                    .put("hpa", Math.round(e.values[0] * 1000) / 1000.0)
                    .toString());
            }
        } catch (Exception ex) {}   // taking a reading is never worth a crash
    }

    /**
     * Shared by the orient and mag messages; a report from either the magnetometer or the rotation
     * vector sensor overwrites it.
     */
    int magAcc = -1;   // none yet
    @Override public void onAccuracyChanged(Sensor s, int acc) {
        if (s.getType() != Sensor.TYPE_MAGNETIC_FIELD &&
                s.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        magAcc = acc;
    }

    // =========================================================================

    void send(Location l, String provider) {
        // Optional fields are added only when the Location has them, so the receiver must treat a
        // missing key as unknown rather than zero.
        try {
            JSONObject j = new JSONObject()
                .put("type", "gnss")
                .put("provider", provider)
                .put("lat", l.getLatitude())
                .put("lon", l.getLongitude())
                .put("time", l.getTime());
            if (l.hasAccuracy()) j.put("acc", l.getAccuracy());
            if (l.hasAltitude()) j.put("alt", l.getAltitude());
            // altitude is above the WGS84 ellipsoid;  its accuracy is only
            // an estimate from the phone.
            if (l.hasVerticalAccuracy())
                j.put("altAcc", l.getVerticalAccuracyMeters());
            // ... and above mean sea level, where the phone gives it.
            if (Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude()) {
                // These calls exist only from API 34, hence the version check before them.
                j.put("msl", l.getMslAltitudeMeters());
                if (l.hasMslAltitudeAccuracy())
                    j.put("mslAcc", l.getMslAltitudeAccuracyMeters());
            }
            // a mock location is flagged, not dropped.
            if (Build.VERSION.SDK_INT >= 31
                    ? l.isMock() : l.isFromMockProvider())
                j.put("mock", true);
            // how fast and which way it is going.
            if (l.hasSpeed()) j.put("speed", l.getSpeed());
            if (l.hasBearing()) j.put("bearing", l.getBearing());
            // Any JSON or location failure above is swallowed, so that fix is simply not posted.
            out.post(j.toString());
        } catch (Exception e) {}
    }

    /**
     * Maps a constellation constant to its display name; any constant not listed, unknown
     * included, is counted together under "other".
     */
    static String system(int t) {
        switch (t) {
            case GnssStatus.CONSTELLATION_GPS:     return "GPS";
            case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case GnssStatus.CONSTELLATION_GALILEO: return "Galileo";
            case GnssStatus.CONSTELLATION_BEIDOU:  return "BeiDou";
            case GnssStatus.CONSTELLATION_QZSS:    return "QZSS";
            case GnssStatus.CONSTELLATION_IRNSS:   return "NavIC";
            case GnssStatus.CONSTELLATION_SBAS:    return "SBAS";
            default:                               return "other";
        }
    }

    // ==============================================================================

    boolean gpsSeen;

    /**
     * One pass over the satellites fills the totals and the per-system counts together. Signal
     * strength is averaged over used satellites only: two used at 30 and 35 dB-Hz give 32.5, and
     * with none used 0 is sent.
     */
    void sats(GnssStatus st) {
        try {
            int n = st.getSatelliteCount(), used = 0, l5 = 0, l5used = 0,
                freq = 0;
            double cn = 0;
            JSONObject bySys = new JSONObject();
            for (int i = 0; i < n; i++) {
                boolean u = st.usedInFix(i);
                String sys = system(st.getConstellationType(i));
                // A system's counters are created the first time one of its satellites is seen.
                JSONObject s = bySys.optJSONObject(sys);
                if (s == null) {
                    s = new JSONObject().put("inView", 0).put("used", 0);
                    bySys.put(sys, s);
                }
                s.put("inView", s.getInt("inView") + 1);
                if (u) {
                    used++;
                    s.put("used", s.getInt("used") + 1);
                    cn += st.getCn0DbHz(i);
                }
                if (st.hasCarrierFrequencyHz(i)) {
                    freq++;
                    double f = st.getCarrierFrequencyHz(i);
                    // The window is 2.5 MHz either side of 1176.45 MHz; satellites that report no
                    // frequency are never counted as L5.
                    if (Math.abs(f - 1176450000) < 2500000) {
                        l5++;                   // L5 sits at about 1176.45 MHz
                        if (u) l5used++;
                    }
                }
            }
            out.post(new JSONObject().put("type", "sats")
                .put("inView", n).put("used", used)
                .put("l5InView", l5)            // seen on L5
                .put("l5Used", l5used)          // ... and used in the fix
                .put("freqKnown", freq)         // satellites with a known frequency
                         .put("cn0", used > 0 ? Math.round((cn / used) * 10)
                                                / 10.0 : 0)
                         .put("systems", bySys).toString());
        } catch (Exception e) {}
    }

    /**
     * Errors go out through the same Out as readings, so the receiver learns of them in the same
     * stream.
     */
    void error(String reason) {
        try {
            out.post(new JSONObject().put("type", "gnss-error")
                                             .put("message", reason).toString());
        } catch (Exception e) {}
    }
}

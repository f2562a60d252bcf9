/*
 * Watches several public alert sources for one stored place and turns new items into
 * notifications. apply reads the JSON settings under "cfg" and either schedules or cancels a
 * persisted periodic job. Each run calls check on a worker thread, which fetches each enabled
 * source through get, filters the items by the settings and hands each new one to post. State
 * carried between runs is a JSON map under "seen" (a per-item key mapped to the time it was told),
 * plus gauge, rain and cached-URL entries, all written through one editor applied at the end of
 * check. post creates the channel on first use and gives each key its own notification and tap
 * target.
 */
package org.pelvirix.fieldnotes;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background job that checks public feeds near the one place the walker chose and posts
 * a notification for each new alert: weather warnings, air quality, tropical cyclones,
 * earthquakes, a river gauge and the hourly rain forecast.
 *
 * Every alert is remembered under its own key and is not told again.
 */
public class FieldAlerts extends JobService {

  /**
   * Job id used both to schedule and to cancel, so apply replaces any earlier schedule instead of
   * adding a second job.
   */
  static final int JOB = 8801;
  /**
   * Notification channel id; post creates the channel under it when it is absent.
   */
  static final String CH = "field-alerts";
  /**
   * Preferences file holding "cfg" (the settings JSON), "seen", "last", "note" and the gauge, rain
   * and hourly-URL entries.
   */
  static final String PREFS = "fieldalerts";
  // User-Agent sent with every request.
  static final String UA = "FieldNotes/0.8 (field app)";

  // Schedules the periodic job when alerts are on and a place is set; cancels it otherwise.
  static void apply(Context c) {
    try {
      // Missing settings parse as an empty object, which has no "lat" and so leads to cancel.
      JSONObject cfg = new JSONObject(c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("cfg", "{}"));
      JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
      if (js == null) return;
      if (!cfg.optBoolean("on") || !cfg.has("lat")) {
        js.cancel(JOB);
        return;
      }
      // Interval in minutes, clamped to 15..240 with 30 by default: 5 becomes 15 and 300 becomes
      // 240; times 60000 gives milliseconds.
      int every = Math.max(15, Math.min(240, cfg.optInt("every", 30)));
      // Persisted so the schedule survives a reboot; the network requirement makes runs wait for
      // connectivity.
      js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, FieldAlerts.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(every * 60000L)
          .setPersisted(true)
          .build());
    } catch (Exception e) {}
  }

  /**
   * True when a job with this id is pending, that is, when apply last scheduled it rather than
   * cancelled it.
   */
  static boolean scheduled(Context c) {
    JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
    return js != null && js.getPendingJob(JOB) != null;
  }

  // True when notifications may be posted: the runtime permission on API 33+ and not blocked.
  static boolean allowed(Context c) {
    if (Build.VERSION.SDK_INT >= 33
        && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      return false;
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    return nm != null && nm.areNotificationsEnabled();
  }

  /**
   * check blocks on network calls, so it runs on a new thread; returning true tells the system the
   * job is still working until jobFinished is called, and false there asks for no retry.
   */
  @Override public boolean onStartJob(JobParameters p) {
    new Thread(() -> {
      // Any failure is swallowed so that jobFinished is still reached.
      try { check(getApplicationContext(), false); } catch (Exception e) {}
      jobFinished(p, false);
    }).start();
    return true;
  }

  /**
   * Returning true asks the system to reschedule the job when it is stopped early.
   */
  @Override public boolean onStopJob(JobParameters p) { return true; }

  // Fetches a URL as UTF-8 text; fails on a non-200 status or a body over 6 MiB.
  static String get(String url, String accept) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    try {
      con.setConnectTimeout(20000);
      con.setReadTimeout(25000);
      con.setRequestProperty("User-Agent", UA);
      con.setRequestProperty("Accept", accept);
      int c = con.getResponseCode();
      // Any status but 200 becomes an exception, which each caller in check turns into an entry in
      // missed.
      if (c != 200) throw new Exception("HTTP " + c);
      try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buf = new byte[16384]; int n, total = 0;
        // The size check runs after each chunk is written, so the limit of 6 << 20 = 6,291,456
        // bytes can be passed by at most one 16 KiB read before failing; read returns -1 at end of
        // stream, ending the loop.
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; if (total > (6 << 20)) throw new Exception("too big"); }
        return out.toString("UTF-8");
      }
    } finally { con.disconnect(); }
  }

  /**
   * Haversine great-circle distance with a mean Earth radius of 3958.7613 mi; one degree of
   * latitude comes out near 69.1 mi.
   */
  static double miles(double lat1, double lon1, double lat2, double lon2) {
    double d = Math.PI / 180, dLat = (lat2 - lat1) * d, dLon = (lon2 - lon1) * d;
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1 * d) * Math.cos(lat2 * d) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 3958.7613 * 2 * Math.asin(Math.sqrt(a));
  }

  /**
   * Formats a time in the device's default zone as weekday and 12-hour clock, e.g. "Tue 3:07 PM".
   */
  static String clock(long ms) {
    return new SimpleDateFormat("EEE h:mm a", Locale.US).format(new Date(ms));
  }

  // Returns a one-line account of what was told and which sources failed; it is also
  // stored under "note".
  static synchronized String check(Context ctx, boolean testNow) throws Exception {
    // The method is synchronized on the class, so a test run and a job run never interleave their
    // reads and writes of these preferences.
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    JSONObject cfg = new JSONObject(prefs.getString("cfg", "{}"));
    // Returns before anything is written, so no "note" or "last" is stored while no place is set.
    if (!cfg.has("lat")) return "no place yet";
    double lat = cfg.getDouble("lat"), lon = cfg.getDouble("lon");
    JSONObject seen = new JSONObject(prefs.getString("seen", "{}"));
    long now = System.currentTimeMillis();
    // Entries older than ten days are dropped, and a non-numeric value reads as 0 and is dropped
    // too; an item still in a feed after its entry is gone is told again.
    Iterator<String> old = seen.keys();
    while (old.hasNext()) if (now - seen.optLong(old.next()) > 10L * 86400000) old.remove();
    // Every write goes through this editor and is applied at the end; an exception outside the
    // per-source try blocks discards them all.
    SharedPreferences.Editor ed = prefs.edit();
    List<String> told = new ArrayList<>(), missed = new ArrayList<>();

    // Weather warnings: active NWS alerts at the point, filtered by the chosen level;
    // air-related alerts also pass when the air watch is on.
    String level = cfg.optString("wx", "");
    int airQLevel = cfg.optInt("air", 0);
    boolean wantWx = !level.isEmpty() || airQLevel > 0;
    if (wantWx) {
      try {
        String body = get(String.format(Locale.US, "https://api.weather.gov/alerts/active?point=%.4f,%.4f", lat, lon),
            "application/geo+json");
        JSONArray feats = new JSONObject(body).optJSONArray("features");
        for (int i = 0; feats != null && i < feats.length(); i++) {
          JSONObject p = feats.getJSONObject(i).optJSONObject("properties");
          if (p == null) continue;
          String id = p.optString("id"), ev = p.optString("event");
          boolean major = ev.contains("Warning") || ev.contains("Emergency");
          boolean watch = ev.contains("Watch");
          boolean air = ev.matches("(?i).*(Air Quality|Air Stagnation|Dense Smoke|Ashfall|Blowing Dust|Dust Storm|Dust Advisory).*");
          boolean wantIt = (!level.isEmpty() && (major || (watch && !"warn".equals(level)) || "all".equals(level)))
              || (air && airQLevel > 0);
          // With level "warn" only Warning and Emergency events pass; any other non-empty level
          // except "all" adds Watches; "all" passes everything. Example: at "warn", "Winter Storm
          // Watch" is dropped and "Flash Flood Warning" passes. Air events pass whenever the air
          // watch is on, even with level empty.
          if (!wantIt) continue;
          if ("Cancel".equals(p.optString("messageType"))) continue;
          if (seen.has("a:" + id)) continue;
          seen.put("a:" + id, now);
          // Section picked by first match: air, then hurricane-type storms, tsunami, flood, else
          // weather; "Flash Flood Warning" goes to "floods" and is urgent because it is a Warning.
          post(ctx, "a:" + id, ev, p.optString("headline", ev),
              "weather:" + (air ? "air" : ev.matches(".*(Hurricane|Typhoon|Tropical Storm|Storm Surge).*") ? "storms"
                  : ev.contains("Tsunami") ? "tsunami" : ev.contains("Flood") ? "floods" : "weather"), major);
          told.add(ev);
        }
      } catch (Exception e) { missed.add("weather alerts"); }
    }

    // Air quality: AirNow current monitor data in a box around the place. A station's AQI
    // is the worst of its three pollutants; the worst station within fifteen miles is told,
    // once a day per band.
    if (airQLevel > 0) {
      try {
        // Envelope as xmin,ymin,xmax,ymax in degrees; 0.5 degree of latitude is about 35 miles
        // north to south, wider than the 15-mile radius applied below.
        String box = String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f", lon - 0.30, lat - 0.25, lon + 0.30, lat + 0.25);
        String body = get("https://services.arcgis.com/cJ9YHowT8TU7DUyn/arcgis/rest/services/Air%20Now%20Current%20Monitor%20Data%20Public/FeatureServer/0/query?where=1%3D1&geometry="
            + box + "&geometryType=esriGeometryEnvelope&inSR=4326&outSR=4326&spatialRel=esriSpatialRelIntersects"
            + "&outFields=SiteName,OZONE_AQI,PM25_AQI,PM10_AQI&returnGeometry=true&f=json", "application/json");
        JSONArray feats = new JSONObject(body).optJSONArray("features");
        int worst = 0; double bestD = 0; String where = null;
        for (int i = 0; feats != null && i < feats.length(); i++) {
          JSONObject o = feats.getJSONObject(i);
          JSONObject a = o.optJSONObject("attributes"), g = o.optJSONObject("geometry");
          if (a == null || g == null) continue;
          // Missing pollutant values count as 0; ozone 40, PM2.5 162 and PM10 55 give 162.
          int aqi = Math.max(a.optInt("OZONE_AQI", 0), Math.max(a.optInt("PM25_AQI", 0), a.optInt("PM10_AQI", 0)));
          double d = miles(lat, lon, g.optDouble("y"), g.optDouble("x"));
          // Only a strictly higher AQI replaces the pick, so on a tie the earlier station in feed
          // order stays; missing geometry values read as NaN, and a NaN distance fails d <= 15.
          if (d <= 15 && aqi > worst) { worst = aqi; where = a.optString("SiteName", "a monitor"); bestD = d; }
        }
        // where stays null when no station within 15 miles has an AQI above 0.
        if (where != null && worst >= airQLevel) {
          // Bands go by upper bound: 162 is above 150 and at most 200, so it reads "Unhealthy" and
          // is urgent.
          String band = worst <= 150 ? "Unhealthy for sensitive groups" : worst <= 200 ? "Unhealthy"
              : worst <= 300 ? "Very unhealthy" : "Hazardous";
          // Key is the device-local day plus band, so a rise into a new band on the same day is
          // told again, while one band is told at most once a day.
          String key = "aq:" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)) + ":" + band;
          if (!seen.has(key)) {
            seen.put(key, now);
            post(ctx, key, "Air quality: " + band + " (AQI " + worst + ")",
                where + ", " + Math.round(bestD) + " mi away. "
                    + (worst <= 150 ? "Sensitive groups and people working hard outdoors: cut down long or heavy work."
                        : worst <= 200 ? "Everyone: cut down long or heavy work outdoors."
                            : "Everyone: avoid long or heavy work outdoors."),
                "weather:air", worst > 150);
            told.add("air quality");
          }
        }
      } catch (Exception e) { missed.add("air quality"); }
    }

    // Tropical cyclones near the place: GDACS's event list of the past two weeks,
    // current events only, within the chosen distance; told once a day per storm.
    int stormMi = cfg.optInt("storm", 0);
    if (stormMi > 0) {
      try {
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC serves both the query's start date, 14 days before now, and the per-day storm key
        // below.
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        String body = get("https://www.gdacs.org/gdacsapi/api/events/geteventlist/SEARCH?eventlist=TC&alertlevel=Green;Orange;Red&fromDate="
            + utcDay.format(new Date(now - 14L * 86400000)), "application/json");
        JSONArray feats = new JSONObject(body).optJSONArray("features");
        for (int i = 0; feats != null && i < feats.length(); i++) {
          JSONObject f = feats.getJSONObject(i), p = f.optJSONObject("properties");
          // iscurrent is compared as text so that both a boolean and the string "true" match.
          if (p == null || !"true".equals(String.valueOf(p.opt("iscurrent")))) continue;
          JSONObject g = f.optJSONObject("geometry");
          if (g == null) continue;
          JSONArray c = g.optJSONArray("coordinates");
          if (c == null) continue;
          // GeoJSON lists longitude first, hence index 1 for latitude.
          double slat = c.getDouble(1), slon = c.getDouble(0);
          double dist = miles(lat, lon, slat, slon);
          if (dist > stormMi) continue;
          // One key per event per UTC day, so a storm still in range is told again each day.
          String key = "s:" + p.optString("eventid") + ":" + utcDay.format(new Date(now));
          if (seen.has(key)) continue;
          seen.put(key, now);
          // Drops a trailing hyphen and two digits from the event name.
          String name = p.optString("eventname", "a tropical cyclone").replaceAll("-\\d{2}$", "");
          // GDACS's severity text, without its parenthesised tail.
          String lvl = p.optJSONObject("severitydata") != null
              ? p.optJSONObject("severitydata").optString("severitytext", "") : "";
          // Urgent when closer than half the chosen distance: with 300 mi, a storm 140 mi away is
          // urgent and one 200 mi away is not.
          post(ctx, key, "Tropical cyclone " + name + ", " + Math.round(dist) + " mi away",
              (lvl.isEmpty() ? "" : lvl.replaceAll("\\s*\\(.*$", "") + ". ")
                  + "Open Field Notes, Weather, Storms, for its track and forecast.", "weather:storms", dist < stormMi / 2.0);
          told.add(name);
        }
      } catch (Exception e) { missed.add("storms"); }
    }

    // Earthquakes: USGS's past-day stream, by magnitude and distance, and optionally
    // USGS's significant earthquakes of the day wherever they are.
    JSONObject quake = cfg.optJSONObject("quake");
    if (quake != null) {
      try {
        // Defaults are magnitude 4.5 and 200 miles; the feed holds only M2.5 and up, so a lower
        // minimum adds nothing.
        double minM = quake.optDouble("min", 4.5); int qmi = quake.optInt("miles", 200);
        String body = get("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson", "application/geo+json");
        JSONArray feats = new JSONObject(body).optJSONArray("features");
        for (int i = 0; feats != null && i < feats.length(); i++) {
          // getJSONObject throws on a feature without properties or geometry, which ends the whole
          // earthquake block, significant list included, and records it as missed.
          JSONObject f = feats.getJSONObject(i), p = f.getJSONObject("properties");
          JSONArray c = f.getJSONObject("geometry").getJSONArray("coordinates");
          double m = p.optDouble("mag", 0), qd = miles(lat, lon, c.getDouble(1), c.getDouble(0));
          long t = p.optLong("time");
          // Only quakes from the last six hours are told, though the feed spans a day.
          if (m < minM || qd > qmi || now - t > 6L * 3600000) continue;
          String key = "q:" + f.optString("id");
          if (seen.has(key)) continue;
          seen.put(key, now);
          post(ctx, key, String.format(Locale.US, "M %.1f earthquake, %d mi away", m, Math.round(qd)),
              p.optString("place") + " · " + clock(t), "weather:quakes", m >= 6.0);
          told.add("M" + m);
        }
        if (quake.optBoolean("sig")) {
          String sb = get("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/significant_day.geojson", "application/geo+json");
          JSONArray sf = new JSONObject(sb).optJSONArray("features");
          for (int i = 0; sf != null && i < sf.length(); i++) {
            JSONObject f = sf.getJSONObject(i), p = f.getJSONObject("properties");
            String id = f.optString("id");
            // A quake already told as nearby under "q:" is not told again; significant ones get no
            // distance or magnitude filter and are never urgent.
            if (seen.has("q:" + id) || seen.has("qs:" + id)) continue;
            seen.put("qs:" + id, now);
            post(ctx, "qs:" + id, String.format(Locale.US, "Significant earthquake: M %.1f", p.optDouble("mag", 0)),
                p.optString("place") + " · " + clock(p.optLong("time")) + (p.optInt("tsunami") == 1 ? " · tsunami message issued" : ""),
                "weather:quakes", false);
            told.add("significant M" + p.optDouble("mag", 0));
          }
        }
      } catch (Exception e) { missed.add("earthquakes"); }
    }

    // A stream gauge at action stage or worse, told once per rise, from NWPS.
    JSONObject gauge = cfg.optJSONObject("gauge");
    if (gauge != null && !gauge.optString("lid").isEmpty()) {
      try {
        String lid = gauge.getString("lid");
        String ob = get("https://api.water.noaa.gov/nwps/v1/gauges/" + URLEncoder.encode(lid, "UTF-8"), "application/json");
        JSONObject j = new JSONObject(ob);
        JSONObject obs = j.optJSONObject("status") == null ? null : j.optJSONObject("status").optJSONObject("observed");
        // No status or observation gives an empty category, which maps to 0.
        String fc = obs == null ? "" : obs.optString("floodCategory");
        // Ranks action 2 through major 5; any other category is 0.
        int cat = "major".equals(fc) ? 5 : "moderate".equals(fc) ? 4
            : "minor".equals(fc) ? 3 : "action".equals(fc) ? 2 : 0;
        // Last stored category for this gauge id, 0 when none.
        int prev = prefs.getInt("gauge:" + lid, 0);
        // Once per rise: climbing to a higher category is told again, staying at the
        // last stored category is not.
        if (cat >= 2 && cat > prev) {
          // Above action stage the category is shouted, e.g. "moderate" gives "MODERATE FLOODING".
          String word = cat == 2 ? "at action stage" : fc.toUpperCase(Locale.US) + " FLOODING";
          // The category in the key gives each level its own notification id, so a higher level
          // does not replace the earlier one.
          String key = "g:" + lid + ":" + cat;
          // The stage is shown only when "primary" is present and above the -999 default.
          post(ctx, key, gauge.optString("name", lid) + ": " + word,
              (obs != null && obs.optDouble("primary", -999) > -999
                  ? String.format(Locale.US, "Stage %.2f ft. ", obs.optDouble("primary")) : "")
                  + "Open Field Notes, Weather, Rivers, for its forecast.", "weather:rivers", cat >= 3);
          told.add(gauge.optString("name", lid));
        }
        // Stored on every successful fetch, even at 0, so a fall below action stage resets the
        // rise: 3, then 0, then 2 is told again. A failed fetch leaves it unchanged.
        ed.putInt("gauge:" + lid, cat);
      } catch (Exception e) { missed.add("the river gauge"); }
    }

    // Rain: the next two hours of NWS's hourly forecast over the place. The forecast URL
    // for the point is cached. Told only on the crossing from dry to wet.
    int rainPct = cfg.optInt("rain", 0);
    if (rainPct > 0) {
      try {
        // Point key rounded to three decimals, so a new place gets its own cached forecast URL.
        String pk = String.format(Locale.US, "%.3f,%.3f", lat, lon);
        // When cached, the points lookup is skipped and only the hourly forecast is fetched.
        String hourly = prefs.getString("hourly@" + pk, null);
        if (hourly == null) {
          String pb = get("https://api.weather.gov/points/" + pk, "application/geo+json");
          hourly = new JSONObject(pb).getJSONObject("properties").getString("forecastHourly");
          ed.putString("hourly@" + pk, hourly);
        }
        String hb = get(hourly, "application/geo+json");
        JSONArray periods = new JSONObject(hb).getJSONObject("properties").getJSONArray("periods");
        int maxPct = 0; String what = "";
        // At most the first two periods; an empty array leaves maxPct 0, which never reaches a
        // positive rainPct.
        for (int i = 0; i < Math.min(2, periods.length()); i++) {
          JSONObject period = periods.getJSONObject(i);
          JSONObject pr = period.optJSONObject("probabilityOfPrecipitation");
          int v = pr == null ? 0 : pr.optInt("value", 0);
          // The text shown is the wettest period's; a tie keeps the earlier period.
          if (v > maxPct) { maxPct = v; what = period.optString("shortForecast"); }
        }
        boolean wetNow = maxPct >= rainPct;
        // A single flag shared by all places, not kept per point.
        boolean wetBefore = prefs.getBoolean("rainOn", false);
        if (wetNow && !wetBefore) {
          // Key is hours since the epoch, so a second crossing within the same hour replaces the
          // first notification.
          post(ctx, "r:" + (now / 3600000), "Rain likely within 2 hours",
              maxPct + "% chance" + (what.isEmpty() ? "" : ": " + what) + ". Plan for wet work and rising flow in drains.",
              "weather:weather", false);
          told.add("rain " + maxPct + "%");
        }
        // Written on each successful run, so a dry reading resets the flag and the next crossing
        // is told; a failure leaves it as it was.
        ed.putBoolean("rainOn", wetNow);
      } catch (Exception e) { missed.add("the rain forecast"); }
    }

    if (testNow) {
      // Posted whenever testNow is set, still subject to allowed, under a fixed key that replaces
      // the previous test notification.
      post(ctx, "test", "Field Notes notifications are on",
          "A test. Watching the map square around your last place"
              + (told.isEmpty() ? "; nothing new right now." : "; just told: " + String.join(", ", told) + "."),
          "weather:weather", false);
    }
    // Example: a tornado warning and air quality told, storms failed gives "told: Tornado Warning,
    // air quality; did not come: storms".
    String out = (told.isEmpty() ? "nothing new" : "told: " + String.join(", ", told))
        + (missed.isEmpty() ? "" : "; did not come: " + String.join(", ", missed));
    // seen is saved only here, after the posts, together with the run time and the summary.
    ed.putString("seen", seen.toString()).putLong("last", now).putString("note", out).apply();
    return out;
  }

  static void post(Context c, String key, String title, String text, String section, boolean urgent) {
    // Returns without posting when notifications are not permitted; callers have already marked
    // the key seen, so that item is not offered again.
    if (!allowed(c)) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Name, description and importance take effect only when the channel is first created.
    if (nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "Field alerts",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Weather alerts, storms, earthquakes, a river gauge and rain, for the place you choose in Field Notes");
      nm.createNotificationChannel(ch);
    }
    // A unique action so each alert keeps its own PendingIntent: FLAG_UPDATE_CURRENT
    // would otherwise carry the last alert's section into every earlier notification's tap.
    Intent open = new Intent(c, MainActivity.class)
        .setAction("org.pelvirix.fieldnotes.OPEN." + key).putExtra("fn-open", section)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The key's hash serves as request code and, below, as notification id, so posting the same
    // key again replaces its notification.
    PendingIntent pi = PendingIntent.getActivity(c, key.hashCode(), open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Looks up the app icon by name at run time and falls back to a system warning icon when it is
    // not found.
    int ic = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
    // Urgent items get the alarm category, others status; a tap opens MainActivity with the
    // section in "fn-open" and dismisses the notification.
    Notification n = new Notification.Builder(c, CH)
        .setSmallIcon(ic != 0 ? ic : android.R.drawable.stat_sys_warning)
        .setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setCategory(urgent ? Notification.CATEGORY_ALARM : Notification.CATEGORY_STATUS)
        .setAutoCancel(true).setContentIntent(pi)
        .setWhen(System.currentTimeMillis()).setShowWhen(true)
        .build();
    nm.notify(key.hashCode(), n);
  }
}

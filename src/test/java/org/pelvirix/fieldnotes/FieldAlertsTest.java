/*
 * Checks FieldAlerts under Robolectric. Each test writes feed bodies as files in a temporary
 * folder, which Feeds.serve answers https requests from by host and path. It then stores a "cfg"
 * JSON object in FieldAlerts.PREFS and runs FieldAlerts.check or the job itself. Assertions go by
 * the line a run returns ("told: ...", "nothing new", with "; did not come: ..." for feeds that
 * gave nothing) and by the notifications posted, found by title. What was told is remembered
 * across checks, so the same feed gives "nothing new" until reset clears the preferences.
 */
package org.pelvirix.fieldnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import feeds.Feeds;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FieldAlertsTest {

    /**
     * A fresh folder per test; its root is the folder Feeds serves, so feeds written in one test
     * never reach another.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once when the test object is made; quake times are set relative to it, so "an hour
     * ago" and "seven hours ago" keep their ages however long the run takes.
     */
    final long now = System.currentTimeMillis();
    // One degree of latitude in FieldAlerts.miles, for placing things at a distance north.
    static final double DEG = 3958.7613 * Math.PI / 180;

    /**
     * The first serve starts the server and routes the feed hosts to it; each later test's call
     * only points it at that test's new folder.
     */
    @Before public void setUp() throws Exception {
        Feeds.serve(dir.getRoot());
        // Granted by default so alerts can be posted; saveSchedulesOrCancelsTheJob denies it again
        // to see it requested.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The file path is the host followed by the URL path, e.g. "api.weather.gov/alerts/active".
     * The query is not part of the name, and writing again replaces the body, which tests use to
     * change a feed between checks.
     */
    void feed(String hostAndPath, String body) throws Exception {
        File f = new File(dir.getRoot(), hostAndPath);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), body);
    }

    String check(String cfg) throws Exception {
        // commit, not apply, so the setting is on disk before check reads it on this same thread.
        app.getSharedPreferences(FieldAlerts.PREFS, Context.MODE_PRIVATE).edit().putString("cfg", cfg).commit();
        // Runs one pass directly with false as its second argument; MainActivity's test button
        // passes true.
        return FieldAlerts.check(app, false);
    }

    /**
     * Every notification the shadow NotificationManager holds in this test, across all checks so
     * far.
     */
    List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    List<String> titles() {
        List<String> t = new ArrayList<>();
        for (Notification n : posted()) t.add(n.extras.getString(Notification.EXTRA_TITLE));
        return t;
    }

    Notification titled(String title) {
        for (Notification n : posted())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        // The failure lists every posted title, so a wrong or missing alert shows what came
        // instead.
        throw new AssertionError(title + " not in " + titles());
    }

    static String shown(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    // A GeoJSON feature at the given miles north of 40,-105.
    static String at(double miles, String props) {
        // The id is the hex hash of the properties, so equal properties give equal ids;
        // quakesByMagnitudeDistanceAndAge relies on this to put the same quake in two feeds.
        // GeoJSON order is longitude, then latitude.
        return String.format(Locale.US, "{\"id\":\"%s\",\"geometry\":{\"coordinates\":[-105,%.6f]},\"properties\":{%s}}",
            Integer.toHexString(props.hashCode()), 40 + miles / DEG, props);
    }

    /**
     * With no arguments this gives an empty "features" array, a feed that came but holds nothing.
     */
    static String features(String... f) { return "{\"features\":[" + String.join(",", f) + "]}"; }

    @Test public void saveSchedulesOrCancelsTheJob() throws Exception {
        // Denied here so that saving with "on":true must ask for the notification permission.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = (MainActivity) FieldNotesStart.launch().get();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        EditText cfg = a.findViewById(R.id.cfg);
        cfg.setText("{\"on\":true,\"lat\":40,\"lon\":-105,\"every\":5}");
        a.findViewById(R.id.save).performClick();
        JobInfo job = js.getPendingJob(FieldAlerts.JOB);
        // An "every" of 5 comes back as a 15‑minute interval, and 300 later as 240, so the minutes
        // asked for are held between those bounds.
        assertEquals(15 * 60000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertTrue(shown(a), shown(a).startsWith("Alerts scheduled"));
        assertArrayEquals(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        cfg.setText("{\"on\":true,\"lat\":40,\"lon\":-105,\"every\":300}");
        a.findViewById(R.id.save).performClick();
        assertEquals(240 * 60000L, js.getPendingJob(FieldAlerts.JOB).getIntervalMillis());

        // With "on" false the pending job is gone, not merely left unused.
        cfg.setText("{\"on\":false,\"lat\":40,\"lon\":-105}");
        a.findViewById(R.id.save).performClick();
        assertNull(js.getPendingJob(FieldAlerts.JOB));
        assertTrue(shown(a).startsWith("Alerts off"));

        // An array is valid JSON but not an object, so save refuses it with the toast and the
        // earlier setting stays stored.
        cfg.setText("[\"on\"]");
        a.findViewById(R.id.save).performClick();
        assertEquals(a.getString(R.string.bad_cfg), ShadowToast.getTextOfLatestToast());
        assertEquals("{\"on\":false,\"lat\":40,\"lon\":-105}",
            a.prefs().getString("cfg", null));
    }

    @Test public void testNowShowsTheNoteAndPostsATest() throws Exception {
        MainActivity a = (MainActivity) FieldNotesStart.launch().get();
        ((TextView) a.findViewById(R.id.cfg)).setText("{\"lat\":40,\"lon\":-105}");
        a.findViewById(R.id.save).performClick();
        a.findViewById(R.id.test).performClick();
        // check runs on its own thread and its toast is posted back to the main looper. So this
        // waits up to 200 × 50 ms, 10 seconds, idling the looper each time until a toast appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("nothing new", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a), shown(a).endsWith(": nothing new"));
        // Exactly one notification, the one a test run posts; nothing else was asked for.
        assertEquals(List.of("Field Notes notifications are on"), titles());
    }

    @Test public void jobRunPostsANotificationThatOpensItsSection() throws Exception {
        // "iscurrent" is the string "true" here, and the name's "-25" is dropped in the title
        // below.
        feed("www.gdacs.org/gdacsapi/api/events/geteventlist/SEARCH", features(
            at(100, "\"iscurrent\":\"true\",\"eventid\":7,\"eventname\":\"ANA-25\"")));
        app.getSharedPreferences(FieldAlerts.PREFS, Context.MODE_PRIVATE).edit()
            .putString("cfg", "{\"on\":true,\"lat\":40,\"lon\":-105,\"storm\":300}").commit();
        FieldAlerts job = Robolectric.buildService(FieldAlerts.class).create().get();
        // True says the work goes on after onStartJob returns, so the loop waits up to 10 seconds
        // for the job to report itself finished.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        Notification n = titled("Tropical cyclone ANA, 100 mi away");
        assertEquals(Notification.CATEGORY_ALARM, n.category);

        // Sending the tap's PendingIntent starts MainActivity with the section in "fn-open".
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("weather:storms", tap.getStringExtra("fn-open"));
        // A new activity gets the section through onCreate, then shows it in onResume.
        assertTrue(shown(Robolectric.buildActivity(MainActivity.class, tap).setup().get())
            .endsWith("Opened for weather:storms"));
        // A running activity is paused, gets the intent through onNewIntent, and shows it on
        // resume.
        MainActivity open = (MainActivity) FieldNotesStart.launch().pause().newIntent(tap).resume().get();
        assertTrue(shown(open).endsWith("Opened for weather:storms"));
    }

    static String alert(String event, String type) {
        // The id equals the event name, so each event is told once under its own id.
        return "{\"properties\":{\"id\":\"" + event + "\",\"event\":\"" + event + "\",\"messageType\":\"" + type + "\"}}";
    }

    void reset() {
        // Clears everything FieldAlerts keeps in its preferences, including the setting and what
        // was told.
        app.getSharedPreferences(FieldAlerts.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test public void weatherAlertsByLevel() throws Exception {
        // The "Cancel" message for the flood warning never appears in any told line below.
        feed("api.weather.gov/alerts/active", features(alert("Tornado Warning", "Alert"),
            alert("Winter Storm Watch", "Alert"), alert("Special Weather Statement", "Alert"),
            alert("Air Quality Alert", "Alert"), alert("Flood Warning", "Cancel")));
        String place = "\"lat\":40,\"lon\":-105,";
        // "warn" tells only the warning, "watch" adds the watch, and "all" adds the statement and
        // the air alert.
        assertEquals("told: Tornado Warning", check("{" + place + "\"wx\":\"warn\"}"));
        assertEquals("nothing new", check("{" + place + "\"wx\":\"warn\"}"));
        reset();
        assertEquals("told: Tornado Warning, Winter Storm Watch", check("{" + place + "\"wx\":\"watch\"}"));
        reset();
        assertEquals("told: Tornado Warning, Winter Storm Watch, Special Weather Statement, Air Quality Alert",
            check("{" + place + "\"wx\":\"all\"}"));
        reset();
        // The air watch alone lets air events through; the AirNow feed is missing here.
        assertEquals("told: Air Quality Alert; did not come: air quality", check("{" + place + "\"air\":300}"));
    }

    static String station(double miles, String name, String aqi) {
        // An ArcGIS-style monitor record: name and pollutant AQIs under "attributes", position as
        // x and y.
        return String.format(Locale.US, "{\"attributes\":{\"SiteName\":\"%s\",%s},\"geometry\":{\"x\":-105,\"y\":%.6f}}",
            name, aqi, 40 + miles / DEG);
    }

    @Test public void airQualityWithinFifteenMilesByBand() throws Exception {
        feed("api.weather.gov/alerts/active", features());
        String air = "services.arcgis.com/cJ9YHowT8TU7DUyn/arcgis/rest/services/Air Now Current Monitor Data Public/FeatureServer/0/query";
        // Far, at 20 miles, is left out at every threshold. Near's highest AQI is 162 and Other's
        // is 120.
        feed(air, features(station(20, "Far", "\"PM25_AQI\":400"),
            station(5, "Near", "\"OZONE_AQI\":40,\"PM25_AQI\":162,\"PM10_AQI\":55"),
            station(10, "Other", "\"OZONE_AQI\":120")));
        // 162 is under the 170 threshold, so nothing is told; at 100 the single alert is for
        // Near's 162.
        assertEquals("nothing new", check("{\"lat\":40,\"lon\":-105,\"air\":170}"));
        assertEquals("told: air quality", check("{\"lat\":40,\"lon\":-105,\"air\":100}"));
        Notification n = titled("Air quality: Unhealthy (AQI 162)");
        assertEquals("Near, 5 mi away. Everyone: cut down long or heavy work outdoors.",
            n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        // The same reading is not told twice.
        assertEquals("nothing new", check("{\"lat\":40,\"lon\":-105,\"air\":100}"));
        for (String[] band : new String[][] { { "120", "Unhealthy for sensitive groups" },
                { "250", "Very unhealthy" }, { "301", "Hazardous" } }) {
            // Each loop replaces the feed with one station, so the band title comes from that AQI
            // alone: 120, 250 and 301 name the bands shown.
            feed(air, features(station(3, "Near", "\"PM10_AQI\":" + band[0])));
            check("{\"lat\":40,\"lon\":-105,\"air\":100}");
            titled("Air quality: " + band[1] + " (AQI " + band[0] + ")");
        }
        // 162 ("Unhealthy") was posted as an alarm, and 120 only as a status.
        assertEquals(Notification.CATEGORY_STATUS, titled("Air quality: Unhealthy for sensitive groups (AQI 120)").category);
    }

    @Test public void stormsByDistanceAndUrgency() throws Exception {
        String cfg = "{\"lat\":40,\"lon\":-105,\"storm\":300}";
        // With no storm feed written, its request gets 404 and the line names it as not come.
        assertEquals("nothing new; did not come: storms", check(cfg));
        feed("www.gdacs.org/gdacsapi/api/events/geteventlist/SEARCH", features(
            at(140, "\"iscurrent\":true,\"eventid\":1,\"eventname\":\"NEAR-25\","
                + "\"severitydata\":{\"severitytext\":\"Tropical storm (maximum wind speed of 83 km/h)\"}"),
            at(200, "\"iscurrent\":\"true\",\"eventid\":2,\"eventname\":\"MID\""),
            at(400, "\"iscurrent\":true,\"eventid\":3,\"eventname\":\"FAR\""),
            at(50, "\"iscurrent\":false,\"eventid\":4,\"eventname\":\"OLD\"")));
        assertEquals("told: NEAR, MID", check(cfg));
        Notification near = titled("Tropical cyclone NEAR, 140 mi away");
        assertEquals(Notification.CATEGORY_ALARM, near.category);
        // The severity text is cut at its parenthesis, so only "Tropical storm." starts the text.
        assertTrue(near.extras.getString(Notification.EXTRA_TEXT).startsWith("Tropical storm. Open"));
        // 140 miles is posted as an alarm, and 200 miles only as a status.
        assertEquals(Notification.CATEGORY_STATUS, titled("Tropical cyclone MID, 200 mi away").category);
        assertEquals("nothing new", check(cfg));
    }

    static String quake(double miles, double mag, long time) {
        return at(miles, String.format(Locale.US, "\"mag\":%.1f,\"time\":%d,\"place\":\"here\"", mag, time));
    }

    @Test public void quakesByMagnitudeDistanceAndAge() throws Exception {
        // This quake is in both feeds with equal properties and so equal ids, and is told once.
        String told = quake(50, 5.0, now - 3600000);
        // The default settings told M5.0 at 50 miles, an hour old, and M6.1 at 10 miles, a minute
        // old. They left out M4.0 by magnitude, M6.2 at 300 miles by distance and M5.5 seven hours
        // old by age.
        feed("earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson", features(told,
            quake(50, 4.0, now - 3600000), quake(300, 6.2, now - 3600000),
            quake(50, 5.5, now - 7 * 3600000), quake(10, 6.1, now - 60000)));
        feed("earthquake.usgs.gov/earthquakes/feed/v1.0/summary/significant_day.geojson",
            features(told, quake(5000, 7.1, now - 60000)));
        // "sig" adds the significant feed, whose M7.1 is told though 5000 miles away.
        assertEquals("told: M5.0, M6.1, significant M7.1",
            check("{\"lat\":40,\"lon\":-105,\"quake\":{\"sig\":true}}"));
        assertEquals(Notification.CATEGORY_STATUS, titled("M 5.0 earthquake, 50 mi away").category);
        assertEquals(Notification.CATEGORY_ALARM, titled("M 6.1 earthquake, 10 mi away").category);
        titled("Significant earthquake: M 7.1");
        reset();
        // With min 3 and 100 miles, M4.0 now comes. M6.2 is still beyond the limit, M5.5 is still
        // too old, and the significant feed was not asked for.
        assertEquals("told: M5.0, M4.0, M6.1",
            check("{\"lat\":40,\"lon\":-105,\"quake\":{\"min\":3,\"miles\":100}}"));
    }

    @Test public void gaugeToldOncePerRise() throws Exception {
        String cfg = "{\"lat\":40,\"lon\":-105,\"gauge\":{\"lid\":\"BRVC2\",\"name\":\"Big River\"}}";
        // Two "minor" runs in a row tell once, and "moderate" is told as a rise. "no_flooding"
        // tells nothing, and the later "action" is told again.
        String[][] steps = { { "minor", "told: Big River" }, { "minor", "nothing new" },
            { "moderate", "told: Big River" }, { "no_flooding", "nothing new" },
            { "action", "told: Big River" } };
        for (String[] step : steps) {
            feed("api.water.noaa.gov/nwps/v1/gauges/BRVC2", "{\"status\":{\"observed\":{\"primary\":12.5,"
                + "\"floodCategory\":\"" + step[0] + "\"}}}");
            // The flood category is the failure message, so a mismatch shows which step broke.
            assertEquals(step[0], step[1], check(cfg));
        }
        assertEquals(Set.of("Big River: MINOR FLOODING", "Big River: MODERATE FLOODING", "Big River: at action stage"),
            new HashSet<>(titles()));
        // The stage is given with two decimals: 12.5 becomes "12.50 ft".
        assertEquals("Stage 12.50 ft. Open Field Notes, Weather, Rivers, for its forecast.",
            titled("Big River: at action stage").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void rainToldOnTheCrossingFromDryToWet() throws Exception {
        // A point lookup at three decimals names the hourly forecast URL, and that URL's path is
        // then served.
        feed("api.weather.gov/points/40.000,-105.000",
            "{\"properties\":{\"forecastHourly\":\"https://api.weather.gov/gridpoints/BOU/1,1/forecast/hourly\"}}");
        String cfg = "{\"lat\":40,\"lon\":-105,\"rain\":60}";
        // Step one is told at 70%, the first value reaching 60, not the highest. Step two stays
        // wet, and step four's 65 is told again. So step three, whose first two periods are 10 and
        // 20, counted as dry despite its last 90.
        int[][] steps = { { 10, 70, 90 }, { 80, 0, 0 }, { 10, 20, 90 }, { 65, 0, 0 } };
        String[] want = { "told: rain 70%", "nothing new", "nothing new", "told: rain 65%" };
        for (int i = 0; i < steps.length; i++) {
            feed("api.weather.gov/gridpoints/BOU/1,1/forecast/hourly", String.format(Locale.US,
                "{\"properties\":{\"periods\":[%s,%s,%s]}}", period(steps[i][0]), period(steps[i][1]), period(steps[i][2])));
            assertEquals(want[i], check(cfg));
        }
    }

    static String period(int pct) {
        // The percent goes into both the forecast words and the precipitation value.
        return "{\"shortForecast\":\"Rain " + pct + "\",\"probabilityOfPrecipitation\":{\"value\":" + pct + "}}";
    }
}

/*
 * Robolectric tests for the home-screen prayer widget and the PrayerTimes arithmetic behind it.
 * The DmWidget bridge is used to read the stored config, change it and ask for pinning, and the
 * shadow widget manager is used to place a widget and read its views. Because the widget repaints
 * after setConfig returns, each change is followed by an await on the city label before its times
 * are checked. The PrayerTimes tests pin down one known day, the Asr and angle rules for each
 * method, and how clock formatting wraps.
 */
package com.priralia.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;

/** Job 10: DmWidget and the home-screen widget, and the PrayerTimes rules it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class WidgetTest {

    /**
     * Listed in the same order as the five entries of a PrayerTimes result, Fajr to Isha, so
     * TIME_IDS[i] shows times[i].
     */
    private static final int[] TIME_IDS = {R.id.dm_widget_fajr_time, R.id.dm_widget_dhuhr_time,
        R.id.dm_widget_asr_time, R.id.dm_widget_maghrib_time, R.id.dm_widget_isha_time};

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The expected times are worked out with PrayerTimes itself, using the default zone's offset
     * now in hours; UTC+6 gives 21600000 / 3600000 = 6.0. The test therefore checks what the
     * widget shows, not the astronomy.
     */
    private static void assertShows(View widget, String city, String fajrName, double lat, double lng, int method, int school) {
        assertEquals(city, text(widget, R.id.dm_widget_city));
        assertEquals(fajrName, text(widget, R.id.dm_widget_fajr_name));
        double tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        int[] times = PrayerTimes.today(lat, lng, tz, method, school);
        for (int i = 0; i < 5; i++) assertEquals(PrayerTimes.fmt(times[i]), text(widget, TIME_IDS[i]));
    }

    @Test
    public void setConfigRepaintsThePlacedWidget() throws Exception {
        MainActivity activity = AppHarness.startApp().get();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(activity));
        int widget = launcher.createWidget(DmPrayerWidgetProvider.class, R.layout.dm_widget_prayer);
        // Before any setConfig, getConfig returns the built-in defaults.
        JSONObject defaults = AppHarness.call(activity, "DmWidget", "getConfig", null).getJSONObject("data");
        assertEquals(23.7805, defaults.getDouble("lat"), 1e-4);
        assertEquals(90.41, defaults.getDouble("lng"), 1e-4);
        // The joined string "/1/1/" means that city and lang are both empty strings while method
        // and school are both 1.
        assertEquals("/1/1/", defaults.getString("city") + "/" + defaults.getInt("method") + "/"
            + defaults.getInt("school") + "/" + defaults.getString("lang"));

        JSONObject dhaka = new JSONObject().put("lat", 23.78).put("lng", 90.41).put("city", "Dhaka")
            .put("method", 1).put("school", 1).put("lang", "bn");
        AppHarness.call(activity, "DmWidget", "setConfig", dhaka);
        // The repaint happens after setConfig returns, so the test waits for the city label before
        // it reads the times.
        AppHarness.await(() -> text(launcher.getViewFor(widget), R.id.dm_widget_city).equals("Dhaka"));
        // With lang "bn" the Fajr label is the escaped text; with "en" (below) it is "Fajr".
        assertShows(launcher.getViewFor(widget), "Dhaka", "\u09ab\u099c\u09b0", 23.78, 90.41, 1, 1);

        JSONObject london = new JSONObject().put("lat", 51.5).put("lng", -0.12).put("city", "London")
            .put("method", 2).put("school", 0).put("lang", "en");
        AppHarness.call(activity, "DmWidget", "setConfig", london);
        AppHarness.await(() -> text(launcher.getViewFor(widget), R.id.dm_widget_city).equals("London"));
        assertShows(launcher.getViewFor(widget), "London", "Fajr", 51.5, -0.12, 2, 0);
        // A click on the widget starts MainActivity through the application, not through the
        // running activity.
        launcher.getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        JSONObject stored = AppHarness.call(activity, "DmWidget", "getConfig", null).getJSONObject("data");
        assertEquals("London", stored.getString("city"));
        assertEquals("en", stored.getString("lang"));
        assertEquals(2, stored.getInt("method"));

        launcher.setRequestPinAppWidgetSupported(true);
        // requestPin reports whatever the launcher says about pin support, for both true and
        // false.
        assertTrue(AppHarness.call(activity, "DmWidget", "requestPin", null).getJSONObject("data").getBoolean("supported"));
        launcher.setRequestPinAppWidgetSupported(false);
        assertFalse(AppHarness.call(activity, "DmWidget", "requestPin", null).getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void prayerTimesMatchKnownTimesForDhaka() {
        // Dhaka, 20 March 2024, UTC+6, Karachi angles (18/18), Hanafi Asr: from the NOAA solar equations.
        int[] expected = {4 * 60 + 47, 12 * 60 + 6, 16 * 60 + 28, 18 * 60 + 12, 19 * 60 + 25};
        // Arguments are year, month, day, lat, lng, UTC offset, method, school. Results are
        // minutes after midnight (4 * 60 + 47 = 287 is 04:47), and each may differ from the
        // expected time by at most 2 minutes.
        int[] got = PrayerTimes.forDate(2024, 3, 20, 23.78, 90.41, 6, 1, 1);
        for (int i = 0; i < 5; i++) assertTrue(i + ": " + PrayerTimes.fmt(got[i]), Math.abs(got[i] - expected[i]) <= 2);
    }

    @Test
    public void asrFactorAndMethodAnglesFollowTheirRules() {
        // School 1 makes the shadow twice an object's length and school 0 makes it once; the
        // school changes only Asr, so Fajr stays the same.
        assertEquals(2.0, PrayerTimes.asrFactor(1), 0);
        assertEquals(1.0, PrayerTimes.asrFactor(0), 0);
        int[] hanafi = PrayerTimes.forDate(2024, 3, 20, 23.78, 90.41, 6, 1, 1);
        int[] shafii = PrayerTimes.forDate(2024, 3, 20, 23.78, 90.41, 6, 1, 0);
        assertTrue("a longer shadow comes later", hanafi[2] > shafii[2] + 30);
        assertEquals(hanafi[0], shafii[0]);

        // An unknown method number gives 18 and 17 degrees.
        assertArrayEquals(new double[] {18.0, 17.0}, PrayerTimes.methodAngles(99), 0);
        // Methods 3 and 42 give the same times at this place and date, so an unlisted number is
        // expected to match method 3.
        assertArrayEquals(PrayerTimes.forDate(2024, 6, 21, 21.42, 39.83, 3, 3, 0),
            PrayerTimes.forDate(2024, 6, 21, 21.42, 39.83, 3, 42, 0));
        int[] isna = PrayerTimes.forDate(2024, 3, 20, 23.78, 90.41, 6, 2, 1);
        // Method 2 uses a smaller Fajr angle than method 1, so the sun reaches it later and Fajr
        // comes later.
        assertTrue("15 degrees is a later Fajr than 18", isna[0] > hanafi[0]);
        int[] ummAlQura = PrayerTimes.forDate(2024, 6, 21, 21.42, 39.83, 3, 4, 0);
        // Method 4 sets Isha at a fixed 90 minutes after Maghrib rather than using an angle.
        assertEquals("Isha 90 minutes after Maghrib", ummAlQura[3] + 90, ummAlQura[4]);
    }

    @Test
    public void fmtWrapsAroundTheDay() {
        // fmt wraps minutes around 1440: 1445 becomes 5 ("00:05"), -10 becomes 1430 ("23:50"), and
        // 547 is 9 * 60 + 7 ("09:07").
        assertEquals("00:05", PrayerTimes.fmt(1445));
        assertEquals("23:50", PrayerTimes.fmt(-10));
        assertEquals("09:07", PrayerTimes.fmt(547));
    }
}

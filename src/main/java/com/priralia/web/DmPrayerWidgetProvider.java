/*
 * Paints a home-screen widget with five prayer names and times. onUpdate reads the place, method
 * and school from the dm_widget_cfg_v1 preferences and gets today's times from PrayerTimes for the
 * device's current UTC offset. It fills one RemoteViews and pushes it to every widget id it is
 * given. onReceive reruns onUpdate for all of this provider's placed widgets when the refresh
 * action arrives, and the widget root opens MainActivity when tapped.
 */
package com.priralia.web;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Home-screen widget with today's five prayer times.
 *
 * Reads the place DmWidgetPlugin.setConfig stores (same defaults as
 * getConfig), computes the times with PrayerTimes for the device's UTC
 * offset, and repaints every placed widget on the system's update and on
 * the DM_WIDGET_REFRESH broadcast sent by DmWidgetPlugin.refresh.
 * Tapping the widget opens the app.
 */
public class DmPrayerWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive compares against this string exactly, so any sender of the refresh must use it
     * unchanged.
     */
    static final String ACTION_REFRESH = "com.priralia.web.DM_WIDGET_REFRESH";

    /**
     * NAME_IDS and TIME_IDS run in step with the name arrays and with the first five entries of
     * PrayerTimes.today: index 0 through index 4, paired by position in the loop in onUpdate.
     */
    private static final int[] NAME_IDS = {
        R.id.dm_widget_fajr_name, R.id.dm_widget_dhuhr_name, R.id.dm_widget_asr_name,
        R.id.dm_widget_maghrib_name, R.id.dm_widget_isha_name };
    private static final int[] TIME_IDS = {
        R.id.dm_widget_fajr_time, R.id.dm_widget_dhuhr_time, R.id.dm_widget_asr_time,
        R.id.dm_widget_maghrib_time, R.id.dm_widget_isha_time };
    private static final String[] NAMES_EN = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };
    /**
     * Shown in place of NAMES_EN only when the stored lang is exactly bn.
     */
    private static final String[] NAMES_BN = {
        "\u09ab\u099c\u09b0", "\u09af\u09cb\u09b9\u09b0", "\u0986\u09b8\u09b0",
        "\u09ae\u09be\u0997\u09b0\u09bf\u09ac", "\u098f\u09b6\u09be" };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as the system update that
        // leads to onUpdate; the custom refresh action is handled below.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // A custom broadcast carries no widget ids, so every placed instance of this provider
            // is looked up; with none placed, onUpdate returns at once.
            onUpdate(context, mgr,
                mgr.getAppWidgetIds(new ComponentName(context, DmPrayerWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // Nothing to paint when no ids are passed, whether from the system or from the refresh
        // path.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        SharedPreferences p = context.getApplicationContext()
            .getSharedPreferences("dm_widget_cfg_v1", Context.MODE_PRIVATE);
        // Any other lang value, including the empty default, selects the English labels.
        boolean bn = "bn".equals(p.getString("lang", ""));
        // Converts the current offset, daylight saving included, to hours: 21600000 ms gives 6.0,
        // and a 19800000 ms zone gives 5.5.
        double tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        // Missing preferences fall back to 23.7805, 90.4100 with method and school 1, so the
        // widget shows times before any config is saved.
        int[] times = PrayerTimes.today(p.getFloat("lat", 23.7805f), p.getFloat("lng", 90.4100f),
            tz, p.getInt("method", 1), p.getInt("school", 1));

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.dm_widget_prayer);
        v.setTextViewText(R.id.dm_widget_title,
            bn ? "\u09a8\u09be\u09ae\u09be\u099c\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc" : "Prayer times");
        // The city line stays blank until a city is stored.
        v.setTextViewText(R.id.dm_widget_city, p.getString("city", ""));
        v.setTextViewText(R.id.dm_widget_date, DateFormat.getDateInstance(DateFormat.MEDIUM,
            bn ? new Locale("bn") : Locale.ENGLISH).format(new Date()));
        // Only the first five entries of times are shown, each formatted by PrayerTimes.fmt.
        for (int i = 0; i < 5; i++) {
            v.setTextViewText(NAME_IDS[i], bn ? NAMES_BN[i] : NAMES_EN[i]);
            v.setTextViewText(TIME_IDS[i], PrayerTimes.fmt(times[i]));
        }
        v.setTextViewText(R.id.dm_widget_footer,
            bn ? "\u0996\u09c1\u09b2\u09a4\u09c7 \u099f\u09cd\u09af\u09be\u09aa \u0995\u09b0\u09c1\u09a8" : "Tap to open");
        // Request code 0 with FLAG_UPDATE_CURRENT means each repaint reuses one PendingIntent, and
        // FLAG_IMMUTABLE stops whoever fires it from filling in the intent.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.dm_widget_root, open);
        // One RemoteViews goes to all ids, so every placed widget shows the same content.
        mgr.updateAppWidget(appWidgetIds, v);
    }
}

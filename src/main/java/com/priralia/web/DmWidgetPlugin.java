package com.priralia.web;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes window.Capacitor.Plugins.DmWidget to JS.
 *
 * Three methods:
 *   - setConfig({ lat, lng, city, method, school, lang })
 *       Stores user prayer config in SharedPreferences and broadcasts
 *       DM_WIDGET_REFRESH so placed widgets repaint.
 *   - getConfig()
 *       Returns the current stored config (lat/lng default to Dhaka,
 *       method 1, school 1).
 *   - requestPin()
 *       Calls Android 8+ AppWidgetManager.requestPinAppWidget so the
 *       user can drop a widget on their home screen. No-ops on launchers
 *       that don't support pinning — caller should check
 *       `supported: bool` in the response.
 */
@CapacitorPlugin(name = "DmWidget")
public class DmWidgetPlugin extends Plugin {

    @PluginMethod
    public void setConfig(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.reject("no context"); return; }
        ctx.getApplicationContext().getSharedPreferences("dm_widget_cfg_v1", Context.MODE_PRIVATE)
            .edit()
            .putFloat("lat",    call.getDouble("lat",    23.7805d).floatValue())
            .putFloat("lng",    call.getDouble("lng",    90.4100d).floatValue())
            .putString("city",  call.getString("city", ""))
            .putInt("method",   call.getInt("method", 1))
            .putInt("school",   call.getInt("school", 1))
            .putString("lang",  call.getString("lang", "bn"))
            .apply();
        refresh(ctx);
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void getConfig(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.reject("no context"); return; }
        SharedPreferences p = ctx.getApplicationContext()
            .getSharedPreferences("dm_widget_cfg_v1", Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        r.put("lat",    p.getFloat("lat",   23.7805f));
        r.put("lng",    p.getFloat("lng",   90.4100f));
        r.put("city",   p.getString("city", ""));
        r.put("method", p.getInt("method",  1));
        r.put("school", p.getInt("school",  1));
        // The default here is empty, while setConfig writes "bn" when lang is missing; an unset
        // config reads back as "".
        r.put("lang",   p.getString("lang", ""));
        call.resolve(r);
    }

    @PluginMethod
    public void requestPin(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) { call.reject("no context"); return; }
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                ComponentName provider = new ComponentName(ctx, DmPrayerWidgetProvider.class);
                boolean pinSupported = mgr.isRequestPinAppWidgetSupported();
                if (pinSupported) {
                    // Call through reflection: requestPinAppWidget(provider, extras, success),
                    // falling back to the two-argument form (provider, extras).
                    try {
                        mgr.getClass()
                            .getMethod("requestPinAppWidget",
                                ComponentName.class, Bundle.class, PendingIntent.class)
                            .invoke(mgr, provider, new Bundle(), null);
                    } catch (NoSuchMethodException nsme) {
                        mgr.getClass()
                            .getMethod("requestPinAppWidget", ComponentName.class, Bundle.class)
                            .invoke(mgr, provider, new Bundle());
                    }
                }
                // Any exception, including a failed reflective call, leaves supported false.
                supported = pinSupported;
            } catch (Exception ignored) {}
        }
        JSObject r = new JSObject();
        r.put("supported", supported);
        call.resolve(r);
    }

    static void refresh(Context context) {
        try {
            // An explicit intent aimed at the provider class, so the broadcast reaches only this
            // app's widget receiver.
            context.sendBroadcast(new Intent(context, DmPrayerWidgetProvider.class)
                .setAction(DmPrayerWidgetProvider.ACTION_REFRESH));
        } catch (Exception ignored) {}
    }
}

package com.priralia.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DmUpload — Capacitor-side wrapper around {@link DmUploadService}.
 *
 *  Capacitor exposes `window.Capacitor.Plugins.DmUpload`. JS calls
 *  `startUpload(...)` to enqueue a file for background upload + draft save;
 *  the native service does the actual network work in a foreground
 *  service with a notification (see DmUploadService.java).
 *
 *  This plugin's job is purely to:
 *    - validate input + persist the queue item
 *    - start the foreground service
 *    - forward the service's 'progress'|'completed'|'error' events to JS
 *      listeners via notifyListeners.
 */
@CapacitorPlugin(name = "DmUpload")
public class DmUploadPlugin extends Plugin {

    // Singleton handle so the Service can push events back to JS without
    // re-resolving the plugin instance.
    static volatile DmUploadPlugin instance;

    @Override
    public void load() {
        // The service reads this field through emit(), so it must point at the live plugin;
        // handleOnDestroy clears it again so events after teardown are dropped instead of sent to
        // a dead bridge.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        instance = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void startUpload(PluginCall call) {
        String path = call.getString("path");
        String token = call.getString("token", "");
        String text = call.getString("text", "");
        String filename = call.getString("filename", "");
        String mime = call.getString("mime", "");
        // Only path and token are required; text, filename and mime fall back to empty strings and
        // are stored that way so the service can read them with optString.
        if (path == null || path.trim().isEmpty()) {
            call.reject("path required");
            return;
        }
        if (token == null || token.trim().isEmpty()) {
            call.reject("token required — log in first");
            return;
        }

        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(DmUploadService.PREFS, Context.MODE_PRIVATE);
        JSONArray queue;
        try {
            // A corrupt or non-array stored queue is replaced by an empty one, so earlier entries
            // are dropped rather than failing the call.
            queue = new JSONArray(prefs.getString(DmUploadService.KEY_QUEUE, "[]"));
        } catch (Exception e) {
            queue = new JSONArray();
        }
        JSONObject item = new JSONObject();
        try {
            // The random id is how the service later finds and removes this entry, and it is the
            // id JS receives in every progress, completed and error event.
            item.put("id", UUID.randomUUID().toString())
                .put("path", path)
                .put("token", token)
                .put("text", text == null ? "" : text)
                .put("filename", filename == null ? "" : filename)
                .put("mime", mime == null ? "" : mime)
                .put("tries", 0);
        } catch (Exception ignored) {}
        queue.put(item);
        // The queue is written before the service starts, so the worker's first read already sees
        // this item.
        prefs.edit().putString(DmUploadService.KEY_QUEUE, queue.toString()).apply();

        // Start the foreground service that drains the queue.
        Intent svc = new Intent(ctx, DmUploadService.class);
        try {
            // From Android 8 a background start must use startForegroundService, and the service
            // then has to call startForeground soon; onStartCommand does that through
            // showProgress.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception e) {
            // The item stays persisted even when this rejects, so it is uploaded by the next
            // service start.
            call.reject("failed to start upload service: " + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("queued", true);
        out.put("queueSize", queue.length());
        call.resolve(out);
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(DmUploadService.PREFS, Context.MODE_PRIVATE);
        // Clearing the stored queue makes the worker's next takeNextItem return null and stop; an
        // upload already in flight is only stopped through stopService.
        prefs.edit().putString(DmUploadService.KEY_QUEUE, "[]").apply();
        try {
            ctx.stopService(new Intent(ctx, DmUploadService.class));
        } catch (Exception ignored) {}
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void getQueue(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(DmUploadService.PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(DmUploadService.KEY_QUEUE, "[]");
        JSObject out = new JSObject();
        // Reports only the count; a corrupt stored value counts as 0.
        out.put("queueSize", countQueue(raw));
        call.resolve(out);
    }

    private static int countQueue(String raw) {
        try {
            return new JSONArray(raw).length();
        } catch (Exception e) {
            return 0;
        }
    }

    // Called by DmUploadService to fan out progress / completion / error
    // events to the JS bridge. No-op when the plugin isn't loaded.
    static void emit(String eventName, JSObject payload) {
        // Copied to a local once so a concurrent handleOnDestroy cannot null it between the check
        // and the call.
        DmUploadPlugin inst = instance;
        if (inst == null) return;
        try {
            inst.notifyListeners(eventName, payload);
        } catch (Exception ignored) {}
    }
}

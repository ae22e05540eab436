/*
 * Gives the web layer read-only checks of whether location, Bluetooth or Wi-Fi is switched on, a
 * launcher for the matching system settings screen, and the current system-bar insets. Each
 * service method reads a "kind" argument that defaults to "location", lowercases it and picks a
 * branch through a switch. The three private state helpers turn a missing system service or any
 * exception into false, so getServiceState resolves with a boolean instead of rejecting.
 * openServiceSettings is the only method here that can reject, and no state is kept between calls.
 */
package com.priralia.web;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * DmDevicePlugin — native service-state queries + system settings intents.
 *
 * Methods
 * ───────
 *  getServiceState({kind: "location"|"bluetooth"|"wifi"})
 *    → {enabled: boolean, kind: string}
 *    Unknown kinds are answered with the location state.
 *
 *  openServiceSettings({kind: "location"|"bluetooth"|"wifi"})
 *    → opens the relevant system settings page, resolves { ok: true }
 *    Unknown kinds open the location-source settings.
 *
 *  getInsets() — returns status-bar and nav-bar insets in pixels.
 *    → {statusBarHeight: int, navBarHeight: int}
 *    Any failure resolves with 0,0.
 *
 * The native layer only reads hardware state flags and window insets and opens
 * OS settings pages. It does not forward credentials or tokens.
 */
@CapacitorPlugin(name = "DmDevice")
public class DmDevicePlugin extends Plugin {

    // ── getServiceState ───────────────────────────────────────────────────────

    @PluginMethod
    public void getServiceState(PluginCall call) {
        // Kind matching ignores case, so "WiFi" becomes "wifi", and the lowercased string, not the
        // raw argument, is echoed back in the result.
        String kind = call.getString("kind", "location").toLowerCase();
        boolean enabled;

        switch (kind) {
            case "location":
                enabled = isLocationOn();
                break;
            case "bluetooth":
                enabled = isBluetoothOn();
                break;
            case "wifi":
                enabled = isWifiOn();
                break;
            // An unrecognised kind such as "nfc" reports the location state, but the response
            // still carries kind "nfc", so the result alone does not reveal this branch.
            default:
                enabled = isLocationOn();
                break;
        }

        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        ret.put("kind", kind);
        call.resolve(ret);
    }

    // ── openServiceSettings ───────────────────────────────────────────────────

    @PluginMethod
    public void openServiceSettings(PluginCall call) {
        String kind = call.getString("kind", "location").toLowerCase();

        String action;
        switch (kind) {
            case "wifi":
                action = Settings.ACTION_WIFI_SETTINGS;
                break;
            case "bluetooth":
                action = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            // Location and any unrecognised kind share the location-source settings page.
            case "location":
            default:
                action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                break;
        }

        try {
            Intent intent = new Intent(action);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
            // Activity; without it such a start throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("cannot open settings: " + e.getMessage());
        }
    }

    // ── getInsets ────────────────────────────────────────────────────────────

    @PluginMethod
    public void getInsets(PluginCall call) {
        // Both values stay 0 when there is no Activity, when no root insets are available, or when
        // anything throws.
        int statusBarPx = 0;
        int navBarPx = 0;
        try {
            android.app.Activity act = getActivity();
            if (act != null) {
                android.view.View decor = act.getWindow().getDecorView();
                // getRootWindowInsets returns null while the decor view is not attached to a
                // window, which leaves both heights at 0.
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
                if (insets != null) {
                    androidx.core.graphics.Insets bars =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // systemBars() combines the status, navigation and caption bars, so top serves
                    // as status-bar height and bottom as nav-bar height; a navigation bar on the
                    // side in landscape gives navBarHeight 0.
                    statusBarPx = bars.top;
                    navBarPx = bars.bottom;
                }
            }
        } catch (Exception ignored) {
        }
        JSObject ret = new JSObject();
        ret.put("statusBarHeight", statusBarPx);
        ret.put("navBarHeight", navBarPx);
        call.resolve(ret);
    }

    // ── State helpers ─────────────────────────────────────────────────────────

    private boolean isLocationOn() {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // A missing location service counts as off.
            if (lm == null) return false;
            // True if either GPS or network provider is enabled
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isBluetoothOn() {
        try {
            // A device without Bluetooth has no default adapter and reports off, and any
            // exception, such as a permission failure, also reports off.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isWifiOn() {
        try {
            // The Wi-Fi manager is fetched through the application context rather than through the
            // plugin's own context.
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Robolectric tests that drive the DmDevice, DmIntegrity and DmOta plugins through the bridge's
 * JavaScript interface, as the page would, and check the JSON each call answers. Each test starts
 * a fresh MainActivity in the @Before method. The data and error helpers wrap AppHarness.call and
 * assert on its success flag before unwrapping. Android services, the started-activity queue and
 * the process-kill record are read from Robolectric shadows, and OTA files are checked on disk
 * under the app's files and cache directories.
 */
package com.priralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 6 to 8: DmDevice, DmIntegrity and DmOta, called through the bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PluginsTest {

    /**
     * Used as an OTA file payload; its SHA-256 is computed with AppHarness.sha256 wherever a test
     * needs it.
     */
    private static final byte[] APP_JS = "console.log('v2')".getBytes(StandardCharsets.UTF_8);
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHarness.startApp().get();
    }

    /**
     * Fails the test, printing the whole answer, unless success is true, then returns the data
     * object.
     */
    private JSONObject data(String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = AppHarness.call(activity, plugin, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Asserts the call failed and returns only its error message, so tests compare exact strings.
     */
    private String error(String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = AppHarness.call(activity, plugin, method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static JSONObject kind(String kind) throws Exception {
        return new JSONObject().put("kind", kind);
    }

    @Test
    public void deviceReportsServicesOpensSettingsAndInsets() throws Exception {
        // Both location providers are turned off so location should report disabled; Wi-Fi and
        // Bluetooth are turned on for the opposite case.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        assertEquals("{\"enabled\":false,\"kind\":\"location\"}", data("DmDevice", "getServiceState", kind("location")).toString());
        // The kind is sent as WiFi but answered as wifi, and the exact string also fixes the key
        // order.
        assertEquals("{\"enabled\":true,\"kind\":\"wifi\"}", data("DmDevice", "getServiceState", kind("WiFi")).toString());
        assertTrue(data("DmDevice", "getServiceState", kind("bluetooth")).getBoolean("enabled"));

        // getNextStartedActivity pops from the shadow's queue, so each check sees only the
        // activity started by the call just before it.
        assertTrue(data("DmDevice", "openServiceSettings", kind("bluetooth")).getBoolean("ok"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // An unknown kind such as nfc still succeeds and opens the location source settings.
        data("DmDevice", "openServiceSettings", kind("nfc"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        JSONObject insets = data("DmDevice", "getInsets", null);
        // Under Robolectric both bar heights come back as 0.
        assertEquals(0, insets.getInt("statusBarHeight"));
        assertEquals(0, insets.getInt("navBarHeight"));
    }

    @Test
    public void integrityCheckStaysInForceAndVerifiesFiles() throws Exception {
        // This build's certificate does not match, so certMatch and the overall ok are false while
        // the package name is still reported.
        JSONObject verify = data("DmIntegrity", "verify", null);
        assertEquals("com.priralia.web", verify.getString("packageName"));
        assertFalse("this build is not signed with the expected certificate", verify.getBoolean("certMatch"));
        assertFalse(verify.getBoolean("ok"));

        // Version 0a0b0c is installed and activated so verifyFile has a file to hash; the file is
        // checked as js/app.js, without the slash used at install.
        AppHarness.installOta(activity, "0a0b0c", "/js/app.js", APP_JS);
        data("DmOta", "activate", new JSONObject().put("version", "0a0b0c"));
        JSONObject file = new JSONObject().put("path", "js/app.js").put("sha256", AppHarness.sha256(APP_JS));
        assertEquals("{\"ok\":true,\"match\":true,\"exists\":true}", data("DmIntegrity", "verifyFile", file).toString());
        // The hash of one zero byte differs from the file's, so match turns false while exists
        // stays true.
        file.put("sha256", AppHarness.sha256(new byte[1]));
        assertEquals("{\"ok\":true,\"match\":false,\"exists\":true}", data("DmIntegrity", "verifyFile", file).toString());
        file.put("path", "js/none.js");
        assertFalse(data("DmIntegrity", "verifyFile", file).getBoolean("exists"));
        // A path that climbs out with .. is refused as bad args rather than answered with exists
        // or match.
        assertEquals("bad args", error("DmIntegrity", "verifyFile", file.put("path", "../shared_prefs/x.xml")));
        // put changes the shared file object, so the path is set back to js/app.js here to test
        // only the short hash abc.
        assertEquals("bad args", error("DmIntegrity", "verifyFile", file.put("path", "js/app.js").put("sha256", "abc")));

        // A file in the cache dir shows that wipeData empties the cache as well as removing the
        // OTA store, leaving status at zero files.
        Files.write(new File(activity.getCacheDir(), "img.bin").toPath(), APP_JS);
        assertTrue(data("DmIntegrity", "wipeData", null).getBoolean("ok"));
        assertEquals(0, activity.getCacheDir().listFiles().length);
        assertFalse(DmOtaPlugin.storeDir.exists());
        assertEquals(0, data("DmOta", "status", null).getInt("files"));

        assertTrue(data("DmIntegrity", "forceKill", null).getBoolean("ok"));
        // forceKill answers ok first; the test then runs the main looper until ShadowProcess
        // records a kill of this pid.
        AppHarness.await(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otaInstallsActivatesSurvivesRestartAndWipes() throws Exception {
        // Installing writes the file under files/dm-ota/<version> plus an index.json that maps the
        // path, without its leading slash, to its SHA-256; org.json writes / as \/, hence the
        // escaped key.
        assertTrue(AppHarness.installOta(activity, "0a0b0c", "/js/app.js", APP_JS).getBoolean("success"));
        File v1 = new File(activity.getFilesDir(), "dm-ota/0a0b0c");
        assertEquals("{\"js\\/app.js\":\"" + AppHarness.sha256(APP_JS) + "\"}",
            new String(Files.readAllBytes(new File(v1, "index.json").toPath()), StandardCharsets.UTF_8));

        // copyFrom takes the bytes already stored for this path in version 0a0b0c, so no base64 is
        // sent, yet the sha256 is still given.
        JSONObject copy = new JSONObject().put("version", "0d0e0f").put("path", "/js/app.js")
            .put("sha256", AppHarness.sha256(APP_JS)).put("copyFrom", "0a0b0c");
        assertTrue(data("DmOta", "installFile", copy).getBoolean("ok"));
        data("DmOta", "activate", new JSONObject().put("version", "0d0e0f"));
        // Activating 0d0e0f deletes the other version directory, 0a0b0c.
        assertFalse("other versions are removed", v1.exists());

        // startApp resets the plugin's static state as a new process would, so this status must
        // come from what is on disk.
        activity = AppHarness.startApp().get();
        assertEquals("{\"ok\":true,\"active\":true,\"version\":\"0d0e0f\",\"files\":1}", data("DmOta", "status", null).toString());
        // After restart, the WebViewClient serves the activated OTA file for this URL.
        assertEquals("console.log('v2')", AppHarness.text(AppHarness.load(activity, "http://localhost/js/app.js")));

        data("DmOta", "wipe", null);
        // After wipe there is no active version, shown as an empty string and zero files.
        assertEquals("{\"ok\":true,\"active\":false,\"version\":\"\",\"files\":0}", data("DmOta", "status", null).toString());
    }

    @Test
    public void otaRejectsBadInstalls() throws Exception {
        JSONObject good = AppHarness.installOta(activity, "0a0b0c", "/a.js", APP_JS);
        assertTrue(good.getBoolean("success"));
        String sha = AppHarness.sha256(APP_JS);
        String b64 = java.util.Base64.getEncoder().encodeToString(APP_JS);
        // Each bad case copies wrongSha through a JSON round trip and changes one field, so one
        // put does not leak into the next; the expected messages show version, path and payload
        // are refused before the hash is compared.
        JSONObject wrongSha = new JSONObject().put("version", "0a0b0c").put("path", "/a.js").put("base64", b64)
            .put("sha256", AppHarness.sha256(new byte[1]));
        assertTrue(error("DmOta", "installFile", wrongSha).startsWith("sha256 mismatch"));
        assertEquals("bad version", error("DmOta", "installFile", new JSONObject(wrongSha.toString()).put("version", "v1")));
        assertEquals("bad path", error("DmOta", "installFile", new JSONObject(wrongSha.toString()).put("path", "../a.js")));
        assertEquals("no payload", error("DmOta", "installFile", new JSONObject(wrongSha.toString()).put("base64", "")));
        JSONObject copy = new JSONObject().put("version", "0d0e0f").put("path", "/a.js").put("copyFrom", "0a0b0c")
            .put("sha256", AppHarness.sha256(new byte[1]));
        // With copyFrom, a hash unequal to the source file's gives copy source sha mismatch, and a
        // path absent from the source version gives copy source missing.
        assertTrue(error("DmOta", "installFile", copy).startsWith("copy source sha mismatch"));
        assertEquals("copy source missing", error("DmOta", "installFile", copy.put("path", "/b.js").put("sha256", sha)));
    }
}

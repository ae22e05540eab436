package com.priralia.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.priralia.web.stubs.AppServersStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The host's part for the tests: Android (Robolectric) starts MainActivity, the page's plugin calls
 * go to the bridge's androidBridge interface, and the app's servers are the stand-in in stubs/.
 */
public final class AppHarness {
    private AppHarness() {}

    /** Keeps every script the bridge sends to the WebView; Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list, because the bridge adds scripts while answers() iterates over
         * them. Old scripts stay in the list; they can't match new callbackIds because those come
         * from an ever-growing counter.
         */
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Gives every posted call a distinct callbackId: "cb1", "cb2", and so on.
     */
    private static final AtomicInteger CALLBACKS = new AtomicInteger();
    private static AppServersStub servers;

    /** The stand-in servers, started once and routed to for the whole JVM; origin files live in origin/. */
    public static synchronized AppServersStub servers() throws Exception {
        if (servers == null) {
            servers = AppServersStub.start(Files.createTempDirectory("origin"));
            AppServersStub.routeAppAddresses(servers);
        }
        return servers;
    }

    public static Path originRoot() throws Exception {
        return servers().originRoot;
    }

    /**
     * Launches MainActivity as Android would in a new process (the app's static state is reset;
     * its files and preferences stay), with a WebView package new enough for Capacitor.
     */
    public static ActivityController<MainActivity> startApp() {
        // Clears the OTA statics so the start reads the store back from disk, the way a new
        // process would.
        DmOtaPlugin.storeDir = null;
        DmOtaPlugin.activeVersion = null;
        DmOtaPlugin.activeIndex.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Posts a plugin call to the bridge as the page's JavaScript does; returns its callbackId. */
    public static String post(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "cb" + CALLBACKS.incrementAndGet();
        JSONObject msg = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer ({success, data} or {success:false, error}). */
    public static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String id = post(activity, plugin, method, options);
        // Returns the first answer only. Listener calls can answer many times, so read those
        // through answers().
        return await(() -> answers(id).isEmpty() ? null : answers(id).get(0));
    }

    /** Every answer the bridge sent to the page for a callbackId, in order. */
    public static List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.SCRIPTS) {
            // "window.Capacitor.fromNative(" is 28 characters long. substring(28, length - 1)
            // drops that prefix and the closing parenthesis, leaving the JSON argument.
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Runs the main looper until the condition gives a value, for at most 15 seconds. */
    public static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper each round runs the bridge's posted work, so answers can
            // appear.
            shadowOf(Looper.getMainLooper()).idle();
            T v = condition.get();
            // Both null and Boolean.FALSE mean "not yet", so a Supplier<Boolean> works as a
            // condition.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            // The deadline is checked after each try, so the condition always gets one more try
            // after the limit passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Installs one file into an OTA version through DmOta.installFile, as the page does. */
    public static JSONObject installOta(MainActivity activity, String version, String path, byte[] bytes) throws Exception {
        return call(activity, "DmOta", "installFile", new JSONObject().put("version", version).put("path", path)
            .put("base64", java.util.Base64.getEncoder().encodeToString(bytes)).put("sha256", sha256(bytes)));
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex with two digits per byte, which gives 64 characters.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A GET request as the WebView hands it to the WebViewClient. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Asks the app's WebViewClient for a URL, as the WebView does. */
    public static WebResourceResponse load(MainActivity activity, String url) {
        WebView w = webView(activity);
        // The client is called directly. A null result means it didn't intercept the URL, and
        // text() needs a non-null response.
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(url));
    }

    public static String text(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Always decoded as UTF-8, whatever encoding the response declares.
            return out.toString("UTF-8");
        }
    }
}

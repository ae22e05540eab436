package com.priralia.web;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Android host activity. Registers the native plugins and installs a
 * WebViewClient that serves OTA-updated assets first, then the bundled
 * assets, and falls back to the remote origin for missing resources.
 */
public class MainActivity extends BridgeActivity {

    /** Worker pool for the remote-origin fallback fetches. */
    private final ExecutorService netPool = Executors.newCachedThreadPool();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the plugins
        // registered so far.
        registerPlugin(DmWidgetPlugin.class);
        registerPlugin(DmDevicePlugin.class);
        registerPlugin(DmUploadPlugin.class);
        registerPlugin(DmOtaPlugin.class);
        registerPlugin(DmIntegrityPlugin.class);

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        }

        // Pre-warm the OTA plugin's cache; failures are ignored.
        try { DmOtaPlugin.warmUp(getApplicationContext()); } catch (Exception ignored) {}

        // The bridge exists only after super.onCreate, so the WebView is taken here.
        WebView webView = getBridge().getWebView();

        // No overscroll glow and no scrollbars.
        webView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(0xFFF7F3E6);
        try {
            // Guarded so that a settings failure cannot abort onCreate.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        } catch (Exception ignored) {}

        // Delegate to BridgeWebViewClient, but serve OTA assets first and
        // fall back to the remote origin for missing resources.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The WebView calls this off the UI thread, so the blocking origin fetch below
                // stalls only this request.
                Uri url = request.getUrl();

                // Layer 1: OTA overlay (authoritative when present).
                try {
                    WebResourceResponse override = DmOtaPlugin.tryServe(url);
                    if (override != null) return override;
                } catch (Exception ignored) {}

                // Layer 2: Capacitor's local server (bundled assets).
                WebResourceResponse r = super.shouldInterceptRequest(view, request);

                if (r != null) {
                    // An error from the local server goes to the origin; Capacitor's
                    // answer stands when the origin has nothing either.
                    int status = r.getStatusCode();
                    if (status >= 400) {
                        WebResourceResponse remote = forwardMissingToOrigin(url);
                        return remote != null ? remote : r;
                    }
                    // HTML served for a path with an extension means the local
                    // SPA shell was returned instead of the real file.
                    String mime = r.getMimeType() == null ? "" : r.getMimeType();
                    if (mime.contains("text/html")) {
                        String p = url == null || url.getPath() == null ? "" : url.getPath();
                        boolean hasExtension = p.contains(".");
                        if (hasExtension) {
                            // A failed origin fetch returns null here, not the shell, so the
                            // WebView loads the URL itself. For example, /img/logo.png answered as
                            // text/html is fetched remotely, while /settings keeps the shell.
                            return forwardMissingToOrigin(url);
                        }
                    }
                    return r;
                }

                // Capacitor declined; for our own origin go to the network.
                if (isAppOrigin(url)) {
                    return forwardMissingToOrigin(url);
                }

                // Null leaves the load to the WebView.
                return null;
            }

            // Messaging/contact schemes and well-known external hosts are
            // handed to the OS; everything else stays with Capacitor.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Lowercasing with Locale.ROOT lets "TEL" match, and keeps locale case rules from
                // altering letters such as the i in "intent".
                String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);

                if (scheme.equals("tel") || scheme.equals("sms") || scheme.equals("mailto")
                        || scheme.equals("intent") || scheme.equals("whatsapp")
                        || scheme.equals("tg") || scheme.equals("fb-messenger")) {
                    try {
                        // startActivity throws when no app handles the scheme. The catch then lets
                        // the URL fall through to Capacitor.
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                        return true;
                    } catch (Exception ignored) {}
                }

                if (scheme.equals("http") || scheme.equals("https")) {
                    // The suffix match runs on the lowercased host, so subdomains of a listed host
                    // match as well.
                    if (isExternalHost(url.getHost())) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, url));
                            return true;
                        } catch (Exception ignored) {}
                    }
                }

                // Default route — Capacitor's local-server logic.
                return super.shouldOverrideUrlLoading(view, request);
            }

            /** Hosts we always hand off to the OS instead of opening inside
             *  the WebView. */
            private boolean isExternalHost(String host) {
                if (host == null) return false;
                String h = host.toLowerCase(Locale.ROOT);
                return h.endsWith("m.me") || h.endsWith("wa.me") || h.endsWith("t.me")
                    || h.endsWith("youtube.com") || h.endsWith("youtu.be")
                    || h.endsWith("twitter.com") || h.endsWith("x.com")
                    || h.endsWith("instagram.com") || h.endsWith("tiktok.com")
                    || h.endsWith("facebook.com") || h.endsWith("fb.com")
                    || h.endsWith("play.google.com") || h.endsWith("discord.com")
                    || h.endsWith("viber.com") || h.endsWith("telegram.org")
                    || h.endsWith("snapchat.com") || h.endsWith("linkedin.com");
            }
        });

        // Native bridge that opens the OS share sheet with plain text.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void share(String url, String title, String text) {
                // Bridge methods run on a WebView background thread, so the intent is started on
                // the UI thread. Any failure is dropped and the page gets no result.
                runOnUiThread(() -> {
                    try {
                        Intent it = new Intent(Intent.ACTION_SEND);
                        it.setType("text/plain");
                        if (title != null && !title.isEmpty()) it.putExtra(Intent.EXTRA_SUBJECT, title);
                        String body = text == null ? "" : text;
                        if (url != null && !url.isEmpty()) {
                            // Text "Hello" with url U gives "Hello\nU"; empty or null text gives
                            // just U.
                            body = body + (body.isEmpty() ? "" : "\n") + url;
                        }
                        it.putExtra(Intent.EXTRA_TEXT, body);
                        startActivity(Intent.createChooser(it, "Share"));
                    } catch (Exception ignored) {}
                });
            }
        }, "DmShare");

        // Request the runtime camera/microphone permissions the page asks for
        // and grant the WebView's media request for the app's own origin.
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    try {
                        // Non-app origins are denied before any runtime prompt is shown.
                        if (!isAppOrigin(request.getOrigin())) {
                            request.deny();
                            return;
                        }
                        String[] requested = request.getResources();
                        boolean wantsAudio = contains(requested, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        boolean wantsVideo = contains(requested, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        // Resolve the runtime perms we actually need.
                        String[] runtime = wantsAudio && wantsVideo
                            ? new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }
                            : wantsAudio
                                ? new String[]{ Manifest.permission.RECORD_AUDIO }
                                : wantsVideo
                                    ? new String[]{ Manifest.permission.CAMERA }
                                    : null;
                        // Prompt for any perms not granted yet; the app origin's
                        // WebView request is granted regardless.
                        if (runtime != null) {
                            for (String p : runtime) {
                                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                                    // The whole set is requested at once; break keeps a second
                                    // missing permission from opening another dialog.
                                    requestPermissions(runtime, 0xD100);
                                    break;
                                }
                            }
                        }
                        request.grant(requested);
                    } catch (Exception e) {
                        // deny has its own guard, since the request may already have been
                        // answered.
                        try { request.deny(); } catch (Exception ignored) {}
                    }
                });
            }

            // Prompt the OS for location perms if neither is granted, then
            // allow geolocation for the app's own origin.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                MainActivity.this.runOnUiThread(() -> {
                    // A null origin counts as not allowed.
                    boolean allowed = origin != null && isAppOrigin(Uri.parse(origin));
                    if (!allowed) {
                        callback.invoke(origin, /* allow */ false, /* retain */ false);
                        return;
                    }
                    boolean fine   = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                     == PackageManager.PERMISSION_GRANTED;
                    boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                     == PackageManager.PERMISSION_GRANTED;
                    // Either location permission alone is enough to skip the prompt.
                    if (!fine && !coarse) {
                        try {
                            requestPermissions(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            }, 0xD1A0);
                        } catch (Exception ignored) {}
                    }
                    // With retain false, the WebView asks again on the next prompt instead of
                    // remembering.
                    callback.invoke(origin, /* allow */ true, /* retain */ false);
                });
            }
        });
    }

    // BridgeActivity hands the start intent here too: a tapped notification or an answered call
    // opens the app at its dm_launch_url.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String launchUrl = intent == null ? null : intent.getStringExtra("dm_launch_url");
        // An empty extra is ignored, and nothing loads when getBridge() is null.
        if (launchUrl != null && !launchUrl.isEmpty() && getBridge() != null) {
            getBridge().getWebView().loadUrl(launchUrl);
        }
    }

    /**
     * Tolerates a null array and null entries; matches whole strings only.
     */
    private static boolean contains(String[] arr, String value) {
        if (arr == null) return false;
        for (String s : arr) if (s != null && s.equals(value)) return true;
        return false;
    }

    private static boolean isAppOrigin(Uri url) {
        if (url == null || url.getHost() == null) return false;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        int port = url.getPort();
        // Any port of our local server; the capacitor host only without one.
        return host.equals("localhost") || host.equals("127.0.0.1") || (port == -1 && host.equals("capacitor"));
    }

    /**
     * Fetches the same path and query from the remote origin and returns it
     * as a WebResourceResponse. Waits at most 25 seconds; returns null on
     * any failure.
     */
    private WebResourceResponse forwardMissingToOrigin(Uri url) {
        // Returning null makes the callers keep the local response or let the WebView load the
        // URL.
        if (url == null || url.getHost() == null) return null;

        // Only scheme and authority change; path, query and fragment stay. A localhost request for
        // /assets/a.png?v=2 becomes the same path and query over https on origin.example.
        final Uri target = url.buildUpon()
            .scheme("https")
            .authority("origin.example")
            .build();

        // shouldInterceptRequest must return synchronously, so block on the
        // worker with a bounded wait.
        Future<WebResourceResponse> fut = netPool.submit(() -> fetchOrigin(target));
        try {
            // The 25-second wait is shorter than the 15 s connect plus 20 s read timeouts, which
            // together can reach 35 s, so the wait ends first.
            return fut.get(25, TimeUnit.SECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the worker so a timed-out fetch does not keep running in the
            // pool.
            fut.cancel(true);
            return null;
        }
    }

    private WebResourceResponse fetchOrigin(Uri target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target.toString()).openConnection();
            // HttpURLConnection follows redirects only within the same protocol.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            // Reuse the WebView's user agent.
            String ua = getBridge().getWebView().getSettings().getUserAgentString();
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept", "*/*");
            // Identity encoding keeps the body as raw bytes, so the forwarded Content-Length
            // matches what the WebView reads.
            conn.setRequestProperty("Accept-Encoding", "identity");

            int code = conn.getResponseCode();
            // Any error status from origin falls back to the default handling.
            if (code >= 400) {
                // The body is never read on this path, so the connection is released here.
                closeQuietly(conn);
                return null;
            }

            String contentType = conn.getContentType();
            if (contentType != null) {
                int semi = contentType.indexOf(';');
                // "text/html; charset=utf-8" becomes "text/html".
                if (semi > 0) contentType = contentType.substring(0, semi);
                contentType = contentType.trim();
            }
            String mime = contentType == null || contentType.isEmpty() ? guessMime(target.getPath()) : contentType;

            Map<String, String> hdrs = new HashMap<>();
            // Only these headers reach the WebView; the origin's own headers are dropped. 86400 s
            // is one day.
            hdrs.put("Cache-Control", "public, max-age=86400");
            hdrs.put("Access-Control-Allow-Origin", "*");
            // Pass on the origin's Content-Length when known.
            long cl = conn.getContentLengthLong();
            // getContentLengthLong returns -1 when the length is unknown; zero is skipped as well.
            if (cl > 0) hdrs.put("Content-Length", String.valueOf(cl));

            // The WebResourceResponse constructor throws for a 3xx code or an empty reason phrase.
            // Such a throw lands in the catch below and yields null, and every other status under
            // 400 is reported as "OK". The WebView reads and closes the returned stream.
            return new WebResourceResponse(mime, null, code, "OK", hdrs, conn.getInputStream());
        } catch (Exception e) {
            closeQuietly(conn);
            return null;
        }
    }

    /** MIME type from the path's file extension; octet-stream when unknown. */
    private static String guessMime(String path) {
        if (path == null) return "application/octet-stream";
        String p = path.toLowerCase(Locale.ROOT);
        // The path excludes the query, and lowercasing lets ".PNG" match.
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png"))  return "image/png";
        if (p.endsWith(".gif"))  return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".svg"))  return "image/svg+xml";
        if (p.endsWith(".mp4"))  return "video/mp4";
        if (p.endsWith(".webm")) return "video/webm";
        if (p.endsWith(".m4a")) return "audio/mp4";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".wav"))  return "audio/wav";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private static void closeQuietly(HttpURLConnection conn) {
        if (conn != null) {
            try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}

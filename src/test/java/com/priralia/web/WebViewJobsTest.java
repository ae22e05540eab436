/*
 * Robolectric tests that start the servers and the app through AppHarness, take the activity's
 * WebView, and then call the WebView's clients and its DmShare JavaScript interface directly. They
 * check which source answers a page load, which links leave the WebView for another app, what the
 * share chooser carries, and which origins get camera, microphone and location. Activity starts
 * and permission requests are read back from Robolectric's shadows, and WebView loads are read
 * back through the harness.
 */
package com.priralia.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 5: what MainActivity's WebViewClient, WebChromeClient and DmShare do for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class WebViewJobsTest {

    private MainActivity activity;
    private WebView webView;

    /**
     * Runs before every test, so each test gets a new activity and WebView; servers() is called
     * before startApp() so whatever it sets up is ready when the activity is created.
     */
    @Before
    public void start() throws Exception {
        AppHarness.servers();
        activity = AppHarness.startApp().get();
        webView = AppHarness.webView(activity);
    }

    @Test
    public void assetsComeFromOtaThenBundleThenOrigin() throws Exception {
        // Four bytes are written into the origin's folder, and the load must return them byte for
        // byte with the png type.
        Files.write(AppHarness.originRoot().resolve("logo.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        WebResourceResponse remote = AppHarness.load(activity, "http://localhost/logo.png");
        assertEquals("image/png", remote.getMimeType());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, remote.getData().readAllBytes());

        // The root path is expected to come from the page bundled with the app, identified by its
        // title.
        assertTrue(AppHarness.text(AppHarness.load(activity, "http://localhost/")).contains("<title>Priralia</title>"));

        // The installed OTA version is activated through the DmOta bridge, and activation must
        // report success, before index.html is loaded again and answered from it.
        AppHarness.installOta(activity, "a1b2c3", "/index.html", "<title>OTA</title>".getBytes(StandardCharsets.UTF_8));
        assertTrue(AppHarness.call(activity, "DmOta", "activate", new JSONObject().put("version", "a1b2c3")).getBoolean("success"));
        WebResourceResponse ota = AppHarness.load(activity, "http://localhost/index.html");
        assertEquals("text/html; charset=utf-8", ota.getMimeType());
        assertEquals("<title>OTA</title>", AppHarness.text(ota));
    }

    @Test
    public void originErrorFallsBackToCapacitorsAnswer() {
        // A file the origin lacks comes back as a real 404 response, not null, so the WebView
        // shows the error.
        WebResourceResponse r = AppHarness.load(activity, "http://localhost/missing.css");
        assertEquals(404, r.getStatusCode());
        // Null means the client declines to answer, and the WebView fetches the address itself.
        assertNull("a host that is neither the app nor its origin is left to the WebView",
            AppHarness.load(activity, "https://cdn.elsewhere.org/x.js"));
    }

    @Test
    public void linksToAppsAndListedHostsOpenThroughTheOs() {
        ShadowActivity shadow = shadowOf(activity);
        for (String link : new String[] {"tel:+8801700000000", "mailto:a@b.example", "whatsapp://send?text=hi",
                "https://www.youtube.com/watch?v=x"}) {
            // Each of these links must be taken over (true) and must start exactly one ACTION_VIEW
            // intent for the same Uri; getNextStartedActivity removes that intent, so each pass
            // checks only its own link.
            assertTrue(link, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppHarness.request(link)));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(link), started.getData());
        }
        // An address on the app's own host stays in the WebView (false), and the null that follows
        // shows that no intent was started for it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
            AppHarness.request("http://localhost/prayer")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void shareOpensTheChooserWithTextAndUrl() throws Exception {
        Object share = shadowOf(webView).getJavascriptInterface("DmShare");
        // The interface object is found by reflection, and setAccessible lets invoke reach share
        // even where its class is not public.
        java.lang.reflect.Method m = share.getClass().getMethod("share", String.class, String.class, String.class);
        m.setAccessible(true);

        m.invoke(share, "https://app.example/p/1", "Title", "Look");
        // The started intent is a chooser, and the actual send intent is nested in it under
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text comes first, then a newline, then the URL: "Look" and ".../p/1" become
        // "Look\n.../p/1".
        assertEquals("Look\nhttps://app.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // With an empty title and text, the subject extra is left out and the text is the bare
        // URL.
        m.invoke(share, "https://app.example/p/2", "", "");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://app.example/p/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mediaAndLocationAreAllowedForTheAppsOriginOnly() {
        String[] media = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String> outcome = new ArrayList<>();
        // One request from the app's own origin, then three that differ only by scheme, port or a
        // subdomain.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(permissionRequest("http://localhost", media, outcome));
        for (String other : new String[] {"https://evil.example", "https://evil.example:8443", "https://capacitor.evil.example"}) {
            shadowOf(webView).getWebChromeClient().onPermissionRequest(permissionRequest(other, media, outcome));
        }
        // Only the first is granted, with both resources ("grant 2"); the three others are denied.
        assertEquals(List.of("grant 2", "deny", "deny", "deny"), outcome);
        // The grant is paired with a runtime permission request under this code, asking for audio
        // before camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0xD100, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
            (origin, allow, retain) -> outcome.add(origin + " " + allow));
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example:8443",
            (origin, allow, retain) -> outcome.add(origin + " " + allow));
        // Entries 0 to 3 are the media outcomes, so positions 4 and 5 hold the two geolocation
        // answers in call order.
        assertEquals(List.of("http://localhost true", "https://evil.example:8443 false"), outcome.subList(4, 6));
    }

    /**
     * Records each grant or deny into outcome in call order; grant stores only how many resources
     * were granted.
     */
    private static PermissionRequest permissionRequest(String origin, String[] resources, List<String> outcome) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { outcome.add("grant " + granted.length); }
            @Override public void deny() { outcome.add("deny"); }
        };
    }
}

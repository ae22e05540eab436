/*
 * Launches MainActivity under Robolectric through AppHarness.startApp, then prints which of six
 * plugin ids the Capacitor bridge has registered, the last URL its WebView loaded, and the title
 * of the page the app's WebViewClient serves for that URL with a trailing slash.
 */
package com.priralia.web;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Android here is Robolectric, which launches MainActivity as the launcher would.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.startApp().get();
        Bridge bridge = activity.getBridge();
        List<String> plugins = new ArrayList<>();
        for (String id : new String[] {"DmWidget", "DmDevice", "DmUpload", "DmOta", "DmIntegrity", "PushNotifications"}) {
            if (bridge.getPlugin(id) != null) plugins.add(id);
        }
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        String html = AppHarness.text(AppHarness.load(activity, url + "/"));
        System.out.println("Loaded URL : " + url);
        System.out.println("Plugins    : " + String.join(", ", plugins));
        // With (?s) the dots span newlines; if the HTML has no title element, replaceAll matches
        // nothing and the whole page is printed.
        System.out.println("Page title : " + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
}

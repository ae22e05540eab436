package com.priralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class StartTest {

    @Test
    public void startRegistersPluginsWarmsOtaAndServesBundledIndex() throws Exception {
        MainActivity activity = AppHarness.startApp().get();
        Bridge bridge = activity.getBridge();

        for (String plugin : new String[] {"DmWidget", "DmDevice", "DmUpload", "DmOta", "DmIntegrity", "PushNotifications"}) {
            assertNotNull(plugin + " registered", bridge.getPlugin(plugin));
        }
        // startApp sets storeDir to null, so a non-null value shows MainActivity set it during
        // startup.
        assertNotNull("OTA store warmed", DmOtaPlugin.storeDir);
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(AppHarness.text(AppHarness.load(activity, "http://localhost/")).contains("<title>Priralia</title>"));
    }
}

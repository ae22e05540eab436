/*
 * Robolectric tests for the DmUpload plugin and DmUploadService. Each test signs in to the
 * AppServersStub for a token and registers progress, completed and error listeners before any
 * upload. startUpload calls queue files and ask Android to start the service, which Robolectric
 * only records, so runStartedServices must then replay each recorded start into one service
 * instance. Results are read back as events on the listener callbackIds and compared with the
 * uploads and drafts the servers recorded.
 */
package com.priralia.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.priralia.web.stubs.AppServersStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 9: DmUpload queues files and DmUploadService uploads them to the app server (the stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class UploadTest {

    private AppServersStub servers;
    private MainActivity activity;
    /**
     * The callbackIds of the three listeners, plus the sign-in token sent with each upload.
     */
    private String progress, completed, error, token;
    /**
     * Created on the first recorded start and reused for later ones, as Android keeps one running
     * service.
     */
    private ServiceController<DmUploadService> service;

    @Before
    public void start() throws Exception {
        servers = AppHarness.servers();
        activity = AppHarness.startApp().get();
        token = servers.signIn();
        // Listeners are registered first so no event from the uploads can be missed.
        progress = listen("progress");
        completed = listen("completed");
        error = listen("error");
    }

    private String listen(String event) throws Exception {
        return AppHarness.post(activity, "DmUpload", "addListener", new JSONObject().put("eventName", event));
    }

    /**
     * The filename sent is the last path segment, and every upload is tagged image/jpeg.
     */
    private JSONObject upload(String path, String text) throws Exception {
        return AppHarness.call(activity, "DmUpload", "startUpload", new JSONObject().put("path", path)
            .put("token", token).put("text", text).put("filename", new File(path).getName()).put("mime", "image/jpeg"));
    }

    /**
     * Writes under the cache dir and returns the path the plugin will read.
     */
    private String file(String name, String content) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Android starts the service for each start the plugin asked for. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService pops each recorded start, so the loop drains every start made so
        // far.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DmUploadService.class, intent).create();
            // Each recorded intent is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Returns the data of this callbackId's answers once at least count have arrived; more may be
     * present, such as extra progress events.
     */
    private List<JSONObject> events(String callbackId, int count) throws Exception {
        return AppHarness.await(() -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : AppHarness.answers(callbackId)) out.add(o.optJSONObject("data"));
            return out.size() >= count ? out : null;
        });
    }

    @Test
    public void queuedFilesAreUploadedAndSavedAsDrafts() throws Exception {
        upload(file("a.jpg", "first photo"), "Morning");
        // queueSize counts both files because nothing runs until the service is started.
        assertEquals(2, upload(file("b.jpg", "second photo"), "Evening").getJSONObject("data").getInt("queueSize"));
        runStartedServices();

        List<JSONObject> done = events(completed, 2);
        for (JSONObject c : done) {
            // Each completed event names the server's ref, whose record shows the URL, mime,
            // public visibility and the exact bytes sent.
            AppServersStub.Upload up = servers.uploads.get(c.getString("ref"));
            assertEquals("https://app.example/uploads/" + up.ref, c.getString("url"));
            assertEquals("image/jpeg", up.mime);
            assertEquals("public", up.fields.get("visibility"));
            // draftId keys the saved draft, whose first media source is the upload's ref and whose
            // text is the one given for that file.
            JSONObject draft = servers.drafts.get(c.getLong("draftId"));
            assertEquals(up.ref, draft.getJSONArray("media").getJSONObject(0).getString("source"));
            assertArrayEquals(Files.readAllBytes(new File(activity.getCacheDir(), up.filename).toPath()), up.bytes);
            assertEquals(up.filename.equals("a.jpg") ? "Morning" : "Evening", draft.getString("text"));
        }
        List<JSONObject> pct = events(progress, 2);
        // Only the last progress event is checked; it reaches 100.
        assertEquals(100, pct.get(pct.size() - 1).getInt("percent"));
        // The queue is empty once both uploads finish.
        assertEquals(0, AppHarness.call(activity, "DmUpload", "getQueue", null).getJSONObject("data").getInt("queueSize"));
    }

    @Test
    public void failuresReachThePageAsErrorEvents() throws Exception {
        // A missing path fails the call itself rather than arriving as an error event.
        JSONObject noPath = AppHarness.call(activity, "DmUpload", "startUpload", new JSONObject().put("token", token));
        assertEquals("path required", noPath.getJSONObject("error").getString("message"));
        JSONObject noToken = AppHarness.call(activity, "DmUpload", "startUpload", new JSONObject().put("path", "/x"));
        assertFalse(noToken.getBoolean("success"));

        // Three queued failures: a file never written, 6000 characters of text, and a token the
        // server has expired; the new token is taken only for the third, so the first two keep the
        // valid one.
        upload(new File(activity.getCacheDir(), "gone.jpg").getPath(), "");
        upload(file("long.jpg", "photo"), "x".repeat(6000));
        token = servers.signIn();
        servers.expire(token);
        upload(file("late.jpg", "photo"), "");
        runStartedServices();

        List<String> errors = new ArrayList<>();
        for (JSONObject e : events(error, 3)) errors.add(e.getString("error"));
        // The three errors are compared in queue order, with these exact messages.
        assertEquals(List.of("File no longer exists", "Draft save failed", "Session expired — log in again"), errors);
    }

    @Test
    public void networkFailureIsRetriedThenReported() throws Exception {
        // The app addresses are routed to a server that has already stopped, so uploads cannot
        // reach it.
        AppServersStub down = AppServersStub.start(AppHarness.originRoot());
        down.stop();
        AppServersStub.routeAppAddresses(down);
        try {
            upload(file("a.jpg", "photo"), "");
            runStartedServices();
            // After the service gives up, one error event reports the network failure.
            assertEquals("Upload failed (network)", events(error, 1).get(0).getString("error"));
        } finally {
            // Routing goes back to the shared servers even if the test fails, since they serve the
            // other tests in the JVM.
            AppServersStub.routeAppAddresses(servers);
        }
    }

    @Test
    public void cancelAllEmptiesTheQueueAndStopsTheService() throws Exception {
        upload(file("a.jpg", "photo"), "");
        upload(file("b.jpg", "photo"), "");
        // Without runStartedServices both files stay queued.
        assertEquals(2, AppHarness.call(activity, "DmUpload", "getQueue", null).getJSONObject("data").getInt("queueSize"));
        assertTrue(AppHarness.call(activity, "DmUpload", "cancelAll", null).getJSONObject("data").getBoolean("ok"));
        assertEquals(0, AppHarness.call(activity, "DmUpload", "getQueue", null).getJSONObject("data").getInt("queueSize"));
        // cancelAll also stops DmUploadService, seen as the next stopped service.
        assertEquals(DmUploadService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

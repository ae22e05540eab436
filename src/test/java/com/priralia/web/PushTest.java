/*
 * Robolectric tests for DmMessagingService and DmActionReceiver. Messages built with
 * RemoteMessage.Builder go straight to onMessageReceived. Notifications are read back from the
 * shadow NotificationManager by the id DmMessagingService.notificationId derives from message_id.
 * Action taps are replayed by copying a notification action's saved intent, adding a RemoteInput
 * reply if needed, and broadcasting it. The receiver's posts land in the AppServersStub's actions
 * list, which @Before clears because those servers live for the whole JVM.
 */
package com.priralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.priralia.web.stubs.AppServersStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 11 and 12: DmMessagingService turns push messages into notifications, DmActionReceiver handles their actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PushTest {

    private AppServersStub servers;
    private ActivityController<MainActivity> app;
    private NotificationManager nm;
    private DmMessagingService service;

    @Before
    public void start() throws Exception {
        servers = AppHarness.servers();
        // The servers object is shared across tests, so actions recorded by earlier tests are
        // cleared first.
        servers.actions.clear();
        app = AppHarness.startApp();
        nm = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Built and created directly so onMessageReceived can be called without Firebase
        // delivering anything.
        service = Robolectric.buildService(DmMessagingService.class).create().get();
    }

    /**
     * Arguments come in key, value pairs, each added as a data entry.
     */
    private RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    /**
     * Builds the actions JSON the service reads: each id with a title made by turning underscores
     * into spaces, so call_answer becomes call answer.
     */
    private static String actions(String... ids) throws Exception {
        JSONArray arr = new JSONArray();
        for (String id : ids) arr.put(new JSONObject().put("id", id).put("title", id.replace('_', ' ')));
        return arr.toString();
    }

    /**
     * Uses the same id the service derives, from a message holding only message_id; the result is
     * null when nothing was posted under it.
     */
    private Notification posted(String messageId) {
        return shadowOf(nm).getNotification(DmMessagingService.notificationId(message("message_id", messageId)));
    }

    @Test
    public void everyMessageReachesThePluginAndDmOnesTheTray() throws Exception {
        // The returned callbackId is the key under which every later event of that name reaches
        // the page.
        String received = AppHarness.post(app.get(), "PushNotifications", "addListener",
            new JSONObject().put("eventName", "pushNotificationReceived"));
        String registration = AppHarness.post(app.get(), "PushNotifications", "addListener",
            new JSONObject().put("eventName", "registration"));

        // m1 targets the calls channel with two actions, m2 is a chat with a reply action, m3 has
        // unparsable actions and m4 lacks dm=1.
        service.onMessageReceived(message("dm", "1", "message_id", "m1", "channel", "dm_calls", "title", "Call",
            "body", "Rahim is calling", "call_id", "42", "token", "t1", "actions", actions("call_answer", "call_decline")));
        service.onMessageReceived(message("dm", "1", "message_id", "m2", "title", "Rahim", "body", "Salam",
            "actions", actions("message_reply")));
        service.onMessageReceived(message("dm", "1", "message_id", "m3", "actions", "{not json"));
        service.onMessageReceived(message("message_id", "m4", "title", "silent"));
        service.onNewToken("token-7");

        // All three channels exist afterwards, though messages named only dm_calls explicitly.
        for (String channel : new String[] {"dm_push", "dm_calls", "dm_azan"}) assertNotNull(nm.getNotificationChannel(channel));
        Notification call = posted("m1");
        assertEquals("dm_calls", call.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, call.priority);
        assertEquals("Rahim is calling", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, call.actions.length);
        Notification chat = posted("m2");
        assertEquals("dm_push", chat.getChannelId());
        assertEquals("Rahim", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DmMessagingService.REPLY_KEY, chat.actions[0].getRemoteInputs()[0].getResultKey());
        assertNull("malformed actions give none", posted("m3").actions);
        assertNull("not a dm message", posted("m4"));
        // m4 reaches the page but not the tray, so four messages yield three notifications.
        assertEquals(3, shadowOf(nm).size());

        // All four messages, the non-dm one included, arrive as pushNotificationReceived events;
        // the fourth carries its fields under data.data.
        List<JSONObject> events = AppHarness.await(() -> AppHarness.answers(received).size() == 4 ? AppHarness.answers(received) : null);
        assertEquals("silent", events.get(3).getJSONObject("data").getJSONObject("data").getString("title"));
        // onNewToken is forwarded as a registration event whose value is the new token.
        assertEquals("token-7", AppHarness.await(() -> AppHarness.answers(registration).isEmpty() ? null
            : AppHarness.answers(registration).get(0)).getJSONObject("data").getString("value"));
    }

    @Test
    public void tappingANotificationOpensTheAppAtItsClickUrl() {
        // click_url becomes the dm_launch_url extra of the notification's content intent.
        service.onMessageReceived(message("dm", "1", "message_id", "m5", "click_url", "http://localhost/messages/5"));
        Intent tap = shadowOf(posted("m5").contentIntent).getSavedIntent();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("http://localhost/messages/5", shadowOf(AppHarness.webView(opened.get())).getLastLoadedUrl());

        // newIntent shows an app that is already open also navigates to the dm_launch_url it is
        // handed.
        app.newIntent(new Intent(tap).putExtra("dm_launch_url", "http://localhost/messages/6"));
        assertEquals("http://localhost/messages/6", shadowOf(AppHarness.webView(app.get())).getLastLoadedUrl());
    }

    @Test
    public void eachNotificationKeepsItsOwnTapAndActionTargets() throws Exception {
        // Two messages differ only in conversation and click URL, so the checks below show n1
        // keeps its own targets after n2 is posted.
        for (String c : new String[] {"1", "2"}) {
            service.onMessageReceived(message("dm", "1", "message_id", "n" + c, "conversation_id", c,
                "click_url", "http://localhost/c/" + c, "actions", actions("message_reply")));
        }
        assertEquals("http://localhost/c/1", shadowOf(posted("n1").contentIntent).getSavedIntent().getStringExtra("dm_launch_url"));
        // conversation_id arrives as the string 1 but is read back as a long extra.
        assertEquals(1L, actionIntent(posted("n1"), 0, null).getLongExtra("conversation_id", 0));
        assertEquals(2L, actionIntent(posted("n2"), 0, null).getLongExtra("conversation_id", 0));
    }

    /**
     * The saved intent is copied before reply text is added; typed null leaves it without any
     * RemoteInput result.
     */
    private Intent actionIntent(Notification n, int index, String typed) {
        Intent intent = new Intent(shadowOf(n.actions[index].actionIntent).getSavedIntent());
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence(DmMessagingService.REPLY_KEY, typed);
            RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(DmMessagingService.REPLY_KEY).build()},
                intent, results);
        }
        return intent;
    }

    /**
     * The count is taken first so the await returns only the action this broadcast caused, at
     * index before.
     */
    private JSONObject receive(Intent intent) throws Exception {
        int before = servers.actions.size();
        app.get().sendBroadcast(intent);
        return AppHarness.await(() -> servers.actions.size() > before ? servers.actions.get(before) : null);
    }

    /**
     * Waits until a notification with this id is posted; in these tests confirmation ids count up
     * from 700001.
     */
    private Notification confirmation(int id) throws Exception {
        return AppHarness.await(() -> shadowOf(nm).getNotification(id));
    }

    @Test
    public void callActionsArePostedThenTheCallNotificationGoes() throws Exception {
        // call_id and conversation_id are strings in the message but appear as the numbers 42 and
        // 9 in the posted action.
        service.onMessageReceived(message("dm", "1", "message_id", "c1", "call_id", "42", "conversation_id", "9",
            "token", "t1", "click_url", "http://localhost/call/42", "actions", actions("call_answer", "call_decline")));
        Notification call = posted("c1");

        // Answering starts the app at the click URL through the application and posts call_answer
        // with an empty value.
        JSONObject answer = receive(actionIntent(call, 0, null));
        assertEquals("http://localhost/call/42",
            shadowOf(app.get().getApplication()).getNextStartedActivity().getStringExtra("dm_launch_url"));
        assertEquals("{\"action\":\"call_answer\",\"token\":\"t1\",\"value\":\"\",\"call_id\":42,\"conversation_id\":9}",
            answer.toString());
        // The call notification goes away after the action is posted.
        AppHarness.await(() -> posted("c1") == null);

        // Reusing message_id c1 gives the same notification id, so the decline acts on a freshly
        // posted call.
        service.onMessageReceived(message("dm", "1", "message_id", "c1", "call_id", "42", "token", "t1",
            "actions", actions("call_answer", "call_decline")));
        assertEquals("call_decline", receive(actionIntent(posted("c1"), 1, null)).getString("action"));
        // Declining posts a confirmation at 700001 and also removes the call notification.
        assertEquals("Call declined", confirmation(700001).extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted("c1"));
    }

    @Test
    public void replyIsPostedAndConfirmedOrKeptWhenRefused() throws Exception {
        service.onMessageReceived(message("dm", "1", "message_id", "r1", "token", "t1", "conversation_id", "9",
            "actions", actions("message_reply")));
        // The typed reply text is sent as value.
        assertEquals("On my way", receive(actionIntent(posted("r1"), 0, "On my way")).getString("value"));
        confirmation(700001);
        AppHarness.await(() -> posted("r1") == null);

        // r2 has no token and no typed text; its action is recorded with an empty value,
        // confirmation 700002 appears, and the notification stays.
        service.onMessageReceived(message("dm", "1", "message_id", "r2", "actions", actions("message_reply")));
        JSONObject refused = receive(actionIntent(posted("r2"), 0, null));
        assertEquals("", refused.getString("value"));
        confirmation(700002);
        assertNotNull("kept for another try", posted("r2"));

        // An intent with no action or extras goes straight to the receiver; after a short wait the
        // server still holds only the two earlier actions, so nothing was posted for it.
        new DmActionReceiver().onReceive(app.get(), new Intent(app.get(), DmActionReceiver.class));
        Thread.sleep(300);
        assertEquals(2, servers.actions.size());
    }
}

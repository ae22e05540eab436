/*
 * Receives Firebase Cloud Messaging pushes, may post its own tray notification, and then passes
 * every message and every new token to the Capacitor push plugin. Rendering reads only the
 * message's data map. The channel sets priority and category, click_url is carried to
 * MainActivity, and each entry in the actions JSON becomes a broadcast to DmActionReceiver with
 * the token, call id and conversation id. notificationId derives one number per message. That
 * number serves as the notification id, as the content PendingIntent request code and as the base
 * of every action's request code, so repeats of the same message replace one another.
 */
package com.priralia.web;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Deen Mate FCM receiver.
 *
 * Every message is forwarded to the Capacitor push-notifications plugin.
 * Messages whose data carries "dm" = "1" are additionally rendered here as a
 * system tray notification:
 *   1. on the channel named in the `channel` field (default channel otherwise),
 *   2. with action buttons from the `actions` JSON array, the "message_reply"
 *      action getting a RemoteInput "reply_text" so the user can type a reply
 *      straight from the shade.
 */
public class DmMessagingService extends FirebaseMessagingService {

  /**
   * Extra keys written into the intents built below for MainActivity and DmActionReceiver.
   */
  private static final String EXTRA_ACTION = "action";
  private static final String EXTRA_TOKEN = "token";
  private static final String EXTRA_CALL_ID = "call_id";
  private static final String EXTRA_CONVERSATION_ID = "conversation_id";
  private static final String EXTRA_LAUNCH_URL = "dm_launch_url";
  private static final String EXTRA_NOTIF_ID = "notif_id";
  /**
   * Key under which the inline reply's typed text is returned in the RemoteInput results.
   */
  public static final String REPLY_KEY = "reply_text";

  /**
   * Channel ids. The data field channel selects one of them, and CALLS and AZAN also change the
   * priority and category chosen below.
   */
  public static final String CHANNEL_DEFAULT = "dm_push";
  public static final String CHANNEL_CALLS   = "dm_calls";
  public static final String CHANNEL_AZAN    = "dm_azan";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    Map<String, String> data = message.getData();
    // Only the exact string "1" posts a native notification. Any other value, or none, skips it,
    // but the message is still forwarded below.
    if ("1".equals(data.get("dm"))) {
      renderTrayNotification(message);
    }
    // Any Throwable from the plugin is swallowed, so a failure there does not propagate out of the
    // service callback.
    try {
      PushNotificationsPlugin.sendRemoteMessage(message);
    } catch (Throwable ignored) {}
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    try {
      PushNotificationsPlugin.onNewToken(token);
    } catch (Throwable ignored) {}
  }

  private void renderTrayNotification(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String channel = data.get("channel");
    // A missing or empty channel falls back to dm_push. A non-empty unknown id is passed to the
    // builder unchanged.
    if (channel == null || channel.isEmpty()) channel = CHANNEL_DEFAULT;
    // Channels are created before building so the id given to the builder exists on Android O and
    // later. Creating an existing channel again does not override the sound or vibration the user
    // may have changed.
    ensureChannels();

    // An empty or missing title falls back to a fixed app name, and the body falls back to an
    // empty string.
    String title = firstNonEmpty(data.get("title"), "Deen Mate");
    String body = firstNonEmpty(data.get("body"), "");
    String clickUrl = data.get("click_url");

    // Calls get PRIORITY_MAX and CATEGORY_CALL, azan gets CATEGORY_ALARM, and anything else gets
    // CATEGORY_MESSAGE at PRIORITY_HIGH. Priority only matters below Android O, where channels do
    // not exist.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(CHANNEL_CALLS.equals(channel)
            ? NotificationCompat.PRIORITY_MAX
            : NotificationCompat.PRIORITY_HIGH)
        .setCategory(CHANNEL_CALLS.equals(channel) ? NotificationCompat.CATEGORY_CALL
            : CHANNEL_AZAN.equals(channel) ? NotificationCompat.CATEGORY_ALARM
            : NotificationCompat.CATEGORY_MESSAGE);

    Intent openIntent = new Intent(this, MainActivity.class);
    // The launch URL extra is added only when it is non-empty.
    if (clickUrl != null && !clickUrl.isEmpty()) openIntent.putExtra(EXTRA_LAUNCH_URL, clickUrl);
    // Using the per-message id as the request code keeps PendingIntents of different messages
    // apart. FLAG_UPDATE_CURRENT refreshes the extras when the same message arrives again.
    PendingIntent contentPending = PendingIntent.getActivity(
        this, notificationId(message), openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(contentPending);

    String actionsJson = data.get("actions");
    if (actionsJson != null && !actionsJson.isEmpty()) {
      try {
        // A malformed actions string throws, and the catch below keeps any actions already added
        // and still posts the notification.
        JSONArray arr = new JSONArray(actionsJson);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject a = arr.optJSONObject(i);
          // Non-object entries and objects without an id are skipped. A missing title gives an
          // empty button label.
          if (a == null) continue;
          String id = a.optString("id", "");
          String label = a.optString("title", "");
          if (id.isEmpty()) continue;

          Intent actionIntent = new Intent(this, DmActionReceiver.class);
          // Setting the intent action to the id makes each button's intent differ, on top of the
          // distinct request codes.
          actionIntent.setAction(id);
          actionIntent.putExtra(EXTRA_ACTION, id);
          // A missing token becomes an empty string, and missing or non-numeric ids become 0, so
          // these extras are never absent.
          actionIntent.putExtra(EXTRA_TOKEN, data.get("token") == null ? "" : data.get("token"));
          actionIntent.putExtra(EXTRA_CALL_ID, parseLong(data.get("call_id")));
          actionIntent.putExtra(EXTRA_CONVERSATION_ID, parseLong(data.get("conversation_id")));
          actionIntent.putExtra(EXTRA_LAUNCH_URL, clickUrl);
          actionIntent.putExtra(EXTRA_NOTIF_ID, notificationId(message));
          // Request code is id * 100 plus the array index. For example, id 4321 at index 2 gives
          // 432102, which keeps up to 100 buttons per message apart.
          int reqCode = notificationId(message) * 100 + i;
          // Inline reply needs a mutable intent so the system can fill in the typed text.
          int flags = "message_reply".equals(id)
              ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
              : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
          PendingIntent pending = PendingIntent.getBroadcast(
              this, reqCode, actionIntent, flags);

          // Only message_reply gets a RemoteInput, and its label is also the hint shown in the
          // reply field.
          if ("message_reply".equals(id)) {
            RemoteInput remote = new RemoteInput.Builder(REPLY_KEY).setLabel(label).build();
            builder.addAction(new NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher, label, pending).addRemoteInput(remote).build());
          } else {
            builder.addAction(R.mipmap.ic_launcher, label, pending);
          }
        }
      } catch (Exception ignored) {}
    }

    // Posting again with the same id replaces the earlier notification for that message.
    int id = notificationId(message);
    try {
      NotificationManager nm =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // A SecurityException is swallowed so onMessageReceived still goes on to forward the
      // message.
      if (nm != null) nm.notify(id, builder.build());
    } catch (SecurityException ignored) {}
  }

  private void ensureChannels() {
    NotificationManager nm =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android O. Earlier versions return here and use the builder's
    // priority instead.
    if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    AudioAttributes alarmAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    AudioAttributes ringAttrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    // All three channels are IMPORTANCE_HIGH and differ in vibration, sound and lockscreen
    // settings. Patterns alternate wait and vibrate times in ms: {0, 600, 300, ...} buzzes at once
    // for 600 ms, then pauses 300 ms.
    NotificationChannel general = new NotificationChannel(
        CHANNEL_DEFAULT, "Notifications", NotificationManager.IMPORTANCE_HIGH);
    general.setDescription("General notifications");
    general.enableVibration(true);
    general.setVibrationPattern(new long[]{150, 100, 150});

    NotificationChannel calls = new NotificationChannel(
        CHANNEL_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Incoming call alerts — long ring");
    calls.enableVibration(true);
    calls.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600, 300, 900});
    calls.setSound(Settings.System.DEFAULT_RINGTONE_URI, ringAttrs);
    calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    calls.setBypassDnd(true);

    NotificationChannel azan = new NotificationChannel(
        CHANNEL_AZAN, "Azan", NotificationManager.IMPORTANCE_HIGH);
    azan.setDescription("Prayer-time azan alerts");
    azan.enableVibration(true);
    azan.setVibrationPattern(new long[]{400, 150, 400, 150, 400, 400});
    // The azan sound is a bundled raw resource, addressed through an android.resource URI built
    // from the package name and the resource id.
    azan.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.azan), alarmAttrs);
    azan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    nm.createNotificationChannel(general);
    nm.createNotificationChannel(calls);
    nm.createNotificationChannel(azan);
  }

  /**
   * Uses message_id, then call_id, then title, then the literal "dm", takes the first that is
   * present, and reduces its hash modulo 100000. Two messages with the same title and no ids
   * therefore share an id and replace each other.
   */
  static int notificationId(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String msgId = data.get("message_id");
    if (msgId == null || msgId.isEmpty()) msgId = data.get("call_id");
    if (msgId == null || msgId.isEmpty()) msgId = data.get("title");
    int base = (msgId == null ? "dm" : msgId).hashCode();
    return Math.abs(base) % 100000;
  }

  /**
   * Returns a when it is non-empty, otherwise b, and never null.
   */
  private static String firstNonEmpty(String a, String b) {
    if (a != null && !a.isEmpty()) return a;
    return b == null ? "" : b;
  }

  /**
   * Null or non-numeric text yields 0 instead of throwing.
   */
  private static long parseLong(String s) {
    if (s == null) return 0L;
    try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0L; }
  }
}

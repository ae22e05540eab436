package com.priralia.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handles notification actions (Accept/Decline/Reply).
 *
 * The action is POSTed to the server on a background thread; cancel(notifId) and
 * showConfirm() run in that thread after the POST has completed or failed; goAsync() keeps the
 * broadcast, and so the process, alive until then.
 *
 * call_answer calls launchApp() synchronously before the POST starts. cancel(notifId)
 * for call_answer happens after the POST.
 */
public class DmActionReceiver extends BroadcastReceiver {

  /**
   * The action name, token, reply text and both ids are sent as one JSON object to this address.
   */
  private static final String ENDPOINT   = "https://api.example/php-api/system/dm_notif_action.php";
  private static final int    NOTIF_OK   = 700001;  // confirm success
  private static final int    NOTIF_ERR  = 700002;  // confirm error

  @Override
  public void onReceive(final Context context, Intent intent) {
    final String action         = intent.getStringExtra("action");
    if (action == null || action.isEmpty()) return;

    final String token          = intent.getStringExtra("token");
    // Missing ids default to 0 and are sent to the server as 0, not omitted.
    final long   callId         = intent.getLongExtra("call_id", 0L);
    final long   conversationId = intent.getLongExtra("conversation_id", 0L);
    final String dmLaunchUrl    = intent.getStringExtra("dm_launch_url");
    // A missing notif_id gives 0, so cancel() would then target notification id 0.
    final int    notifId        = intent.getIntExtra("notif_id", 0);

    // Extract reply text (message_reply only).
    final String reply;
    if ("message_reply".equals(action)) {
      Bundle ri = RemoteInput.getResultsFromIntent(intent);
      CharSequence cs = ri != null ? ri.getCharSequence(DmMessagingService.REPLY_KEY) : null;
      // An absent RemoteInput bundle or empty field still posts, with an empty "value".
      reply = cs != null ? cs.toString() : "";
    } else {
      reply = "";
    }

    // call_answer opens the app synchronously, before the HTTP call.
    if ("call_answer".equals(action)) {
      // Runs on the receiver's thread, so the activity starts even if the POST later fails or
      // hangs for up to 24 s.
      launchApp(context, dmLaunchUrl);
    }
    // call_decline and message_reply are fully resolved in the background thread.

    final PendingResult pending = goAsync();
    new Thread(() -> {
      // HTTP call runs on a background thread regardless of action.
      String resp = post(action, token, reply, callId, conversationId);
      // Success is judged by a substring match on the raw reply. A non-2xx status, an "ERR" result
      // or a body split at a different spacing of "ok":true all count as failure.
      boolean ok  = resp != null && resp.contains("\"ok\":true");

      // All cancel() + showConfirm() calls happen here, after the HTTP POST has returned.
      if ("call_answer".equals(action)) {
        // Cancel the incoming-call notification. No confirmation notification is
        // shown for call_answer.
        cancel(context, notifId);
      } else if ("call_decline".equals(action)) {
        // Cancel the incoming-call notification and report the decline result.
        cancel(context, notifId);
        showConfirm(context, ok,
          "Call declined",
          ok ? "\u2713 \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
             : "\u2715 \u09ac\u09be\u09a4\u09bf\u09b2 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u2014 \u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8");
      } else if ("message_reply".equals(action)) {
        // On failure the message notification stays, so the user can retry the reply from it.
        if (ok) {
          // Reply sent: cancel the message notification and show a brief confirmation.
          cancel(context, notifId);
          showConfirm(context, true, "\u2713 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7", "Deen Mate");
        } else {
          // Reply failed: keep the message notification visible and show an error confirmation.
          showConfirm(context, false, "\u2715 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf \u2014 \u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8",
              "Deen Mate");
        }
      }
      pending.finish();
    }).start();
  }

  private void launchApp(Context ctx, String dmLaunchUrl) {
    try {
      Intent open = new Intent(ctx, MainActivity.class);
      if (dmLaunchUrl != null && !dmLaunchUrl.isEmpty()) {
        open.putExtra("dm_launch_url", dmLaunchUrl);
      }
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      ctx.startActivity(open);
    } catch (Exception ignored) {}
  }

  private void cancel(Context ctx, int id) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(id);
    } catch (Exception ignored) {}
  }

  private void showConfirm(Context ctx, boolean ok, String title, String text) {
    try {
      Intent open = new Intent(ctx, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT makes every confirmation share one PendingIntent.
      PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, DmMessagingService.CHANNEL_DEFAULT)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(pi);

      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Success and error confirmations use fixed ids, so a newer confirmation of the same kind
      // replaces the older one. A success and an error can be shown side by side.
      if (nm != null) nm.notify(ok ? NOTIF_OK : NOTIF_ERR, b.build());
    } catch (Exception ignored) {}
  }

  /** POST the action to the server; returns "code body", or "ERR message" on failure. */
  private static String post(String action, String token, String value, long callId, long convId) {
    HttpURLConnection conn = null;
    try {
      JSONObject body = new JSONObject();
      body.put("action",          action);
      body.put("token",           token != null ? token : "");
      body.put("value",           value);
      body.put("call_id",         callId);
      body.put("conversation_id", convId);

      URL url = new URL(ENDPOINT);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      // Connect and read each allow 12 s, so one action can block its thread for about 24 s in the
      // worst case.
      conn.setConnectTimeout(12000);
      conn.setReadTimeout(12000);

      OutputStream os = conn.getOutputStream();
      os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      os.close();

      int code = conn.getResponseCode();
      byte[] buf = new byte[4096];
      // Only one read() is made, so at most 4096 bytes and possibly less than the full body is
      // seen. On a 4xx/5xx status getInputStream throws, and the result becomes "ERR ...".
      int n = conn.getInputStream().read(buf);
      return code + " " + (n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "");
    } catch (Exception e) {
      // getMessage() may be null, which yields "ERR null". That never contains the ok marker.
      return "ERR " + e.getMessage();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}

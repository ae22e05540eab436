/*
 * Runs as a started foreground service that drains a JSON array of upload items kept in
 * SharedPreferences, which DmUploadPlugin appends to. A single worker thread takes one item at a
 * time, sends the file as a multipart POST, saves a draft that references the uploaded media, then
 * reports progress, completion or error through DmUploadPlugin.emit. Network failures requeue the
 * item with a higher tries count, and every other outcome removes it. The worker stops the service
 * once a take finds no item. showProgress must run before any long work, because it also calls
 * startForeground.
 */
package com.priralia.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background uploader running as a foreground service.
 *
 *  Lifecycle:
 *    onStartCommand → show the ongoing notification and start the worker loop
 *    worker        → drains the queue, one upload at a time
 *    per item      → multipart upload, then draft save, then an event to JS
 *
 *  Communication with the WebView happens through the Capacitor Plugin
 *  bridge: the plugin holds a static reference to the active instance and
 *  forwards events. The queue itself is shared via SharedPreferences.
 */
public class DmUploadService extends Service {
    private static final String TAG = "DmUpload";
    /**
     * The preference file and key are shared with DmUploadPlugin; the stored value is a JSON array
     * string of objects with id, path, token, text, filename, mime and tries.
     */
    static final String PREFS = "dm_upload_queue";
    static final String KEY_QUEUE = "queue";
    private static final String CHANNEL_ID = "dm_upload";
    /**
     * Both notify and startForeground use this one id, so each showProgress call replaces the
     * single ongoing notification instead of adding another.
     */
    private static final int NOTIF_ID = 4021;
    private static final String UPLOAD_URL = "https://app.example/php-api/upload/upload.php?type=post";
    private static final String DRAFT_URL = "https://app.example/php-api/posts/draft_save.php";
    private static final String BASE = "https://app.example";
    /**
     * Only network failures use up retries; server errors, a bad response or a missing file remove
     * the item at once.
     */
    private static final int MAX_TRIES = 3;

    /**
     * Built once when the class loads, from a random UUID with its dashes stripped; the same value
     * goes into the Content-Type header and into every part delimiter.
     */
    private static final String BOUNDARY = "----DmBoundary" + UUID.randomUUID().toString().replace("-", "");

    /**
     * Written on the main thread in onStartCommand and onDestroy and on the worker when the queue
     * empties; it also stops a repeated start from launching a second worker.
     */
    private volatile boolean running = false;
    /**
     * Kept so that onDestroy can interrupt the worker.
     */
    private Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before onStartCommand builds the first notification with
        // CHANNEL_ID.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Show the ongoing foreground notification right away.
        showProgress("…", 0);
        // A later startUpload also lands here while a worker is busy; no new thread starts, and
        // the running loop picks up the new item because it rereads the stored queue on each pass.
        if (!running) {
            running = true;
            worker = new Thread(this::processQueue, "dm-upload-worker");
            worker.start();
        }
        // START_STICKY lets the system recreate the service after it is killed; the queue lives in
        // preferences, so a fresh worker resumes from it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped the app from recents — re-arm ourselves so the queue
        // keeps draining.
        try {
            Intent restart = new Intent(this, DmUploadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restart);
            } else {
                startService(restart);
            }
        } catch (Exception ex) {
            Log.e(TAG, "re-arm failed", ex);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the loop after the current item; an interrupt does not by itself
        // stop a blocking socket read, so an upload in flight can still finish.
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    // ─── Queue processor ───────────────────────────────────────────

    private void processQueue() {
        while (running) {
            // The item is removed from the stored queue before any work starts; retries put it
            // back explicitly with requeueItem.
            JSONObject itemObj = takeNextItem();
            if (itemObj == null) {
                // Queue is empty — clear the foreground notification and stop.
                running = false;
                stopForegroundCompat(true);
                stopSelf();
                return;
            }
            try {
                // getString throws when path is absent, so such an item goes to the outer catch
                // and is dropped.
                String path = itemObj.getString("path");
                String token = itemObj.optString("token", "");
                String text = itemObj.optString("text", "");
                String filename = itemObj.optString("filename", "");
                String mime = itemObj.optString("mime", "");
                // Items from startUpload carry an id; the random fallback only gives events an id
                // when a stored item lacks one.
                String itemId = itemObj.optString("id", UUID.randomUUID().toString());
                int tries = itemObj.optInt("tries", 0);

                File f = new File(path);
                // A missing file is not retried: an error event goes out and the item is dropped.
                if (!f.exists() || !f.isFile()) {
                    emitError(itemId, "File no longer exists");
                    removeItem(itemId);
                    continue;
                }
                String displayName = filename.isEmpty() ? f.getName() : filename;

                // 1. Multipart upload to the existing PHP endpoint.
                showProgress("Uploading " + displayName, 0);
                JSONObject server;
                try {
                    // Only IOException becomes null here; JSONException from parsing the response,
                    // being no IOException, also goes to the outer catch.
                    server = multipartUpload(f, displayName, mime, token, itemId);
                } catch (java.io.IOException network) {
                    server = null;
                }
                // A network failure (no connection, time-out) leaves server null and takes this
                // retry branch; server answers (401, other errors, no url) throw to the catch below.
                if (server == null) {
                    if (tries < MAX_TRIES) {
                        // Retry later, keep in the queue.
                        itemObj.put("tries", tries + 1);
                        // Requeued at the tail, so other items go first; tries 0..2 are requeued,
                        // the fourth failure gives up.
                        requeueItem(itemObj);
                    } else {
                        emitError(itemId, "Upload failed (network)");
                        removeItem(itemId);
                    }
                    // If the requeued item is the only one, the next take returns it at once, so
                    // retries follow each other with no delay.
                    continue;
                }

                // 2. Save as draft.
                JSONObject draft = saveDraft(token, text, server);
                // A failed save and a draft response without an id both give draftId 0.
                long draftId = draft != null ? draft.optLong("id", 0) : 0;

                // 3. Notify JS and remove from queue.
                JSObject completion = new JSObject();
                completion.put("id", itemId);
                completion.put("draftId", draftId);
                completion.put("url", server.optString("url", ""));
                completion.put("ref", server.optString("ref", ""));
                // If the upload succeeded but the draft save failed, an error event with ok false
                // is sent and the item is still removed, so the file is not uploaded again.
                if (draft != null) {
                    completion.put("ok", true);
                    emit("completed", completion);
                    showProgress("Upload complete", 100);
                } else {
                    completion.put("ok", false);
                    completion.put("error", "Draft save failed");
                    emit("error", completion);
                }
                removeItem(itemId);
            } catch (Exception ex) {
                Log.e(TAG, "queue item crashed", ex);
                // itemId is scoped to the try block, so the id is read again from the stored
                // object.
                String failedId = itemObj.optString("id", "");
                String msg = ex.getMessage();
                emitError(failedId, msg != null ? msg : "Upload failed");
                removeItemById(failedId);
            }
        }
    }

    // ─── SharedPreferences-backed queue ────────────────────────────

    private JSONArray queueArray() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            // Stored text that does not parse counts as an empty queue, and the next saveQueue
            // overwrites it.
            return new JSONArray(prefs.getString(KEY_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void saveQueue(JSONArray arr) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next queueArray call in this process sees it.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(KEY_QUEUE, arr.toString()).apply();
    }

    /**
     * The synchronized queue methods share the service instance's lock, so their read-modify-write
     * cycles on the stored array do not interleave with one another.
     */
    private synchronized JSONObject takeNextItem() {
        JSONArray arr = queueArray();
        // Returns the first object entry, e.g. for ["x", {a}, {b}] it removes and returns {a} and
        // stores ["x", {b}]; entries that are not objects are skipped and stay stored.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            arr.remove(i);
            saveQueue(arr);
            return o;
        }
        return null;
    }

    /**
     * Appends at the tail, behind anything added since the item was taken.
     */
    private synchronized void requeueItem(JSONObject item) {
        JSONArray arr = queueArray();
        arr.put(item);
        saveQueue(arr);
    }

    private synchronized void removeItem(String id) {
        // Java monitors are reentrant, so calling the synchronized removeItemById while holding
        // the same lock does not block.
        removeItemById(id);
    }

    private synchronized void removeItemById(String id) {
        JSONArray arr = queueArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Only the first entry with a matching id is removed.
            if (o != null && id.equals(o.optString("id", ""))) {
                arr.remove(i);
                break;
            }
        }
        // The array is saved back even when nothing matched.
        saveQueue(arr);
    }

    // ─── Notifications ─────────────────────────────────────────────

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Background uploads",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Upload progress for media saved as drafts");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private void showProgress(String line, int pct) {
        // Tapping the notification opens MainActivity; request code 0 and FLAG_UPDATE_CURRENT
        // reuse and refresh one PendingIntent across updates.
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Deen Mate — uploading")
            .setContentText(line)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, Math.max(0, Math.min(100, pct)), false)
            .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, n);
        // startForeground runs on every update; the first call promotes the service, and later
        // calls with the same id refresh the notification.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground type is passed explicitly as data sync.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed", e);
        }
    }

    private void stopForegroundCompat(boolean removeNotification) {
        // With true the notification goes away along with the foreground state; with false it is
        // detached and stays shown.
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
    }

    // ─── HTTP: multipart upload ────────────────────────────────────

    /** @return {url, ref} from the server response; throws on failure */
    private JSONObject multipartUpload(File file, String filename, String mime,
                                       String token, String itemId) throws Exception {
        // An empty mime falls back to the generic binary type.
        String contentType = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        // The length is read once; the declared Content-Length depends on the file keeping this
        // size while it is streamed.
        long fileLen = file.length();

        // Build the multipart envelope up front so we can set a fixed
        // Content-Length.
        byte[] preamble = ("--" + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"type\"\r\n\r\n"
            + "post\r\n"
            + "--" + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"visibility\"\r\n\r\n"
            + "public\r\n"
            + "--" + BOUNDARY + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\""
            + filename.replace("\"", "") + "\"\r\n"
            + "Content-Type: " + contentType + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8);
        // The closing delimiter starts with the CRLF that ends the file part; the filename in the
        // preamble has double quotes removed so the header value stays quoted correctly.
        byte[] postamble = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = null;
        FileInputStream in = null;
        try {
            URL u = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Client", "priralia-app");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // 30 s are allowed to connect and 120 s for each read while waiting for the response.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            // Fixed-length mode streams the body rather than buffering it, e.g. a 10 000-byte file
            // with a 300-byte preamble and a 50-byte postamble declares 10 350 bytes.
            conn.setFixedLengthStreamingMode(preamble.length + fileLen + postamble.length);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(preamble);

            in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            long sent = 0;
            int n;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sent += n;
                // Integer division with a denominator of at least 1, e.g. 65 536 of 200 000 bytes
                // gives 32; the notification and event fire only when the whole percent changes,
                // so there are at most 101 updates per file.
                int pct = (int) (sent * 100 / Math.max(1, fileLen));
                if (pct != lastPct) {
                    lastPct = pct;
                    showProgress("Uploading " + filename + " — " + pct + "%", pct);
                    emitProgress(itemId, pct, sent, fileLen);
                }
            }
            in.close();
            out.write(postamble);
            out.flush();
            out.close();

            // Blocks until the status line arrives, bounded by the read timeout.
            int code = conn.getResponseCode();
            // For error statuses getErrorStream may give null, which streamToString turns into
            // empty text.
            InputStream body = (code >= 200 && code < 300)
                ? conn.getInputStream()
                : conn.getErrorStream();
            String text = streamToString(body);
            if (code < 200 || code >= 300) {
                if (code == 401) throw new RuntimeException("Session expired — log in again");
                throw new RuntimeException("Server error (" + code + "): " + safeBody(text));
            }
            // A success body that is not JSON throws here, and the worker reports that as an error
            // and drops the item.
            JSONObject resp = new JSONObject(text);
            // If the response carries a files array, read url / ref from its first entry.
            JSONArray files = resp.optJSONArray("files");
            if (files != null && files.length() > 0) {
                resp = files.optJSONObject(0);
            }
            String url = resp.optString("url", "");
            // ref falls back to the response's source field, then to an empty string.
            String ref = resp.optString("ref", resp.optString("source", ""));
            // An empty url counts as a failed upload, even with a 2xx status.
            if (url.isEmpty()) throw new RuntimeException("upload response missing url");
            JSONObject result = new JSONObject();
            result.put("url", url);
            result.put("ref", ref);
            return result;
        } finally {
            if (in != null) in.close();
            if (conn != null) conn.disconnect();
        }
    }

    // ─── HTTP: draft save ──────────────────────────────────────────

    private JSONObject saveDraft(String token, String text, JSONObject uploaded) {
        HttpURLConnection conn = null;
        try {
            // The request body has the form {"media":[{"source":ref,"url":url}],"text":text},
            // where the upload's ref is sent as source.
            JSONObject j = new JSONObject();
            JSONArray media = new JSONArray();
            JSONObject m = new JSONObject();
            m.put("source", uploaded.optString("ref", ""));
            m.put("url", uploaded.optString("url", ""));
            media.put(m);
            j.put("media", media);
            j.put("text", text == null ? "" : text);

            URL u = new URL(DRAFT_URL);
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Client", "priralia-app");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            byte[] bytes = j.toString().getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(bytes);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            String body = streamToString(code >= 200 && code < 300
                ? conn.getInputStream()
                : conn.getErrorStream());
            JSONObject resp = new JSONObject(body);
            // Success needs both a 2xx status and ok set to true in the body.
            if (code < 200 || code >= 300 || !resp.optBoolean("ok", false)) {
                Log.w(TAG, "draft_save failed (" + code + "): " + safeBody(body));
                return null;
            }
            // The worker reads the draft id from the id field of this response.
            return resp;
        } catch (Exception ex) {
            Log.w(TAG, "draft_save exception", ex);
            // Every failure, including a body that is not JSON, ends as null and a log line.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ─── Helpers ───────────────────────────────────────────────────

    private void emitProgress(String itemId, int percent, long sent, long total) {
        // The payload holds the item id, the whole percent, the bytes sent so far and the file's
        // total size.
        JSObject p = new JSObject();
        p.put("id", itemId);
        p.put("percent", percent);
        p.put("bytesSent", sent);
        p.put("total", total);
        emit("progress", p);
    }

    private void emitError(String itemId, String msg) {
        JSObject p = new JSObject();
        p.put("id", itemId);
        p.put("error", msg);
        emit("error", p);
    }

    // Events reach JS through the plugin instance.
    private static void emit(String event, JSObject data) {
        // DmUploadPlugin.emit drops the event when no plugin instance is loaded, so events sent
        // then are lost, while the queue itself stays in preferences.
        DmUploadPlugin.emit(event, data);
    }

    private static String streamToString(InputStream in) {
        if (in == null) return "";
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String safeBody(String s) {
        if (s == null) return "";
        // Strip HTML tags and cap the length for log / error messages.
        String text = s.replaceAll("(?s)<[^>]*>", " ").trim();
        // Longer text is cut to its first 300 characters.
        return text.length() > 300 ? text.substring(0, 300) : text;
    }
}

/*
 * Keeps downloaded web assets on disk per version and lets the WebView serve them in place of the
 * bundled files. JavaScript installs files one at a time into a version directory. Each file is
 * checked against its SHA-256, written, and then recorded in that directory's index. activate then
 * makes a version live and removes every other version directory. The active version and its index
 * are static fields shared by plugin calls and the static tryServe and warmUp entry points. Every
 * change to them happens under the class lock, while tryServe reads them without locking.
 */
package com.priralia.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * DmOtaPlugin — on-device store for over-the-air web asset updates.
 *
 * Files are kept under /files/dm-ota/<version>/<path>, and every version dir
 * has an index.json mapping each installed path to its sha256. The active
 * version pointer is persisted in shared preferences so it survives restarts.
 * tryServe() answers a WebView request from the active version when the
 * requested path is listed in its index, and otherwise returns null so the
 * bundled asset is used.
 *
 * The plugin exposes four JS-invokable methods:
 *   DmOta.status()                                           → current active version + file count
 *   DmOta.installFile({version,path,sha256,base64,copyFrom}) → writes one file into the store
 *                                                               after checking its sha256
 *   DmOta.activate({version})                                → bumps the active pointer and
 *                                                               deletes other versions
 *   DmOta.wipe()                                             → deletes the entire store
 */
@CapacitorPlugin(name = "DmOta")
public class DmOtaPlugin extends Plugin {

  /**
   * The directory name under the app's files dir, the per-version index file name, and the
   * preferences file and key that hold the active version.
   */
  static final String OTA_DIR_NAME = "dm-ota";
  static final String INDEX_FILE = "index.json";
  static final String PREF_FILE = "dm_ota_state";
  static final String PREF_ACTIVE = "active_version";

  /**
   * Volatile so tryServe, which reads without the lock, sees the latest reference. activeIndex
   * maps paths without their leading slash to the hashes recorded for the active version.
   */
  static volatile File storeDir;
  static volatile String activeVersion;
  static final Map<String, String> activeIndex = new ConcurrentHashMap<>();

  /**
   * Resolves the store directory once and caches it. Later calls ignore ctx.
   */
  private static File storeRoot(Context ctx) {
    if (storeDir == null) {
      storeDir = new File(ctx.getFilesDir(), OTA_DIR_NAME);
    }
    return storeDir;
  }

  /**
   * Reads the persisted pointer and, when it names a version that is not already loaded, loads
   * that version's index into memory. An empty pointer returns without touching in-memory state. A
   * version that is already active is not reread.
   */
  private static synchronized void loadState(Context ctx) {
    if (storeDir == null) storeRoot(ctx);
    SharedPreferences p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    String version = p.getString(PREF_ACTIVE, "");
    if (version.isEmpty()) return;
    if (activeVersion != null && activeVersion.equals(version)) return;
    File vdir = new File(storeDir, version);
    Map<String, String> idx = readIndex(vdir);
    if (idx.isEmpty()) {
      // Drop the pointer if the stored version has no usable index.
      p.edit().remove(PREF_ACTIVE).apply();
      activeVersion = null;
      activeIndex.clear();
      return;
    }
    activeVersion = version;
    activeIndex.clear();
    activeIndex.putAll(idx);
  }

  /**
   * Loads persisted state without a plugin call, under the same class lock the plugin methods use.
   */
  public static void warmUp(Context ctx) {
    synchronized (DmOtaPlugin.class) {
      if (storeDir == null) storeRoot(ctx);
      loadState(ctx);
    }
  }

  /** index.json inside a version dir lists every installed path + its sha256. */
  private static Map<String, String> readIndex(File vdir) {
    // A missing directory, missing file or parse error yields an empty map, which callers treat as
    // no usable version.
    Map<String, String> out = new ConcurrentHashMap<>();
    if (vdir == null || !vdir.isDirectory()) return out;
    File idx = new File(vdir, INDEX_FILE);
    if (!idx.isFile()) return out;
    try {
      String raw = new String(readFully(idx), "UTF-8");
      JSONObject j = new JSONObject(raw);
      for (Iterator<String> it = j.keys(); it.hasNext(); ) {
        String k = it.next();
        out.put(k, j.optString(k, ""));
      }
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Writes index.json.tmp first and then renames it to index.json. It returns false on any
   * exception or a failed rename.
   */
  private static boolean writeIndex(File vdir, Map<String, String> idx) {
    try {
      JSONObject j = new JSONObject();
      for (Map.Entry<String, String> e : idx.entrySet()) j.put(e.getKey(), e.getValue());
      File f = new File(vdir, INDEX_FILE + ".tmp");
      writeFully(f, j.toString().getBytes("UTF-8"));
      return f.renameTo(new File(vdir, INDEX_FILE));
    } catch (Exception ignored) {
      return false;
    }
  }

  private static byte[] readFully(File f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      // Loops because read may return fewer bytes than requested. It stops at the file's length or
      // at end of stream.
      int size = (int) f.length();
      byte[] out = new byte[size];
      int read = 0, got;
      while (read < size && (got = in.read(out, read, size - read)) >= 0) read += got;
      return out;
    } finally {
      in.close();
    }
  }

  private static void writeFully(File f, byte[] data) throws IOException {
    FileOutputStream out = new FileOutputStream(f);
    try {
      out.write(data);
      out.flush();
    } finally {
      out.close();
    }
  }

  private static String sha256Hex(byte[] data) throws Exception {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    byte[] h = d.digest(data);
    StringBuilder sb = new StringBuilder(h.length * 2);
    // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64 characters
    // for a SHA-256 digest.
    for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return sb.toString();
  }

  /**
   * A version must be 6 to 64 hex digits, which keeps it a single directory name without
   * separators.
   */
  private static boolean validVersion(String v) {
    if (v == null || v.length() < 6 || v.length() > 64) return false;
    return v.matches("[0-9a-fA-F]{6,64}");
  }

  /**
   * Accepted paths start with '/', are 2 to 500 chars long, contain no ".." and no control
   * characters below 32. For example, "/app.js" passes, while "app.js" and "/a/../b" fail.
   */
  private static boolean validPath(String p) {
    if (p == null || p.length() < 2 || p.length() > 500) return false;
    if (!p.startsWith("/")) return false;
    if (p.contains("..")) return false;
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (c < 32) return false;
    }
    return true;
  }

  /** Small extension-to-MIME map with a guessed fallback. */
  private static String mimeFor(String path) {
    // Matching uses the lowercased path, so "/LOGO.PNG" maps to image/png. Only HTML carries an
    // explicit charset.
    String lower = path.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript";
    if (lower.endsWith(".css")) return "text/css";
    if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
    if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".webp")) return "image/webp";
    if (lower.endsWith(".svg")) return "image/svg+xml";
    if (lower.endsWith(".gif")) return "image/gif";
    if (lower.endsWith(".ico")) return "image/x-icon";
    if (lower.endsWith(".mp3")) return "audio/mpeg";
    if (lower.endsWith(".m4a") || lower.endsWith(".m4b")) return "audio/mp4";
    if (lower.endsWith(".ogg") || lower.endsWith(".oga")) return "audio/ogg";
    if (lower.endsWith(".wav")) return "audio/wav";
    if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
    if (lower.endsWith(".webm")) return "video/webm";
    if (lower.endsWith(".woff")) return "font/woff";
    if (lower.endsWith(".woff2")) return "font/woff2";
    if (lower.endsWith(".ttf")) return "font/ttf";
    if (lower.endsWith(".wasm")) return "application/wasm";
    if (lower.endsWith(".txt")) return "text/plain";
    // Unknown extensions fall back to the JDK's name-based guess, and then to
    // application/octet-stream.
    String guessed = URLConnection.guessContentTypeFromName(path);
    return guessed != null ? guessed : "application/octet-stream";
  }

  /**
   * Returns a WebResourceResponse serving bytes from the active OTA dir, or
   * null when the caller should fall through to the APK-bundled asset.
   */
  public static WebResourceResponse tryServe(Uri uri) {
    // activeVersion is read once into a local, so the whole request resolves against a single
    // version name even if activate runs meanwhile.
    String version = activeVersion;
    if (version == null || uri == null) return null;
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    // Only http and https requests are considered. Any other scheme falls through to the bundled
    // asset.
    if (!scheme.equals("http") && !scheme.equals("https")) return null;

    String path = uri.getPath();
    if (path == null || !validPath(path)) return null;
    // Only paths listed in the active version's index are served from the store.
    String rel = path.length() > 1 ? path.substring(1) : "";
    if (rel.isEmpty()) return null;
    // Index keys omit the leading slash, so "/js/app.js" is looked up as "js/app.js". A path
    // missing from the index is never served from the store, even if a file exists there.
    if (!activeIndex.containsKey(rel)) return null;

    File root = storeDir;
    if (root == null) return null;
    File vdir = new File(root, version);
    // Slashes are converted to the platform separator before the path is resolved under the
    // version directory.
    File target = new File(vdir, rel.replace('/', File.separatorChar));
    if (!target.isFile()) return null;

    try {
      // The open stream is handed to the WebView through the response rather than read here. The
      // encoding argument is null, and the charset, where there is one, sits inside the MIME
      // string.
      FileInputStream in = new FileInputStream(target);
      return new WebResourceResponse(mimeFor(path), null, in);
    } catch (IOException e) {
      return null;
    }
  }

  @PluginMethod
  public void installFile(PluginCall call) {
    // Every argument defaults to an empty string, so missing ones fail the checks below instead of
    // throwing.
    String version = call.getString("version", "");
    String path = call.getString("path", "");
    String b64 = call.getString("base64", "");
    String sha = call.getString("sha256", "");
    String copyFrom = call.getString("copyFrom", "");

    Context ctx = getContext();
    if (ctx == null) { call.reject("no context"); return; }
    if (!validVersion(version)) { call.reject("bad version"); return; }
    if (!validPath(path)) { call.reject("bad path"); return; }
    // The expected hash must be exactly 64 hex digits. Its case is normalized to lowercase when it
    // is stored and returned.
    if (!sha.matches("[0-9a-fA-F]{64}")) { call.reject("bad sha256"); return; }

    synchronized (DmOtaPlugin.class) {
      // The whole install runs under the class lock, so concurrent installs do not interleave
      // their read-modify-write of an index.
      loadState(ctx);
      File root = storeRoot(ctx);
      File vdir = new File(root, version);
      // Any ".." in the path joined here has already been rejected by validPath.
      File dst = new File(vdir, path.substring(1).replace('/', File.separatorChar));
      File parent = dst.getParentFile();
      // Missing parents, including the version directory itself, are created on demand.
      if (parent == null || (!parent.exists() && !parent.mkdirs())) {
        call.reject("cannot create store dir");
        return;
      }
      byte[] bytes;
      if (!copyFrom.isEmpty()) {
        // Copy the same file from another installed version, verifying its
        // sha256 on read so bytes whose content has drifted are never written.
        if (!validVersion(copyFrom)) { call.reject("bad copyFrom"); return; }
        // Source and destination share the same relative path, and only the version directory
        // differs.
        File srcVdir = new File(root, copyFrom);
        File src = new File(srcVdir, path.substring(1).replace('/', File.separatorChar));
        if (!src.isFile()) { call.reject("copy source missing"); return; }
        try {
          byte[] existing = readFully(src);
          String existingHash = sha256Hex(existing);
          if (!existingHash.equalsIgnoreCase(sha)) {
            call.reject("copy source sha mismatch — refusing to copy");
            return;
          }
          bytes = existing;
        } catch (Exception e) {
          call.reject("copy read failed: " + e.getMessage());
          return;
        }
      } else {
        // A direct install needs a non-empty base64 payload. When copyFrom is set, the payload is
        // ignored.
        if (b64.isEmpty()) { call.reject("no payload"); return; }
        try {
          // Malformed input throws from decode and is turned into a rejection.
          bytes = Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception e) {
          call.reject("bad base64");
          return;
        }
        // The decoded size must be from 1 byte to 12 MiB (12,582,912 bytes). An empty payload is
        // reported with the same message.
        if (bytes.length == 0 || bytes.length > 12 * 1024 * 1024) {
          call.reject("payload too large");
          return;
        }
        // Verify the payload against the expected hash before writing it.
        String actual;
        try {
          actual = sha256Hex(bytes);
        } catch (Exception e) {
          call.reject("hash failed");
          return;
        }
        if (!actual.equalsIgnoreCase(sha)) {
          call.reject("sha256 mismatch — tampered or corrupt payload");
          return;
        }
      }
      try {
        // The file is written under its final name before the index is updated, so the index lists
        // a path only after its bytes were written.
        writeFully(dst, bytes);
      } catch (IOException e) {
        call.reject("write failed: " + e.getMessage());
        return;
      }
      // The index is reread from disk and copied into a mutable map, and then this path's entry is
      // added or replaced with the lowercase hash.
      Map<String, String> idx = new ConcurrentHashMap<>(readIndex(vdir));
      idx.put(path.substring(1), sha.toLowerCase(Locale.ROOT));
      if (!writeIndex(vdir, idx)) {
        call.reject("index write failed");
        return;
      }

      // When the target version is already active, the in-memory index is updated too, so tryServe
      // serves the new path at once. For other versions, the change reaches memory only on
      // activate.
      if (version.equals(activeVersion)) {
        activeIndex.put(path.substring(1), sha.toLowerCase(Locale.ROOT));
      }
    }
    JSObject ok = new JSObject();
    ok.put("ok", true);
    ok.put("sha", sha.toLowerCase(Locale.ROOT));
    call.resolve(ok);
  }

  @PluginMethod
  public void activate(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) { call.reject("no context"); return; }
    String version = call.getString("version", "");
    if (!validVersion(version)) { call.reject("bad version"); return; }
    synchronized (DmOtaPlugin.class) {
      loadState(ctx);
      File root = storeRoot(ctx);
      File vdir = new File(root, version);
      // A version is accepted only if its directory exists and its index has at least one entry.
      if (!vdir.isDirectory()) {
        call.reject("version not installed");
        return;
      }
      Map<String, String> idx = readIndex(vdir);
      if (idx.isEmpty()) {
        call.reject("version index empty — install aborted");
        return;
      }
      // Memory is switched first, then the pointer is persisted. apply() writes it asynchronously.
      activeVersion = version;
      activeIndex.clear();
      activeIndex.putAll(idx);
      SharedPreferences p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      p.edit().putString(PREF_ACTIVE, version).apply();

      // Delete older version dirs to keep storage bounded. Walk the root
      // and drop every sibling folder that isn't the new active one.
      File[] siblings = root.listFiles();
      if (siblings != null) {
        for (File f : siblings) {
          // Only directories are removed, so loose files in the root stay.
          if (f.isDirectory() && !f.getName().equals(version)) {
            deleteRecursive(f);
          }
        }
      }
    }
    JSObject ok = new JSObject();
    ok.put("ok", true);
    ok.put("version", version);
    call.resolve(ok);
  }

  @PluginMethod
  public void status(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) { call.reject("no context"); return; }
    synchronized (DmOtaPlugin.class) {
      // loadState picks up a pointer persisted by an earlier run. The reported files count is the
      // number of index entries, not files on disk.
      loadState(ctx);
    }
    JSObject ok = new JSObject();
    ok.put("ok", true);
    ok.put("active", activeVersion != null);
    ok.put("version", activeVersion != null ? activeVersion : "");
    ok.put("files", activeIndex.size());
    call.resolve(ok);
  }

  @PluginMethod
  public void wipe(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) { call.reject("no context"); return; }
    synchronized (DmOtaPlugin.class) {
      // Deletes the root directory itself and clears every key in the preferences file. It then
      // resets memory so tryServe returns null immediately. The cached storeDir still points at
      // the same path, and installFile recreates it through mkdirs.
      File root = storeRoot(ctx);
      deleteRecursive(root);
      SharedPreferences p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      p.edit().clear().apply();
      activeVersion = null;
      activeIndex.clear();
    }
    JSObject ok = new JSObject();
    ok.put("ok", true);
    call.resolve(ok);
  }

  /** Wipes the whole store without going through a plugin call. */
  static void wipeSilently(Context ctx) {
    // Does the same as wipe for callers that have only a Context, without resolving a plugin call.
    synchronized (DmOtaPlugin.class) {
      File root = storeRoot(ctx);
      deleteRecursive(root);
      SharedPreferences p = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      p.edit().clear().apply();
      activeVersion = null;
      activeIndex.clear();
    }
  }

  /**
   * Deletes depth-first because File.delete fails on a non-empty directory. Failed deletions are
   * ignored.
   */
  private static void deleteRecursive(File f) {
    if (f == null) return;
    if (f.isDirectory()) {
      File[] kids = f.listFiles();
      if (kids != null) {
        for (File k : kids) deleteRecursive(k);
      }
    }
    //noinspection ResultOfMethodCallIgnored
    f.delete();
  }
}

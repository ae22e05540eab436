/*
 * Gives the web layer self-checks and cleanup actions. wipeData clears DmOtaPlugin's stored data
 * and then the app cache, and forceKill ends the process shortly after replying. verify and
 * verifyFile hand their results to resolveOnUi, passing getActivity(), so a resolve lands on the
 * main thread whenever an Activity is attached. verifyFile depends on DmOtaPlugin's static
 * storeDir and activeVersion. Both hashing paths produce lowercase hex and compare it
 * case-insensitively.
 */
package com.priralia.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * DmIntegrityPlugin — anti-tamper / self-verification + emergency data wipe.
 *
 * `verify` reads only the current package: package name, the debuggable
 * flag, and a SHA-256 over the APK signing certificate compared with an
 * embedded expected value. The work runs on a background thread and the
 * result is resolved on the UI thread; failures resolve {ok:false, ...}.
 *
 * `verifyFile` sha256s a single file under the active version directory
 * in DmOtaPlugin.storeDir and compares it to an expected hex digest.
 * Heavy work runs off the UI thread; resolution is marshalled back to
 * the UI thread inside the worker thread.
 */
@CapacitorPlugin(name = "DmIntegrity")
public class DmIntegrityPlugin extends Plugin {

    // SHA-256 of the expected app signing certificate. A differently-signed
    // build reports certMatch:false from verify.
    static final String EXPECTED_CERT_SHA256 =
        "c35fb18cd3088aa7472c1197dd55a9d6a1bfc207e03f8a285bf19063f262c7de";

    /**
     * ok is true only when some certificate matches and the build is not debuggable; a matching
     * certificate on a debuggable build gives certMatch true, debuggable true and ok false. A null
     * context rejects at once, before any thread starts.
     */
    @PluginMethod
    public void verify(final PluginCall call) {
        final android.content.Context appCtx = getContext();
        if (appCtx == null) {
            call.reject("no context");
            return;
        }
        // Run the slow work off the main thread to keep the UI responsive.
        new Thread(() -> {
            final JSObject out = new JSObject();
            try {
                PackageManager pm = appCtx.getPackageManager();
                String pkg = appCtx.getPackageName();
                out.put("packageName", pkg);

                PackageInfo pi;
                // API 28 and later requests GET_SIGNING_CERTIFICATES so that signingInfo is filled
                // in; older releases only offer the deprecated signatures array, and signaturesOf
                // reads whichever one is present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                } else {
                    pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                }

                int flags = pi.applicationInfo.flags;
                boolean debuggable =
                    (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                Signature[] sigs = signaturesOf(pi);
                boolean certMatch = false;
                String sigSha256 = "";
                // Every certificate is hashed and certMatch turns true if any one matches, while
                // sigSha256 reports the hash of the last certificate that hashed.
                if (sigs != null && sigs.length > 0) {
                    for (Signature s : sigs) {
                        try {
                            String h = sha256Hex(s.toByteArray());
                            sigSha256 = h;
                            if (h.equalsIgnoreCase(EXPECTED_CERT_SHA256)) {
                                certMatch = true;
                            }
                        } catch (Exception ignored) {
                            // One bad cert blob must not hide a match
                            // on another.
                        }
                    }
                }

                out.put("certMatch", certMatch);
                out.put("debuggable", debuggable);
                out.put("sigSha256", sigSha256);
                out.put("ok", certMatch && !debuggable);
                resolveOnUi(getActivity(), call, out);
            } catch (Exception e) {
                out.put("ok", false);
                out.put("error", String.valueOf(e.getMessage()));
                resolveOnUi(getActivity(), call, out);
            }
        }, "dm-integrity-verify").start();
    }

    @PluginMethod
    public void verifyFile(final PluginCall call) {
        if (getContext() == null) {
            call.reject("no context");
            return;
        }
        // Missing arguments default to empty strings, which fail the checks below and reject.
        final String path = call.getString("path", "");
        final String expected = call.getString("sha256", "");
        // The path must be at least two characters long and must not contain "..", and the digest
        // must be exactly 64 hex digits, so a 63-digit value is rejected with "bad args".
        if (path.length() < 2 || path.contains("..")
            || !expected.matches("[0-9a-fA-F]{64}")) {
            call.reject("bad args");
            return;
        }
        // This builds storeDir/activeVersion/path and converts forward slashes to the platform
        // separator, so activeVersion "v3" with path "js/app.js" gives storeDir/v3/js/app.js. The
        // version is read here, before the thread starts, so a later switch does not change the
        // target.
        final File target = new File(
            DmOtaPlugin.storeDir,
            (DmOtaPlugin.activeVersion != null ? DmOtaPlugin.activeVersion : "") + File.separator
                    + path.replace('/', File.separatorChar));
        new Thread(() -> {
            final JSObject out = new JSObject();
            boolean match = false;
            try {
                // A missing file or a directory leaves match false, and a read error also gives
                // match false instead of a rejection.
                if (target.isFile()) {
                    String actual = sha256File(target);
                    match = actual.equalsIgnoreCase(expected);
                }
            } catch (Exception ignored) {
                match = false;
            }
            // ok is true whenever the arguments passed validation, and the outcome sits in match
            // and exists, e.g. {ok:true, match:false, exists:false} for a missing file.
            out.put("ok", true);
            out.put("match", match);
            out.put("exists", target.isFile());
            resolveOnUi(getActivity(), call, out);
        }, "dm-integrity-file").start();
    }

    @PluginMethod
    public void wipeData(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("no context");
            return;
        }
        // Each step has its own try, so a failure in DmOtaPlugin's wipe still lets the cache be
        // cleared; the call resolves ok true whatever was deleted.
        try { DmOtaPlugin.wipeSilently(ctx); } catch (Exception ignored) {}
        try {
            File cacheRoot = ctx.getCacheDir();
            // Only the cache directory's children are removed; the directory itself stays.
            File[] arr = (cacheRoot == null) ? null : cacheRoot.listFiles();
            if (arr != null) {
                for (File f : arr) {
                    deleteRecursive(f);
                }
            }
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void forceKill(PluginCall call) {
        // The reply is sent first, and the 500 ms delay on a separate thread gives it time to
        // reach the web side before the process is killed.
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
        new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "dm-integrity-kill").start();
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private static Signature[] signaturesOf(PackageInfo pi) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && pi.signingInfo != null) {
                // With multiple signers the current APK signers are returned; with one signer the
                // whole rotation history is returned, so an older certificate in that lineage can
                // also produce a match.
                if (pi.signingInfo.hasMultipleSigners()) {
                    return pi.signingInfo.getApkContentsSigners();
                }
                return pi.signingInfo.getSigningCertificateHistory();
            }
        } catch (Exception ignored) {
            // Fall back to deprecated path below.
        }
        // Before API 28, or when signingInfo is null or throws, the deprecated array is used; if
        // it is null, verify records no match.
        return pi.signatures;
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            // b & 0xff maps each signed byte to 0..255 so %02x always prints two digits, e.g. byte
            // -1 becomes "ff", and a 32-byte digest gives 64 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String sha256File(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reading in 64 KiB chunks keeps memory use fixed whatever the file size.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } finally {
            // Closing in finally releases the file handle even when reading or hashing throws.
            in.close();
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; any failed delete is
     * ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null) {
            return;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        f.delete();
    }

    /**
     * Marshal a PluginCall.resolve() onto the Android UI/main thread
     * when a live Activity is available, falling back to a direct call
     * otherwise.
     */
    private static void resolveOnUi(android.content.Context activityish, PluginCall call, JSObject out) {
        // Without an Activity the result is resolved directly on the calling worker thread, and
        // exceptions from resolve are swallowed on both paths.
        if (!(activityish instanceof android.app.Activity)) {
            try { call.resolve(out); } catch (Exception ignored) {}
            return;
        }
        android.app.Activity act = (android.app.Activity) activityish;
        act.runOnUiThread(() -> {
            try { call.resolve(out); } catch (Exception ignored) {}
        });
    }
}

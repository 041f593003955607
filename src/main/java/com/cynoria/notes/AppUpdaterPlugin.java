package com.cynoria.notes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DIRECT-INSTALL APK UPDATER — SIDELOAD BUILDS ONLY.
 *
 * Security model:
 *  - This plugin never parses or fetches a manifest; downloadAndInstall is given
 *    only a URL + optional expected SHA-256. This class enforces:
 *      1. the URL is https:// on a *.cynoria.com host (else reject), also
 *         after redirects,
 *      2. when given, the downloaded APK's SHA-256 matches `sha256`
 *         (else delete + reject).
 *  - The Play flavor (BuildConfig.DISTRIBUTION == "play") refuses to install
 *    anything.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * The package installer matches ACTION_VIEW on this MIME type; it is also sent in the Accept
     * header.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String UPDATE_DIR = "updates";

    /**
     * A single worker thread means only one download task runs at a time; busy rejects a second
     * request instead of letting it queue.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set in downloadAndInstall before work is queued and cleared in the worker's finally, so it
     * stays true from acceptance until the download ends.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /** Effective distribution: "play" for the Play flavor, "sideload" otherwise. */
    private static String distribution() {
        // Any value other than "play" counts as sideload, including an unexpected one.
        if ("play".equals(BuildConfig.DISTRIBUTION))
            return "play";

        return "sideload";
    }

    // ------------------------------------------------------------------

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28 onward; older releases only have the int
            // field.
            long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode()
                    : pi.versionCode;
            JSObject out = new JSObject();
            // Narrowed to int, so only the low 32 bits of the version code reach JS.
            out.put("versionCode", (int) vc);
            out.put("versionName", pi.versionName);
            out.put("distribution", distribution());
            call.resolve(out);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("Package info unavailable", "INFO", e);
        }
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject out = new JSObject();
        out.put("allowed", canRequestInstalls());
        call.resolve(out);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent intent;
            // From API 26 the install permission is granted per app, so this opens the app's own
            // entry; older releases keep one global toggle in security settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Install settings not available on this device",
                    "UNSUPPORTED", e);
        }
    }

    /**
     * Download the update APK, verify SHA-256, then hand it to the system
     * package installer. Resolves once the installer intent is launched (the
     * install itself completes asynchronously in the system UI).
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Checked first, so a Play build rejects even a valid URL without touching the network.
        if ("play".equals(distribution())) {
            call.reject("Updates are delivered by Google Play for this build",
                    "UNSUPPORTED");
            return;
        }

        String url = call.getString("url");

        // A missing or blank hash becomes null, which skips the comparison after download.
        String expectedSha = normalizeSha(call.getString("sha256"));

        if (!isAllowedUrl(url)) {
            call.reject("url must be an https:// URL on cynoria.com",
                    "INVALID_URL");
            return;
        }

        // Validation runs before the flag is claimed, so a rejected call never leaves busy set.
        if (!busy.compareAndSet(false, true)) {
            call.reject("An update download is already in progress", "BUSY");
            return;
        }

        executor.execute(() -> {
            try {
                File apk = download(url, expectedSha, call);
                // download() has already rejected the call on every null path, so no second reject
                // is needed.
                if (apk == null) return; // error already rejected

                launchInstaller(apk, call);
            } finally {
                // Released once the installer launch is posted to the UI thread, so the call may
                // still resolve after this point.
                busy.set(false);
            }
        });
    }

    // ------------------------------------------------------------------
    // internals
    // ------------------------------------------------------------------

    private boolean canRequestInstalls() {
        if ("play".equals(distribution())) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        }

        return true; // pre-O: "unknown sources" is a single setting
    }

    /** Allow only absolute https URLs whose host is cynoria.com or a subdomain. */
    private static boolean isAllowedUrl(String url) {
        if (url == null) return false;

        try {
            Uri u = Uri.parse(url);

            // A URL without a host yields "", which fails both host checks below.
            String host = u.getHost() == null
                    ? ""
                    : u.getHost().toLowerCase(Locale.ROOT);

            if (!"https".equalsIgnoreCase(u.getScheme())) return false;

            // The leading dot in the suffix keeps a host like "xtrillitask.com" out; only the
            // exact domain and its subdomains pass.
            return host.equals("cynoria.com") || host.endsWith(".cynoria.com");
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeSha(String sha) {
        if (sha == null) return null;

        // Stored lowercase; comparison is case-insensitive.
        String s = sha.trim().toLowerCase(Locale.ROOT);

        return s.isEmpty() ? null : s;
    }

    /**
     * Stream the APK to a cache file, hashing as we go. Returns the file only if
     * its SHA-256 matches {@code expectedSha} (when provided); otherwise deletes
     * it and rejects {@code call} with a CHECKSUM error.
     */
    private File download(String url, String expectedSha, PluginCall call) {
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR);
        // mkdirs only runs when the folder is missing; if it then returns false, the folder could
        // not be created.
        if (!dir.exists() && !dir.mkdirs()) {
            call.reject("Could not create the download folder", "DOWNLOAD");
            return null;
        }

        // Fresh name each time so a half-written file can't be reused; clear
        // any stale downloads first.
        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File f : stale) //noinspection ResultOfMethodCallIgnored
                f.delete();
        }
        // The millisecond timestamp gives each download a new name, e.g. update-<millis>.apk.
        File outFile = new File(dir, "update-" + System.currentTimeMillis() + ".apk");

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection does not follow a redirect that changes protocol, so https never
            // turns into http; the final host is still re-checked below.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", APK_MIME + ", */*");

            // This call sends the request and follows any redirects, so getURL() afterwards
            // returns the final location.
            int code = conn.getResponseCode();

            if (code < 200 || code >= 300) {
                call.reject("Download failed (HTTP " + code + ")", "HTTP");
                return null;
            }

            // Re-validate the FINAL URL after redirects against the allowlist.
            String finalUrl = conn.getURL().toString();
            if (!isAllowedUrl(finalUrl)) {
                call.reject("Download redirected off cynoria.com", "INVALID_URL");
                return null;
            }

            // Returns -1 when no Content-Length is sent; pct then stays -1 until the closing 100%
            // emit.
            long total = conn.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long read = 0L;

            try (InputStream in = conn.getInputStream();
                 OutputStream out =new FileOutputStream (outFile)) {

                byte[] buf = new byte[64 * 1024];

                int n;
                int lastPct = -1;
                long lastNotify = 0;

                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    read += n;

                    // Example: 3 MB read of 12 MB gives 25. min caps the value at 100 if more
                    // bytes arrive than announced.
                    int pct = total > 0
                            ? (int) Math.min(100, (read * 100) / total)
                            : -1;

                    // elapsedRealtime is monotonic, so wall-clock changes do not affect the
                    // throttle.
                    long now = SystemClock.elapsedRealtime();

                    // Throttle: only when the percent changes AND at least 150ms
                    // since the last emit (always emit at 100%).
                    if (pct != lastPct
                            && (now - lastNotify >= 150 || pct == 100)
                    ) {
                        lastNotify = now;
                        lastPct = pct;
                        emitProgress(pct, read, total);
                    }
                }
            }

            // Ensure the final 100% is delivered even if it didn't hit a boundary.
            emitProgress(100, read, total > 0 ? total : read);

            // Without an expected hash, the digest is computed but never compared.
            if (expectedSha != null) {
                String actual = toHex(digest.digest());
                // Both sides are lowercase hex (normalizeSha lowercases, toHex emits lowercase),
                // so plain equals is enough.
                if (!actual.equals(expectedSha)) {
                //noinspection ResultOfMethodCallIgnored
                    outFile.delete();
                    JSObject err = new JSObject();
                    err.put("expected", expectedSha);
                    err.put("actual", actual);
                    call.reject("Downloaded file failed the SHA-256 check",
                            "CHECKSUM", err);

                    return null;
                }
            }

            return outFile;
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            outFile.delete();
            // Catches URL, I/O and digest errors alike; the partial file is removed before the
            // call is rejected.
            call.reject("Download failed: " + e.getMessage(), "DOWNLOAD", e);
            return null;
        } finally {
            // Runs on every path, including rejects and the success return.
            if (conn != null) conn.disconnect();
        }
    }

    private void emitProgress(int percent, long bytes, long total) {
        JSObject p = new JSObject();
        p.put("percent", percent);
        p.put("bytes", bytes);
        p.put("total", total);
        notifyListeners("downloadProgress", p);
    }

    private void launchInstaller(File apk, PluginCall call) {
        Context ctx = getContext();
        Uri uri;

        try {
            // The authority must be <package>.fileprovider, and its paths must cover
            // cache/updates, or this throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apk);
        } catch (IllegalArgumentException e) {
            call.reject("FileProvider is not configured for the update folder",
                    "INSTALL", e);
            return;
        }
        // This runs on the worker thread; the launch and the resolve are posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, APK_MIME);

                // The read grant lets the installer open the content URI; NEW_TASK starts it in
                // its own task.
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                getActivity().startActivity(intent);

                JSObject out = new JSObject();
                out.put("launched", true);
                call.resolve(out);
            } catch (ActivityNotFoundException e) {
                call.reject("No package installer available", "INSTALL", e);
            }
        });
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x prints a byte as two lowercase hex digits, negative bytes included, so a 32-byte
        // SHA-256 gives 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts any download in flight and drops queued tasks before the plugin tears down.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}

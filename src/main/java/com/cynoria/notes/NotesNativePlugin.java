package com.cynoria.notes;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Native atomic file-per-record backend for Notes' offline storage.
 *
 * Files are written as temp file -> fsync -> atomic rename. The file name IS the
 * record id, so a per-record write/delete never touches anything else.
 *
 * This plugin is a dumb byte-I/O layer; which files to read/write is decided by
 * the JS side.
 */
@CapacitorPlugin(name = "NotesNative")
public class NotesNativePlugin extends Plugin {

  /** Defense in depth: only allow plain file names without path separators. */
  private static final Pattern SAFE_NAME = Pattern.compile("^[A-Za-z0-9._-]{1,120}$");
  /**
   * Stored beside the records; the name passes SAFE_NAME, so readFile and writeFile can reach it
   * too, but clearAll skips it.
   */
  private static final String SHARE_FILE = "share.json";

  /**
   * The cap is enforced while reading, so an oversized stream is abandoned just past 8 MB.
   */
  private static final long MAX_IMAGE_BYTES = 8 * 1024 * 1024; // 8MB per image
  /**
   * Streams past the sixth accepted image are ignored; non-image streams do not count toward the
   * cap.
   */
  private static final int MAX_IMAGES = 6;

  private File dir() {
    File d = new File(getContext().getFilesDir(), "offline");
    // The result of mkdirs is ignored, so a failed create shows up later as an I/O error on read
    // or write.
    if (!d.exists()) d.mkdirs();
    return d;
  }

  private File fileFor(String name) {
    // The dot rule rejects ".", ".." and hidden names such as ".x.tmp", all of which the pattern
    // alone would accept.
    if (name == null || !SAFE_NAME.matcher(name).matches() || name.startsWith(".")) return null;

    return new File(dir(), name);
  }

  @Override
  public void load() {
    // Picks up a share that cold-started the app; shares to a running app arrive through
    // handleOnNewIntent.
    if (getActivity() != null) ingest(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    ingest(intent);
  }

  // ------------------------------------------------------------------
  // byte I/O
  // ------------------------------------------------------------------

  @PluginMethod
  public void readFile(PluginCall call) {
    File f = fileFor(call.getString("name"));

    if (f == null) {
      call.reject("Invalid name", "INVALID_NAME");
      return;
    }

    JSObject res = new JSObject();

    try {
      // A missing file resolves with data null rather than rejecting, so JS can tell "absent"
      // apart from an I/O error.
      res.put("data", f.exists() ? read(f) : null);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Read failed: " + e.getMessage(), "IO");
    }
  }

  @PluginMethod
  public void writeFile(PluginCall call) {
    File f = fileFor(call.getString("name"));

    String data = call.getString("data");

    if (f == null || data == null) {
      call.reject("Invalid name or data", "INVALID_NAME");
      return;
    }

    try {
      write(f, data);
      call.resolve();
    } catch (Exception e) {
      call.reject("Write failed: " + e.getMessage(), "IO");
    }
  }

  @PluginMethod
  public void deleteFile(PluginCall call) {
    File f = fileFor(call.getString("name"));
    if (f == null) {
      call.reject("Invalid name", "INVALID_NAME");
      return;
    }

    // Deleting an absent record still resolves.
    if (f.exists()) f.delete();

    call.resolve();
  }

  @PluginMethod
  public void clearAll(PluginCall call) {
    File d = dir();
    File[] kids = d.listFiles();

    if (kids != null) {
      for (File k : kids) {
        if (SHARE_FILE.equals(k.getName())) continue; // owned by the share handler

        // Leftover .tmp files from interrupted writes are removed along with the records.
        k.delete();
      }
    }

    call.resolve();
  }

  // ------------------------------------------------------------------
  // share-sheet capture (text + up to MAX_IMAGES images)
  // ------------------------------------------------------------------

  /** The pending share (shared text + any images as base64), if one is waiting. */
  @PluginMethod
  public void peekShare(PluginCall call) {
    JSObject res = new JSObject();

    try {
      File f = new File(dir(), SHARE_FILE);
      // An unreadable or malformed share file resolves as null instead of rejecting.
      res.put("share", f.exists() ? new JSObject(read(f)) : null);
    } catch (Exception e) {
      res.put("share", null);
    }

    call.resolve(res);
  }

  /** Discard the pending share once JS has consumed (or chosen to drop) it. */
  @PluginMethod
  public void clearShare(PluginCall call) {
    File f = new File(dir(), SHARE_FILE);
    if (f.exists()) f.delete();

    call.resolve();
  }

  private void ingest(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

    try {
      JSObject payload = new JSObject();

      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      // Fall back to the title when no subject is given.
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

      if (subject == null) subject = intent.getStringExtra(Intent.EXTRA_TITLE);

      // Always present (possibly empty).
      payload.put("text", text != null ? text : "");
      payload.put("subject", subject != null ? subject : "");

      ArrayList<Uri> streams = new ArrayList<>();

      if (Intent.ACTION_SEND.equals(action)) {
        Uri u = streamExtra(intent);
        if (u != null) streams.add(u);
      } else {
        ArrayList<Uri> many = streamListExtra(intent);
        if (many != null) streams.addAll(many);
      }

      JSArray images = new JSArray();
      ContentResolver cr = getContext().getContentResolver();

      for (Uri u : streams) {
        if (images.length() >= MAX_IMAGES) break;
        // Only content links: a file link could point at this app's own private files.
        if (!ContentResolver.SCHEME_CONTENT.equals(u.getScheme())) continue;

        String mime = cr.getType(u);
        if (mime == null) mime = intent.getType();
        if (mime == null || !mime.startsWith("image/")) continue;

        byte[] bytes;
        try {
          bytes = readAll(cr.openInputStream(u), MAX_IMAGE_BYTES);
        } catch (Exception e) {
          bytes = null; // a missing file or revoked permission skips this stream, not the share
        }

        if (bytes == null) continue; // unreadable or over the size cap

        JSObject img = new JSObject();
        // Names count only the accepted images, so skipped streams leave no gaps: shared-1.png,
        // shared-2.jpg.
        img.put("name", "shared-" + (images.length() + 1) + "." + ext(mime));
        img.put("mime", mime);
        img.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
        images.put(img);
      }

      payload.put("images", images);

      // Nothing useful to hand off (no text, no images) — ignore it.
      if ((text == null || text.trim().isEmpty()) && images.length() == 0) return;

      // Persist first, then notify listeners (retained until one attaches).
      File f = new File(dir(), SHARE_FILE);
      // Written before notifying, so the share stays on disk for peekShare even if no JS listener
      // exists yet.
      write(f, payload.toString());
      JSObject event = new JSObject();
      event.put("share", payload);
      // retain=true holds the event until the first listener attaches.
      notifyListeners("share", event, true);
    } catch (Exception ignore) {
      // best-effort; never crash the app on a malformed share
    } finally {
      // Clear the action so the same intent isn't ingested again.
      intent.setAction(null);
    }
  }

  @SuppressWarnings("deprecation")
  private static Uri streamExtra(Intent in) {
    // The typed overloads exist from API 33 onward; the untyped ones are deprecated there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return in.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);

    return in.getParcelableExtra(Intent.EXTRA_STREAM);
  }

  @SuppressWarnings("deprecation")
  private static ArrayList<Uri> streamListExtra(Intent in) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return in.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);

    return in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
  }

  private static String ext(String mime) {
    switch (mime) {
      case "image/png": return "png";
      case "image/gif": return "gif";
      case "image/webp": return "webp";
      default: return "jpg"; // jpeg + anything else
    }
  }

  /** Read all bytes, returning null if the stream is missing or exceeds maxBytes. */
  private static byte[] readAll(InputStream in, long maxBytes) throws Exception {
    if (in == null) return null;

    // Closes the caller's stream on every path, including the over-cap return.
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16 * 1024];

      long total = 0;
      int n;
      while ((n = in.read(buf)) != -1) {
        total += n;
        // Checked before the write, so out never holds more than maxBytes.
        if (total > maxBytes) return null;

        out.write(buf, 0, n);
      }

      return out.toByteArray();
    }
  }

  // ------------------------------------------------------------------
  // atomic durable IO
  // ------------------------------------------------------------------

  private static String read(File f) throws Exception {
    try (FileInputStream in = new FileInputStream(f)) {
      // Long.MAX_VALUE disables the cap, so readAll returns null here only for a null stream.
      byte[] b = readAll(in, Long.MAX_VALUE);

      return new String(b != null ? b : new byte[0], StandardCharsets.UTF_8);
    }
  }

  private static void write(File target, String data) throws Exception {
    // The temp file sits beside the target, so the rename stays within one directory and
    // filesystem.
    File tmp = new File(target.getParentFile(), target.getName() + ".tmp");

    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(data.getBytes(StandardCharsets.UTF_8));
      out.getFD().sync(); // flush to disk before the rename
    }

    // Where the rename can replace the target in one step, readers see either the old or the new
    // content, never a partial file.
    if (!tmp.renameTo(target)) {
      // rename can't overwrite on some filesystems — remove the target and retry once.
      target.delete();
      // Between the delete and this retry the target is absent; if the retry fails, only the .tmp
      // holds the data.
      if (!tmp.renameTo(target)) throw new Exception("rename failed");
    }
  }

}

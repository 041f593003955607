/*
 * Exercises how MainActivity takes share intents and hands them to NotesNative. Sender, registered
 * under the authority "sender", stands for the sharing app, and stream gives each content URI
 * fixed bytes to return when it is opened. A share arrives either at launch, through new
 * Page(intent), or later, through controller.newIntent. The tests read it back through peekShare,
 * the share listener, or offline/share.json.
 */
package com.cynoria.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /** The sharing app's side: a stream's type is its "type" query parameter. */
  public static class Sender extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void sender() {
    // Registers the provider before each test, so the sender URIs resolve.
    Robolectric.setupContentProvider(Sender.class, "sender");
  }

  private static Uri stream(String name, byte[] bytes) {
    Uri uri = Uri.parse("content://sender/" + name);
    // When the app opens this URI, the content resolver returns these bytes.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(bytes));
    return uri;
  }

  private static Intent send(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  /**
   * Returns the retained share object, or null when there is none.
   */
  private static JSObject peek(Page page) throws Exception {
    return page.call("NotesNative", "peekShare", new JSObject()).getJSObject("data").getJSObject("share");
  }

  @Test
  public void androidDeliversSharesToTheRunningActivity() {
    // All three share intents resolve to MainActivity as singleTask, which is why a later share
    // reaches the running activity through newIntent instead of a new instance.
    for (Intent share : new Intent[] {send("x"), send("x").setType("image/png"),
        new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")}) {
      ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
          .resolveActivity(share, 0).activityInfo;
      assertEquals(MainActivity.class.getName(), info.name);
      assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }
  }

  @Test
  public void sendThatStartsOrReachesTheApp() throws Exception {
    // Six bytes that start with the PNG signature; the stream has no type parameter, so Sender
    // reports no type for it, yet the expected name is shared-1.png.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
    Page page = new Page(send("buy milk").setType("image/png").putExtra(Intent.EXTRA_TITLE, "List")
        .putExtra(Intent.EXTRA_STREAM, stream("photo", png)));
    JSObject share = peek(page);
    assertEquals("buy milk", share.getString("text"));
    // With only EXTRA_TITLE present, the title becomes the subject; the second share has both, and
    // EXTRA_SUBJECT wins.
    assertEquals("List", share.getString("subject"));
    JSONObject image = share.getJSONArray("images").getJSONObject(0);
    assertEquals("shared-1.png", image.getString("name"));
    assertArrayEquals(png, Base64.decode(image.getString("base64"), Base64.DEFAULT));

    page.controller.newIntent(send("eggs").putExtra(Intent.EXTRA_SUBJECT, "Shopping")
        .putExtra(Intent.EXTRA_TITLE, "List"));
    share = peek(page);
    assertEquals("eggs", share.getString("text"));
    assertEquals("Shopping", share.getString("subject"));
    // The new share replaces the first, and without a stream its images are empty.
    assertEquals(0, share.getJSONArray("images").length());
  }

  @Test
  public void sendMultipleKeepsSixImagesWithinTheCap() throws Exception {
    Page page = Page.launch();
    ArrayList<Uri> streams = new ArrayList<>();
    // Kept first as shared-1.png; its single byte 1 is "AQ==" in base64.
    streams.add(stream("a?type=image/png", new byte[] {1}));
    // A text stream, which is dropped.
    streams.add(stream("b?type=text/plain", new byte[] {2}));
    // One byte over 8 MiB, dropped by the size cap.
    streams.add(stream("c?type=image/jpeg", new byte[8 * 1024 * 1024 + 1]));
    String[] types = {"image/gif", "image/webp", "image/jpeg", "image/png", "image/heic", "image/png"};
    // Five of these follow a to make six: gif, webp, jpeg, png, and heic (named .jpg with mime
    // image/heic); the final png is past the sixth and dropped.
    for (int i = 0; i < types.length; i++) streams.add(stream(i + "?type=" + types[i], new byte[] {3}));
    page.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

    // Reads the stored share straight from disk.
    File file = new File(page.activity.getFilesDir(), "offline/share.json");
    JSONArray images = new JSONObject(Files.readString(file.toPath())).getJSONArray("images");
    assertEquals(6, images.length());
    String[] names = {"shared-1.png", "shared-2.gif", "shared-3.webp", "shared-4.jpg", "shared-5.png",
        "shared-6.jpg"};
    for (int i = 0; i < names.length; i++) assertEquals(names[i], images.getJSONObject(i).getString("name"));
    assertEquals("image/heic", images.getJSONObject(5).getString("mime"));
    assertEquals("AQ==", images.getJSONObject(0).getString("base64"));
  }

  @Test
  public void fileLinksToTheAppsOwnFilesAreNotRead() throws Exception {
    Page page = Page.launch();
    page.call("NotesNative", "writeFile", new JSObject().put("name", "n1.json").put("data", "private"));
    // A file URI to the app's own note; the share keeps its text but does not read that file as an
    // image.
    Uri own = Uri.fromFile(new File(page.activity.getFilesDir(), "offline/n1.json"));
    page.controller.newIntent(send("note").setType("image/png").putExtra(Intent.EXTRA_STREAM, own));
    JSObject share = peek(page);
    assertEquals("note", share.getString("text"));
    assertEquals(0, share.getJSONArray("images").length());
  }

  @Test
  public void emptyShareIsIgnored() throws Exception {
    // Text of only whitespace leaves no share retained.
    Page page = new Page(send(" "));
    assertNull(peek(page));
  }

  @Test
  public void listenerGetsTheRetainedShareUntilCleared() throws Exception {
    Page page = new Page(send("buy milk"));
    // The addListener reply already carries the retained share; clearAll leaves it in place and
    // only clearShare removes it.
    JSObject event = page.call("NotesNative", "addListener", new JSObject().put("eventName", "share"));
    assertEquals("buy milk", event.getJSObject("data").getJSObject("share").getString("text"));
    page.call("NotesNative", "clearAll", new JSObject());
    assertEquals("buy milk", peek(page).getString("text"));
    page.call("NotesNative", "clearShare", new JSObject());
    assertNull(peek(page));
  }
}

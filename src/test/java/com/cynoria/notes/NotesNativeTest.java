/*
 * Exercises NotesNative's file methods through Page, checking the replies and the files actually
 * left in the app's offline folder.
 */
package com.cynoria.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotesNativeTest {
  private Page page;
  private File dir;

  @Before
  public void start() {
    page = Page.launch();
    // The folder where the plugin's files are expected to appear.
    dir = new File(page.activity.getFilesDir(), "offline");
  }

  private JSObject call(String method, String name, String data) throws Exception {
    JSObject options = new JSObject().put("name", name);
    // Leaving data out when it is null lets a test send a write with no data at all.
    if (data != null) options.put("data", data);
    return page.call("NotesNative", method, options);
  }

  private String error(String method, String name, String data) throws Exception {
    return call(method, name, data).getJSObject("error").getString("code");
  }

  @Test
  public void writeReadDelete() throws Exception {
    assertTrue(call("writeFile", "n1.json", "hello").getBool("success"));
    assertEquals("hello", call("readFile", "n1.json", null).getJSObject("data").getString("data"));
    assertArrayEquals(new String[] {"n1.json"}, dir.list());
    assertTrue(call("deleteFile", "n1.json", null).getBool("success"));
    // A read after a delete answers with null data rather than an error, and deleting a missing
    // file still succeeds.
    assertTrue(call("readFile", "n1.json", null).getJSObject("data").isNull("data"));
    assertTrue(call("deleteFile", "n1.json", null).getBool("success"));
  }

  @Test
  public void clearAllKeepsTheShare() throws Exception {
    call("writeFile", "a.json", "1");
    call("writeFile", "share.json", "{}");
    // A temporary file made directly on disk; clearAll removes it along with the notes but keeps
    // share.json.
    assertTrue(new File(dir, "b.json.tmp").createNewFile());
    assertTrue(page.call("NotesNative", "clearAll", new JSObject()).getBool("success"));
    assertArrayEquals(new String[] {"share.json"}, dir.list());
  }

  @Test
  public void rejectsBadNamesAndMissingData() throws Exception {
    // A path with "..", a name starting with a dot, and a write with no data all return
    // INVALID_NAME.
    assertEquals("INVALID_NAME", error("readFile", "../etc", null));
    assertEquals("INVALID_NAME", error("writeFile", ".n1.json", "x"));
    assertEquals("INVALID_NAME", error("writeFile", "n1.json", null));
  }
}

package com.cynoria.notes;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private Page page;

  @Before
  public void start() {
    page = Page.launch();
  }

  @Test
  public void getInfoGivesTheBuild() throws Exception {
    JSObject info = page.call("AppUpdater", "getInfo", new JSObject()).getJSObject("data");
    assertEquals(7, info.getInt("versionCode"));
    assertEquals("1.1.1", info.getString("versionName"));
    assertEquals("sideload", info.getString("distribution"));
  }
}

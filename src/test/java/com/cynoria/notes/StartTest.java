/*
 * Launches MainActivity from the launcher and checks that its Capacitor bridge registered both the
 * NotesNative and AppUpdater plugins.
 */
package com.cynoria.notes;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsTheBridgeWithBothPlugins() {
    Page page = Page.launch();
    assertNotNull(page.activity.getBridge().getPlugin("NotesNative"));
    assertNotNull(page.activity.getBridge().getPlugin("AppUpdater"));
  }
}

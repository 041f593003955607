package com.cynoria.notes;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge that exposes NotesNative and AppUpdater to JS.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate() so the bridge picks them up.
    registerPlugin(NotesNativePlugin.class);
    registerPlugin(AppUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

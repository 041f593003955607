package com.cynoria.notes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the web page does here: starts MainActivity, posts the messages that Capacitor's
 * native-bridge.js posts to the androidBridge interface, and reads the replies that come back as
 * window.Capacitor.fromNative(...).
 */
final class Page {
  private static final String REPLY = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** Every reply that came back, listeners' events too, in order. */
  final List<JSObject> replies = new ArrayList<>();
  private final WebView webView;
  private final MessageHandler androidBridge;
  private String lastScript;
  private int lastId;

  Page(Intent intent) {
    // Each test gets new app folders, but FileProvider keeps the first test's in a static cache.
    try {
      Field cache = FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Android's start from the launcher. */
  static Page launch() {
    return new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Posts one message and returns its callbackId without waiting. */
  String post(String message) throws JSONException {
    androidBridge.postMessage(message);
    return new JSObject(message).getString("callbackId");
  }

  String post(String plugin, String method, JSObject options) throws JSONException {
    JSObject message = new JSObject();
    message.put("type", "message");
    message.put("callbackId", String.valueOf(++lastId));
    message.put("pluginId", plugin);
    message.put("methodName", method);
    message.put("options", options);
    return post(message.toString());
  }

  /** Calls a plugin method and waits for its reply. */
  JSObject call(String plugin, String method, JSObject options) throws Exception {
    return reply(post(plugin, method, options));
  }

  /** Runs the main looper a task at a time until the reply to callbackId comes back. */
  JSObject reply(String callbackId) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != lastScript && script.startsWith(REPLY)) {
        lastScript = script;
        JSObject reply = new JSObject(script.substring(REPLY.length(), script.length() - 1));
        replies.add(reply);
        if (callbackId.equals(reply.getString("callbackId"))) return reply;
      } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(2);
      } else {
        shadowOf(Looper.getMainLooper()).runOneTask();
      }
    }
    throw new AssertionError("No reply to callback " + callbackId);
  }
}

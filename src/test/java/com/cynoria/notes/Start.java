package com.cynoria.notes;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The app's start here: Android launches MainActivity under Robolectric, then this posts each line
 * of the named file of bridge messages to the bridge, as the web page does, and prints every reply
 * that comes back, in order. With no file it prints the plugins the bridge registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    if (args.length > 0 && !args[0].isEmpty()) System.setProperty("notes.messages", args[0]);
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Page page = Page.launch();
    String messages = System.getProperty("notes.messages");
    if (messages == null) {
      Field plugins = page.activity.getBridge().getClass().getDeclaredField("plugins");
      plugins.setAccessible(true);
      ((Map<?, ?>) plugins.get(page.activity.getBridge())).keySet().forEach(System.out::println);
      return;
    }
    int printed = 0;
    for (String line : Files.readAllLines(Paths.get(messages))) {
      if (line.isBlank()) continue;
      String callbackId = page.post(line);
      // A listener's call stays open: its replies are the events, printed as they come.
      if (!"addListener".equals(new JSObject(line).getString("methodName"))) page.reply(callbackId);
      for (; printed < page.replies.size(); printed++) System.out.println(page.replies.get(printed));
    }
  }
}

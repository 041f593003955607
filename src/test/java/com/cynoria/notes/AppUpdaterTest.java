/*
 * Exercises the AppUpdater plugin through Page against a local HTTPS server, with each test
 * posting bridge messages and reading the replies. start makes a certificate once with keytool,
 * builds one TLS context that both serves and trusts that key, and installs it as
 * HttpsURLConnection's default socket factory. serve sends /away.apk as a redirect to another
 * host, answers /app.apk and /slow.apk with the APK bytes, holding /slow.apk until release opens,
 * and returns 404 for anything else. The requests counter and the release latch are the state the
 * tests share with the server thread.
 */
package com.cynoria.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  /**
   * The update server's certificate, for dl.cynoria.com and an off-domain name; the JVM's
   * jdk.net.hosts.file setting points both at this machine.
   */
  private static final File KEYSTORE = new File("target/update-server.p12");
  /**
   * Three MiB of bytes from a fixed seed, so the content and its SHA-256 are the same on every
   * run; it is both the response body and the content expected in the installer's file.
   */
  private static final byte[] APK = new byte[3 * 1024 * 1024];

  /**
   * Counts every request the server receives, so a test can show that a rejected URL never reached
   * the network.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * Holds /slow.apk responses until counted down; a latch opens only once, and each test gets a
   * new one with its instance.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpsServer server;
  private String base;
  private Page page;

  @Before
  public void start() throws Exception {
    // The keystore is generated only when missing and then reused; its subject alternative names
    // cover both host names, so a connection to the redirect target would pass the certificate
    // check and an INVALID_URL there has to come from another check.
    if (!KEYSTORE.exists()) {
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
          "RSA", "-dname", "CN=dl.cynoria.com", "-ext", "SAN=dns:dl.cynoria.com,dns:files.example.net",
          "-validity", "3650", "-keystore", KEYSTORE.getPath(), "-storepass", "secret")
          .inheritIO().start().waitFor();
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      keys.load(in, "secret".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, "secret".toCharArray());
    // Trust is built from the same keystore, so the generated certificate is its own trusted root
    // on the client side.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Applies JVM-wide to every HttpsURLConnection opened afterwards, not only to this test's
    // requests.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    new Random(7).nextBytes(APK);
    // Port 0 lets the system pick a free port, which is read back for base; a backlog of 0 leaves
    // the system default.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::serve);
    server.start();
    // Uses the host name rather than the loopback address; the hosts setting resolves it to this
    // machine.
    base = "https://dl.cynoria.com:" + server.getAddress().getPort();
    page = Page.launch();
  }

  private void serve(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/away.apk")) {
      exchange.getResponseHeaders().set("Location",
          "https://files.example.net:" + server.getAddress().getPort() + "/app.apk");
      // A length of -1 sends headers with no body.
      exchange.sendResponseHeaders(302, -1);
    } else if (path.equals("/app.apk") || path.equals("/slow.apk")) {
      try {
        // An interrupt restores the thread's flag and the response is still sent.
        if (path.equals("/slow.apk")) release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // A fixed length equal to APK.length, so the client can read to the exact end.
      exchange.sendResponseHeaders(200, APK.length);
      exchange.getResponseBody().write(APK);
    } else {
      exchange.sendResponseHeaders(404, -1);
    }
    exchange.close();
  }

  @After
  public void stop() {
    // Opens the latch before stopping, so a handler still waiting on /slow.apk can finish instead
    // of blocking.
    release.countDown();
    server.stop(0);
  }

  /**
   * Returns the callbackId without waiting, so a test can start a download and keep going.
   */
  private String download(String url, String sha256) throws Exception {
    return page.post("AppUpdater", "downloadAndInstall", new JSObject().put("url", url).put("sha256", sha256));
  }

  /**
   * Waits for the reply and takes its error code, which fails with an exception if the reply has
   * no error.
   */
  private String error(String callbackId) throws Exception {
    return page.reply(callbackId).getJSObject("error").getString("code");
  }

  @Test
  public void getInfoGivesTheBuild() throws Exception {
    JSObject info = page.call("AppUpdater", "getInfo", new JSObject()).getJSObject("data");
    assertEquals(7, info.getInt("versionCode"));
    assertEquals("1.1.1", info.getString("versionName"));
    assertEquals("sideload", info.getString("distribution"));
  }

  @Test
  public void downloadWithItsHashOpensTheInstaller() throws Exception {
    String listener = page.post("AppUpdater", "addListener", new JSObject().put("eventName", "downloadProgress"));
    StringBuilder sha = new StringBuilder();
    // Builds the expected hash as uppercase hex, two digits per byte (for example 0x0a becomes
    // "0A"), so the accepted form is uppercase.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) sha.append(String.format("%02X", b));
    JSObject reply = page.reply(download(base + "/app.apk", sha.toString()));
    assertTrue(reply.getJSObject("data").getBool("launched"));
    JSObject last = null;
    // Page.replies keeps every reply in order, listener events included, so the last match is the
    // final progress event.
    for (JSObject event : page.replies) if (listener.equals(event.getString("callbackId"))) last = event;
    assertEquals(100, last.getJSObject("data").getInt("percent"));

    Intent installer = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("com.cynoria.notes.fileprovider", installer.getData().getAuthority());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Opening the FileProvider URI through the content resolver shows that it resolves to the
    // downloaded bytes.
    try (InputStream in = page.activity.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(APK, in.readAllBytes());
    }
  }

  @Test
  public void wrongHashRejectsAndDeletes() throws Exception {
    // "00" cannot match a 64-digit SHA-256. The empty array, not null, means the updates folder
    // exists but holds nothing.
    assertEquals("CHECKSUM", error(download(base + "/app.apk", "00")));
    assertArrayEquals(new String[0], new File(page.activity.getCacheDir(), "updates").list());
  }

  @Test
  public void onlyHttpsOnCynoriaIsFetched() throws Exception {
    assertEquals("INVALID_URL", error(download("http://dl.cynoria.com/app.apk", null)));
    assertEquals("INVALID_URL", error(download("https://example.com/app.apk", null)));
    assertEquals("INVALID_URL", error(download("https://evilcynoria.com/app.apk", null)));
    assertEquals(0, requests.get());
    // The first URL is allowed, but its redirect leaves the domain; a 404 gives the separate code
    // HTTP.
    assertEquals("INVALID_URL", error(download(base + "/away.apk", null)));
    assertEquals("HTTP", error(download(base + "/missing.apk", null)));
  }

  @Test
  public void oneDownloadAtATime() throws Exception {
    // The first download stays pending while the server holds it, so the second is refused with
    // BUSY; opening the latch then lets the first one succeed.
    String first = download(base + "/slow.apk", null);
    assertEquals("BUSY", error(download(base + "/app.apk", null)));
    release.countDown();
    assertTrue(page.reply(first).getBool("success"));
  }

  @Test
  public void installPermission() throws Exception {
    // Robolectric's package manager flag decides what canInstall reports, and it is set both ways
    // here.
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(page.call("AppUpdater", "canInstall", new JSObject()).getJSObject("data").getBool("allowed"));
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertFalse(page.call("AppUpdater", "canInstall", new JSObject()).getJSObject("data").getBool("allowed"));

    page.call("AppUpdater", "openInstallSettings", new JSObject());
    Intent settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:com.cynoria.notes"), settings.getData());
  }
}

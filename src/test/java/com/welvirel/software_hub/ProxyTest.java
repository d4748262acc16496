/*
 * Drives the yzw/proxy channel: storing, reading and clearing an encrypted subscription URL in the
 * yzw_proxy_store preferences, and starting and stopping the proxy core process. The core tests
 * start a real core with a SOCKS inbound on a free loopback port and send traffic through it. The
 * @After hook stops the core after every test, so no process outlives its test.
 */
package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import unnamed.AesKeyHolder;

public class ProxyTest extends AppTestBase {
    /**
     * 33 characters, so its stored form is 61 bytes.
     */
    static final String URL = "https://sub.example.org/a?token=1";

    @After
    public void stopCore() {
        proxy("stop");
    }

    Object proxy(String method, Object... keyValues) {
        return call("yzw/proxy", method, keyValues);
    }

    SharedPreferences store() {
        return activity.getSharedPreferences("yzw_proxy_store", 0);
    }

    /** Starts the core with a socks inbound on a free loopback port, which it returns. */
    Map start(int port) {
        // Minimal core config: one SOCKS inbound on the given loopback port and a direct
        // ("freedom") outbound.
        String config = "{\"log\":{\"loglevel\":\"info\"},\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + port
                + ",\"protocol\":\"socks\"}],\"outbounds\":[{\"protocol\":\"freedom\"}]}";
        return (Map) proxy("start", "config", config, "workDir", activity.getFilesDir() + "/core", "port", port);
    }

    /**
     * Binds port 0 to get a port from the OS, then releases it for the core.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void saveSubStoresTheTrimmedUrlEncrypted() {
        // Surrounding spaces and the newline are trimmed before saving.
        assertEquals(Map.of("ok", true), proxy("saveSub", "url", "  " + URL + "\n"));
        byte[] stored = Base64.decode(store().getString("sub_v2", ""), 0);
        // The stored bytes are the URL plus 28: 12 bytes before it and 16 after, so 12 + 33 + 16 =
        // 61.
        assertEquals(12 + URL.length() + 16, stored.length);
        // The host name does not appear in the stored bytes, so the URL is not kept as plain text.
        assertFalse(new String(stored).contains("example"));
    }

    @Test
    public void decryptSubGivesTheStoredUrl() {
        proxy("saveSub", "url", URL);
        assertEquals(Map.of("ok", true, "url", URL, "source", "device"), proxy("decryptSub"));
    }

    @Test
    public void clearSubRemovesTheStoredCopy() {
        proxy("saveSub", "url", URL);
        assertEquals(Map.of("ok", true), proxy("clearSub"));
        assertFalse(store().contains("sub_v2"));
    }

    @Test
    public void nothingStoredOrUndecryptableIsRefused() {
        Map refused = Map.of("ok", false, "reason", "本机没有订阅");
        assertEquals(refused, proxy("decryptSub"));
        // Flag 2 writes base64 without line breaks; bytes that do not decrypt are refused with the
        // same reply as an empty store.
        store().edit().putString("sub_v2", Base64.encodeToString(new byte[40], 2)).commit();
        assertEquals(refused, proxy("decryptSub"));
    }

    @Test
    public void startedCoreCarriesARequest() throws Exception {
        int port = freePort();
        assertEquals(Map.of("ok", true), start(port));
        // A local HTTP server on a random port that answers "hello".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The request goes through the core's SOCKS port, so the reply proves the core
            // forwarded it.
            Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
            assertEquals("hello", new String(url.openConnection(socks).getInputStream().readAllBytes()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void runningCoreIsReportedLoggedAndStopped() throws Exception {
        int port = freePort();
        start(port);
        assertEquals(true, proxy("isRunning"));
        // The log is passed as the assertion message so a failure shows what the core printed.
        assertTrue((String) proxy("log"), ((String) proxy("log")).contains("listening TCP on 127.0.0.1:" + port));
        assertEquals(Map.of("ok", true), proxy("stop"));
        assertEquals(false, proxy("isRunning"));
    }

    @Test
    public void versionNamesTheCore() {
        assertTrue(((String) proxy("version")).startsWith("V2Ray "));
    }

    @Test
    public void coreExitingAtOnceIsReported() {
        // "{" is broken JSON, so the core exits at once and start reports that instead of
        // succeeding.
        Map reply = (Map) proxy("start", "config", "{", "port", 1);
        assertEquals(false, reply.get("ok"));
        assertTrue((String) reply.get("reason"), ((String) reply.get("reason")).startsWith("核心已退出"));
        assertEquals(false, proxy("isRunning"));
    }

    @Test
    public void startStopsTheRunningCore() throws Exception {
        start(freePort());
        // AesKeyHolder.process holds the core process the last start launched.
        Process first = AesKeyHolder.process;
        assertEquals(Map.of("ok", true), start(freePort()));
        // A second start ends the first core before launching a new one.
        assertFalse(first.isAlive());
        assertTrue(AesKeyHolder.process.isAlive());
    }
}

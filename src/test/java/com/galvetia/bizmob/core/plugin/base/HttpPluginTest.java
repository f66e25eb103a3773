/*
 * Starts a local app server with ServerHost, sends RELOAD_WEB page calls built by call, and reads
 * each callback's JavaScript with AppHost.js to check the answer and the error code. The error
 * codes checked are NE0001 once the server is stopped, HE0500 from a server using a different key,
 * NE0002 from a socket that accepts but never answers, and CE0001 from a server replying in plain
 * text to an encrypting app. The server keeps each raw request body in received, which shows
 * whether a body went out encrypted. tearDown stops the server and resets the static encryption
 * switch and key, which would otherwise carry into the next test.
 */
package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.server.AppServer;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.ServerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** J50: RELOAD_WEB to the stand-in app server; encrypted bodies; the network error codes. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginTest {
    /**
     * Kept in a field so tearDown can stop it even when an assertion fails; a test that stops it
     * itself sets it to null.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        AppConfig.useEncryptedComm = false;
        BMCInit.cipherKey = "";
    }

    static String call(String trcode, String body, int timeout, String callback) {
        // The trcode goes both in param and in the message header; body is spliced in raw, so it
        // must already be JSON text.
        return "{\"id\":\"RELOAD_WEB\",\"param\":{\"trcode\":\"" + trcode + "\",\"read_timeout\":" + timeout
                + ",\"progress\":false,\"message\":{\"header\":{\"trcode\":\"" + trcode + "\"},\"body\":" + body
                + "},\"callback\":\"" + callback + "\"}}";
    }

    @Test
    public void trcodeAnsweredByTheServerReachesThePageAndAStoppedServerGivesNE0001() throws Exception {
        server = ServerHost.start(null);
        AppHost host = AppHost.start();

        host.call(call("SV0001", "{\"q\":\"abc\"}", 5000, "cb"));
        String answer = AppHost.js("{callback:\"cb\"}");
        // The answer is passed as the failure message, so a mismatch shows what the page received.
        assertTrue(answer, answer.contains("\"q\":\"abc\"") && answer.contains("\"result\":true"));
        assertTrue(server.received.get(0).contains("\"q\":\"abc\""));

        server.stop();
        server = null;
        // With the server stopped, the same trcode must answer NE0001.
        host.call(call("SV0001", "{}", 5000, "down"));
        assertTrue(AppHost.js("{callback:\"down\"}").contains("\"error_code\":\"NE0001\""));
    }

    @Test
    public void bodiesAreEncryptedWithTheAppTitleKeyExceptTheListedTrcodes() throws Exception {
        AppConfig.useEncryptedComm = true;
        // The same key is handed to the server, so the server can decrypt the app's bodies and
        // reply.
        BMCInit.cipherKey = "0123456789abcdef";
        server = ServerHost.start(BMCInit.cipherKey);
        AppHost host = AppHost.start();

        host.call(call("SV0002", "{\"n\":\"secret value\"}", 5000, "enc"));
        assertTrue(AppHost.js("{callback:\"enc\"}").contains("\"n\":\"secret value\""));
        // The raw body the server got must not contain the plain value, which shows that the body
        // was encrypted.
        assertFalse(server.received.get(0).contains("secret value"));

        // Sent as ZZ0010, the body reaches the server in plain text even though encryption is on.
        host.call(call("ZZ0010", "{\"n\":\"plain value\"}", 5000, "plain"));
        assertTrue(AppHost.js("{callback:\"plain\"}").contains("\"n\":\"plain value\""));
        assertTrue(server.received.get(1).contains("plain value"));
    }

    @Test
    public void aServerErrorGivesHE0500AndASilentServerGivesNE0002() throws Exception {
        AppConfig.useEncryptedComm = true;
        BMCInit.cipherKey = "0123456789abcdef";
        server = ServerHost.start("fedcba9876543210");       // cannot read the app's bodies
        AppHost host = AppHost.start();
        host.call(call("SV0003", "{\"n\":1}", 5000, "err"));
        assertTrue(AppHost.js("{callback:\"err\"}").contains("\"error_code\":\"HE0500\""));

        // Port 0 picks a free port; the thread accepts one connection and holds it open for 3
        // seconds without replying, while the request below uses a read_timeout of only 300.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> { try (Socket s = silent.accept()) { Thread.sleep(3000); } catch (Exception e) { } }).start();
            // Only the server port in the settings manager changes, so the app reaches the silent
            // socket on the same host.
            BMCManager.INSTANCE.getSettingsManager().setServerPort(String.valueOf(silent.getLocalPort()));
            host.call(call("SV0003", "{\"n\":1}", 300, "slow"));
            assertTrue(AppHost.js("{callback:\"slow\"}").contains("\"error_code\":\"NE0002\""));
        }

        // A server that answers in plain text while the app encrypts: the page hears the error.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered with an unencrypted JSON header and body, which the encrypting
        // app cannot decrypt.
        plain.createContext("/", ex -> {
            byte[] reply = "{\"header\":{\"result\":true},\"body\":{\"n\":1}}".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        plain.start();
        try {
            BMCManager.INSTANCE.getSettingsManager().setServerPort(String.valueOf(plain.getAddress().getPort()));
            host.call(call("SV0003", "{\"n\":1}", 5000, "plain"));
            assertTrue(AppHost.js("{callback:\"plain\"}").contains("\"error_code\":\"CE0001\""));
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            plain.stop(0);
        }
    }
}

package com.jalverex.adtauthsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalverex.adtauthsdk.api.AASApiHelper;
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse;
import com.jalverex.adtauthsdk.util.AASError;
import com.jalverex.adtauthsdk.util.AASResult;
import com.jalverex.adtauthsdk.util.Strings;
import com.skt.tid.network.AuthRepository;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The rules of checkNetwork: the flow-token redirect the ServiceInterceptor reads, and the error code 101. */
@RunWith(RobolectricTestRunner.class)
public class ADTAuthSdkTest {
    private HttpServer server;
    private String base;
    /** The sign-in entry's answer: status, Location and body. */
    private int status;
    private String location;
    private String body;

    @Before
    public void start() throws Exception {
        AASApiHelper.INSTANCE.setFlowToken("");
        AASApiHelper.INSTANCE.setLoginUrl("");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ADTAuthSdk.getInstance().init(RuntimeEnvironment.getApplication(), base + "/login", base + "/join?a=1",
                base, base, base, "t-client", AuthRepository.SERVER.STG);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** What checkNetwork gives: "next" with the flow token and login url, or the failure's code and message. */
    private String check(int status, String location, String body) throws Exception {
        this.status = status;
        this.location = location;
        this.body = body;
        BlockingQueue<String> out = new ArrayBlockingQueue<>(1);
        ADTAuthSdk.getInstance().setResultCallback(new AASResult() {
            @Override public void onResponse(ServiceTokenResponse response) { }
            @Override public void onFailure(AASError error) { out.add(error.getCode() + " " + error.getMessage()); }
        });
        ADTAuthSdk.getInstance().checkNetwork(() -> {
            out.add("next " + AASApiHelper.INSTANCE.getFlowToken() + " " + AASApiHelper.INSTANCE.getLoginUrl());
            return kotlin.Unit.INSTANCE;
        });
        // The answer comes on the main thread.
        for (int i = 0; i < 500 && out.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out.poll();
    }

    @Test
    public void theFlowTokenRedirectIsReadAndWhatIsNotOneFails() throws Exception {
        // A login page's address (followed by the stand-in's redirect) is SKIntegratedAuthPluginTest's.
        assertEquals("next F1 ", check(302, "ssosdk://login?client_id=C1&flow_token=F1", ""));
        assertEquals("C1", AASApiHelper.INSTANCE.getClientId());
        // The service is being checked: its notice page is loaded as it is.
        assertEquals("next service_checking ssosdk://notice/service_checking",
                check(302, "ssosdk://notice/service_checking", ""));
        AASApiHelper.INSTANCE.setFlowToken("");
        // An error body with the redirect gives the server's error; a page instead of a redirect gives 101.
        assertEquals("101 blocked_device", check(302, "ssosdk://login", "{\"error\":\"blocked_device\"}"));
        assertEquals("101 로그인 페이지 호출 실패", check(200, null, "<html>sign in</html>"));
    }

    @Test
    public void aesTextComesBackAndTheSameTextEncryptsDifferentlyEachTime() {
        String once = Strings.Companion.AESencrypt("kim01");
        assertNotEquals(once, Strings.Companion.AESencrypt("kim01"));
        assertEquals("kim01", Strings.Companion.AESdecrypt(once));
    }
}

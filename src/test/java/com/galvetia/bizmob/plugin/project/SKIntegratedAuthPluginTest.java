/*
 * Drives SKIntegratedAuthPlugin through AppHost as the page would, against a local AASSignInServer
 * that accepts one fixed set of credentials. Each test gets a fresh server and host from start.
 * Most tests call init first so the plugin knows the server's hosts, then send plugin calls as
 * JSON and read the answers AppHost recorded for each callback. Where the plugin opens the sign-in
 * activity, the test builds it from the started intent and sends what the page's script would
 * through its MobileSDK interface. The SDK's flow token and login url live in
 * AASApiHelper.INSTANCE and persist between tests.
 */
package com.galvetia.bizmob.plugin.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalverex.adtauthsdk.R;
import com.jalverex.adtauthsdk.api.AASApiHelper;
import com.jalverex.adtauthsdk.server.AASSignInServer;
import com.jalverex.adtauthsdk.ui.ADTSignInWebViewActivity;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** J70: the page's SKIntegratedAuthPlugin calls, from the app's start, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SKIntegratedAuthPluginTest {
    /**
     * Started before and stopped after each test; its host() is the base of every url that init
     * passes to the plugin.
     */
    private AASSignInServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // A new process: the SDK's flow state from the tests before stays in this class loader.
        AASApiHelper.INSTANCE.setFlowToken("");
        // With both values empty, each test's login must get a new flow token and login url
        // through the server's redirect.
        AASApiHelper.INSTANCE.setLoginUrl("");
        // Accepts only id kim01 with password pw-1234 for client skcs-app; the client id shows up
        // again in the login url the first test checks.
        server = new AASSignInServer("skcs-app", Map.of("id", "kim01", "password", "pw-1234"));
        server.start();
        host = AppHost.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The page's call; the answer that reached the page's callback, as JSON. */
    private JSONObject call(String type, String extra) throws Exception {
        // The callback name is cb plus the number of lines the page has received so far, so
        // successive calls get different names as the record grows, and AppHost.js finds this
        // call's answer rather than an earlier one's.
        String cb = "cb" + AppHost.page.size();
        // The param is built by concatenation, so extra must be empty or begin with a comma
        // followed by more JSON fields.
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"" + type + "\",\"callback\":\"" + cb + "\"" + extra + "}}");
        String js = AppHost.js("{callback:\"" + cb + "\"");
        // Cuts the answer out of the recorded script, from just after "{message:" (9 characters)
        // to the last "}, {", which leaves the object the plugin sent; null when no line for this
        // callback exists.
        return js == null ? null : new JSONObject(js.substring(js.indexOf("{message:") + 9, js.lastIndexOf("}, {")));
    }

    private JSONObject init() throws Exception {
        // Points the auth, service and front hosts at the same local server under different paths;
        // the front path is the one the login url check expects.
        String h = server.host();
        return call("init", ",\"signInUrl\":\"" + server.signInUrl() + "\",\"signUpUrl\":\"" + server.signUpUrl()
                + "\",\"authHost\":\"" + h + "/auth\",\"serviceHost\":\"" + h + "/service\",\"frontHost\":\"" + h
                + "/front\",\"tClientId\":\"t-client\"");
    }

    /** The sign-in web page the SDK opened (another program's page: the test plays its part). */
    private static ActivityController<ADTSignInWebViewActivity> signInPage() {
        // Lets queued work run, up to 100 rounds, until an activity start is recorded, since the
        // SDK may start the page after the call has returned.
        for (int i = 0; i < 100 && AppHost.started.isEmpty(); i++) AppHost.settle();
        Intent intent = AppHost.nextStarted();
        assertNotNull(intent);
        // Creates and resumes the sign-in activity from that intent, so its web view loads the url
        // the SDK put into it.
        return Robolectric.buildActivity(ADTSignInWebViewActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<ADTSignInWebViewActivity> page) {
        return page.get().findViewById(R.id.wv_result);
    }

    /** What the page's script sends: MobileSDK.getData(json). */
    private static void send(ActivityController<ADTSignInWebViewActivity> page, String message, String data) {
        ((ADTSignInWebViewActivity.WebInterface) shadowOf(webView(page)).getJavascriptInterface("MobileSDK"))
                .getData("{\"isSucceeded\":true,\"message\":\"" + message + "\",\"data\":" + data + "}");
        // Runs the work the message queued, so the plugin's answer or the next page start is
        // recorded before the test looks for it.
        AppHost.settle();
    }

    @Test
    public void initLoginThenGetAccessTokenGivesTheSignInPagesTokens() throws Exception {
        assertTrue(init().getBoolean("result"));
        // The login answer only arrives after the page sends LOGIN, so this call goes directly to
        // the host with a fixed callback name instead of through call().
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"login\",\"callback\":\"login\"}}");
        ActivityController<ADTSignInWebViewActivity> page = signInPage();
        // The login page the flow-token redirect named, for this device type.
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.host() + "/front/apps/login?client_id=skcs-app&flow_token="));
        assertTrue(url.endsWith("&device_type=3"));

        // A page of another site in the sign-in view is not served; a SAVE_ID without data changes nothing.
        webView(page).loadUrl("https://other.example/");
        send(page, "LOGIN", "{\"access_token\":\"AT-X\",\"refresh_token\":\"RT-X\",\"id\":\"x\"}");
        assertFalse(page.get().isFinishing());
        // Back on the login url, messages from the page are handled again.
        webView(page).loadUrl(url);
        send(page, "SAVE_ID", "null");
        // autologinYn Y is what makes checkAutoLogin answer true at the end of this test.
        send(page, "LOGIN", "{\"access_token\":\"AT-1\",\"refresh_token\":\"RT-1\",\"id\":\"kim01\",\"autologinYn\":\"Y\"}");
        assertTrue(page.get().isFinishing());
        // The tokens and user id in the login answer come from the LOGIN data the page sent.
        assertTrue(AppHost.js("{callback:\"login\"}").contains("\"result\":true,\"accessToken\":\"AT-1\",\"refreshToken\":\"RT-1\",\"userId\":\"kim01\""));

        // getAccessToken returns what the login stored, after the sign-in page has already closed.
        JSONObject token = call("getAccessToken", "");
        assertEquals("AT-1", token.getString("accessToken"));
        assertEquals("RT-1", token.getString("refreshToken"));
        assertTrue(call("checkAutoLogin", "").getBoolean("result"));
    }

    @Test
    public void setAccessTokenIsStoredAndLogoutClearsIt() throws Exception {
        init();
        assertTrue(call("setAccessToken", ",\"accessToken\":\"AT-9\",\"refreshToken\":\"RT-9\"").getBoolean("result"));
        assertEquals("AT-9", call("getAccessToken", "").getString("accessToken"));

        // After logout both tokens read as empty strings, not as missing keys, and auto login is
        // off.
        assertTrue(call("logout", "").getBoolean("result"));
        JSONObject token = call("getAccessToken", "");
        assertEquals("", token.getString("accessToken"));
        assertEquals("", token.getString("refreshToken"));
        assertEquals(false, call("checkAutoLogin", "").getBoolean("result"));
    }

    @Test
    public void signUpOpensTheSignUpPageForTheServiceAndEndsWithItsAnswer() throws Exception {
        init();
        // The sign-up page url is init's signUpUrl with the call's serviceId and the device type
        // appended.
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"signUp\",\"serviceId\":\"skcs\",\"callback\":\"join\"}}");
        ActivityController<ADTSignInWebViewActivity> page = signInPage();
        assertEquals(server.signUpUrl() + "&service_id=skcs&device_type=3", shadowOf(webView(page)).getLastLoadedUrl());
        // COMPLETE_JOIN with empty data does not count as success: the join callback gets result
        // false with code 103.
        send(page, "COMPLETE_JOIN", "{}");
        assertTrue(AppHost.js("{callback:\"join\"}").contains("\"result\":false,\"errorCode\":103"));
    }

    @Test
    public void theSignInPagesOtherEndingsReachThePage() throws Exception {
        init();
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"login\",\"callback\":\"c1\"}}");
        // Closing the page ends the login with code 106.
        send(signInPage(), "CLOSE", "{}");
        assertTrue(AppHost.js("{callback:\"c1\"}").contains("\"result\":false,\"errorCode\":106"));

        // An expired token starts the login again instead of answering.
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"login\",\"callback\":\"c2\"}}");
        send(signInPage(), "EXPIRED_TOKEN", "{}");
        // After EXPIRED_TOKEN, a second sign-in activity is started, and signInPage waits for it.
        ActivityController<ADTSignInWebViewActivity> again = signInPage();

        // The user backs out of the page.
        again.get().onBackPressed();
        again.destroy();
        // The back press and destroy queue the answer; settling runs it before the check.
        AppHost.settle();
        assertTrue(AppHost.js("{callback:\"c2\"}").contains("\"result\":false,\"errorCode\":100"));
        // Exactly one answer reached c2, so the expired token itself sent nothing to the page.
        assertEquals(1, AppHost.page.stream().filter(line -> line.contains("{callback:\"c2\"}")).count());
    }

    @Test
    public void loginWithTheServerStoppedOrInitWithoutHostsGivesTheErrorAnswers() throws Exception {
        init();
        server.stop();
        // With the server stopped, login answers code 101 and never starts a sign-in page.
        JSONObject answer = call("login", "");
        assertEquals(false, answer.getBoolean("result"));
        assertEquals(101, answer.getInt("errorCode"));
        assertTrue(AppHost.started.isEmpty());

        // Retrofit refuses an empty host: the plugin's Uninitialized answer.
        assertEquals("ERR001", call("init", "").getString("errorCode"));
    }
}

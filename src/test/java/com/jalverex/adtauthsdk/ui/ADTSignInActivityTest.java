/*
 * Drives the native sign-in screen end to end under Robolectric. start brings up the app host and
 * a local sign-in server and answers the page's init bridge call. Each test then asks the SDK to
 * sign in, takes the started screen with open, and reads answers through result. The static
 * server, host, results list and callback are shared with the other sign-in test classes through
 * static imports, so start must run before open, next or result. Waiting goes through
 * AppHost.until, which settles the main looper and background threads until a condition holds.
 */
package com.jalverex.adtauthsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalverex.adtauthsdk.ADTAuthSdk;
import com.jalverex.adtauthsdk.R;
import com.jalverex.adtauthsdk.api.AASApiHelper;
import com.jalverex.adtauthsdk.api.model.LoginResponse;
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse;
import com.jalverex.adtauthsdk.server.AASSignInServer;
import com.jalverex.adtauthsdk.util.AASError;
import com.jalverex.adtauthsdk.util.AASLoginResult;
import com.jalverex.adtauthsdk.util.AASResult;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/** J71: the native sign-in screen, opened by ADTAuthSdk.autoLoginForService after the page's init. */
@RunWith(RobolectricTestRunner.class)
public class ADTSignInActivityTest {
    /**
     * Set by start and stopped after each test. Its host() is the base of the auth, service and
     * front addresses passed to init.
     */
    static AASSignInServer server;
    static AppHost host;
    /**
     * Holds every answer the SDK gives callback, failures and tokens alike, in arrival order;
     * result takes them oldest first.
     */
    static final List<Object> results = new ArrayList<>();
    /**
     * Routes both outcomes into results, so a test can cast the entry it takes to
     * ServiceTokenResponse or AASError.
     */
    static final AASResult callback = new AASResult() {
        @Override public void onFailure(AASError error) { results.add(error); }
        @Override public void onResponse(ServiceTokenResponse response) { results.add(response); }
    };

    /** The app started, the sign-in stand-in running for user, and the page's init call answered. */
    static void start(Map<String, String> user) throws Exception {
        // The helper singleton's flow token and the results list are static and outlive one test,
        // so both are reset before a new server and host start.
        AASApiHelper.INSTANCE.setFlowToken("");
        results.clear();
        // The server signs in only this user. Its first argument is the client id that the tests
        // later expect as client_id and as the site code.
        server = new AASSignInServer("skcs-app", user);
        server.start();
        host = AppHost.start();
        String h = server.host();
        // Init sends every host the SDK uses as a path on the one local server, so all sign-in,
        // service and front traffic in these tests reaches it. The answer goes to the page
        // callback named i.
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"init\",\"callback\":\"i\",\"signInUrl\":\"" + server.signInUrl()
                + "\",\"signUpUrl\":\"" + server.signUpUrl() + "\",\"authHost\":\"" + h + "/auth\",\"serviceHost\":\"" + h
                + "/service\",\"frontHost\":\"" + h + "/front\",\"tClientId\":\"t-client\"}}");
        // AppHost.answer reads the JSON the bridge passed back to callback i. Init must report
        // true before any sign-in call is made.
        assertTrue(AppHost.answer("i").getBoolean("result"));
    }

    /** The activity the app started last, created. */
    static <T extends android.app.Activity> T open(Class<T> type) {
        Intent intent = next();
        // The next started intent must target the requested activity, so the test fails if another
        // screen was started first.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen begins its own start-up work here.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next intent the app started, once there is one. */
    static Intent next() {
        // Fails the test instead of returning null when nothing was started within until's rounds.
        assertTrue(AppHost.until(() -> !AppHost.started.isEmpty()));
        return AppHost.nextStarted();
    }

    /** The answer that reached callback, once there is one. */
    static Object result() {
        assertTrue(AppHost.until(() -> !results.isEmpty()));
        // Removing the entry lets the next result call wait for a fresh answer rather than see
        // this one again.
        return results.remove(0);
    }

    @After
    public void stop() {
        // Stops the server made by start; every test in this class calls start first.
        server.stop();
    }

    @Test
    public void wrongPasswordGivesTheMessageThenTheTypedPasswordSignsInAndThePageGetsTheTokens() throws Exception {
        start(Map.of("id", "kim01", "password", "pw-1234"));
        List<String> logged = new ArrayList<>(); // what the HTTP client logs (this release build logs no bodies)
        Handler log = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler sits on the java.util.logging logger named after OkHttpClient. That logger
        // is global, so the handler is removed again right after the failed attempt.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(log);
        // The SDK is handed the wrong password, so the screen's first attempt fails.
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "kim01", "wrong", callback);
        ADTSignInActivity screen = open(ADTSignInActivity.class);
        // The error text appears only after the request returns, so the test waits for it instead
        // of reading it at once.
        assertTrue(AppHost.until(() -> screen.tvError.getText().length() > 0));
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(log);
        // Passing the log as the message prints every captured line if a password field ever shows
        // up in it.
        assertTrue(logged.toString(), logged.stream().noneMatch(line -> line.contains("\"password\"")));
        assertEquals("아이디 및 패스워드가 일치하지 않습니다", screen.tvError.getText().toString());
        // A wrong password is reported on the screen only. Nothing reaches callback, and the
        // screen stays open for another try.
        assertTrue(results.isEmpty());
        assertFalse(screen.isFinishing());

        // A blank password stops before any request.
        screen.etPw.setText("");
        screen.findViewById(R.id.btn_login).performClick();
        // The check runs on click, before any network call, so the message is there without
        // waiting.
        assertEquals("비밀번호를 입력해주세요", screen.tvError.getText().toString());

        screen.etPw.setText("pw-1234");
        screen.findViewById(R.id.btn_login).performClick();
        // The typed password now matches the user given to start, so callback gets a token for
        // kim01.
        ServiceTokenResponse token = (ServiceTokenResponse) result();
        assertNotNull(token.getAccessToken());
        assertEquals("kim01", token.getId());
        // The screen closes itself after a success.
        assertTrue(AppHost.until(screen::isFinishing));
        // The page asks through the bridge for the stored tokens. The reply must match what
        // callback got, which shows the sign-in result was stored for the page.
        host.call("{\"id\":\"SKIntegratedAuthPlugin\",\"param\":{\"type\":\"getAccessToken\",\"callback\":\"t\"}}");
        JSONObject stored = AppHost.answer("t");
        assertEquals(token.getAccessToken(), stored.getString("accessToken"));
        assertEquals(token.getRefreshToken(), stored.getString("refreshToken"));
    }

    @Test
    public void aLoginThatWaitsEndsOnTheAdditionalPageAndTheTokenThenSignsInAgain() throws Exception {
        // The pw_recommended_yn flag makes the server answer the login with a wait instead of
        // tokens.
        Map<String, String> user = new HashMap<>(Map.of("id", "lee02", "password", "pw-5678", "pw_recommended_yn", "Y"));
        start(user);
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "lee02", "pw-5678", callback);
        ADTSignInActivity screen = open(ADTSignInActivity.class);
        // The wait answer is posted to the additional page, which the stand-in shows.
        assertTrue(AppHost.until(() -> screen.flResult.getVisibility() == View.VISIBLE));
        // AppHost records the body a web view's form post got back as a PAGE line. The wait
        // answer's login_id must appear in it.
        assertTrue(AppHost.until(() -> AppHost.page.stream().anyMatch(l -> l.startsWith("PAGE ") && l.contains("\"login_id\":\"lee02\""))));
        assertTrue(results.isEmpty());

        // A page of another site the additional page leads to cannot end the sign-in.
        Object sdk = shadowOf(screen.wvResult).getJavascriptInterface("MobileSDK");
        // The additional page's address is kept so it can be loaded again after the other-site
        // step.
        String additional = screen.wvResult.getUrl();
        screen.wvResult.loadUrl("https://other.example/");
        sdk.getClass().getMethod("finish", boolean.class, String.class).invoke(sdk, true, "");
        AppHost.settle();
        // With the other site's address loaded, the finish call produced no answer.
        assertTrue(results.isEmpty());
        screen.wvResult.loadUrl(additional);

        // That page's script: MobileSDK.finish(true, "LATER") (change the password later).
        sdk.getClass().getMethod("finish", boolean.class, String.class).invoke(sdk, true, "LATER");
        ServiceTokenResponse token = (ServiceTokenResponse) result();
        // The stored refresh token is the one callback got, and auto-login is now on.
        assertEquals(token.getRefreshToken(), ADTAuthSdk.getInstance().getTokenInfo().getRefreshToken());
        assertTrue(ADTAuthSdk.getInstance().hasAutoLogin());

        // Auto-login: the next screen signs in with the stored refresh token, without the wait.
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "unused-token", callback);
        open(ADTSignInActivity.class);
        ServiceTokenResponse again = (ServiceTokenResponse) result();
        assertNotNull(again.getAccessToken());
        // The second sign-in yields a new access token, so the screen signed in again rather than
        // reusing the stored access token.
        assertFalse(again.getAccessToken().equals(token.getAccessToken()));
    }

    @Test
    public void findIdAndFindPasswordOpenTheFrontPagesForTheFlow() throws Exception {
        start(Map.of("id", "kim01", "password", "pw-1234"));
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "kim01", "wrong", callback);
        ADTSignInActivity screen = open(ADTSignInActivity.class);
        assertTrue(AppHost.until(() -> screen.tvError.getText().length() > 0));

        screen.findViewById(R.id.btn_find_id).performClick();
        ADTWebActivity page = open(ADTWebActivity.class);
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The address joins the front host, the screen's current flow token, the client id given
        // to the server and device_type 3. startsWith leaves room for more parameters after these.
        assertTrue(url, url.startsWith(server.host() + "/front/sdk/findid?flow_token=" + screen.getFlowToken() + "&client_id=skcs-app&device_type=3"));
        WebView web = page.findViewById(R.id.webview);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // The page's confirm(), closed with the back key, answers false and frees the page.
        JsResult confirm = new JsResult(result -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Leave?", confirm);
        // Cancelling the latest dialog acts as the back key. The JsResult must then be cancelled,
        // which answers false to the page.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.settle();
        assertTrue(shadowOf(confirm).wasCancelled());
        // A page of another site cannot end it; the find-id page's script ends it.
        Object sdk = shadowOf(web).getJavascriptInterface("MobileSDK");
        web.loadUrl("https://other.example/");
        sdk.getClass().getMethod("finish", boolean.class, String.class).invoke(sdk, true, "FINDID");
        AppHost.settle();
        // The page stays open while another site is loaded. Once its own address is back, the same
        // call finishes it.
        assertFalse(page.isFinishing());
        web.loadUrl(url);
        sdk.getClass().getMethod("finish", boolean.class, String.class).invoke(sdk, true, "FINDID");
        AppHost.settle();
        assertTrue(page.isFinishing());

        screen.findViewById(R.id.btn_find_password).performClick();
        page = open(ADTWebActivity.class);
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(server.host() + "/front/sdk/findpw?flow_token="));

        // A popup's back key (down, then up) steps back once.
        web = new WebView(page);
        shadowOf(web).setCanGoBack(true);
        ChromeCreateWindowKeyListener keys = new ChromeCreateWindowKeyListener(web);
        keys.onKey(new Dialog(page), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(new Dialog(page), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Two events for one press give a single goBack, so only one of the down and up events
        // acts.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void loginCallsTheServerAnswersWithAnHttpErrorReportTheFailure() throws Exception {
        start(Map.of("id", "kim01", "password", "pw-1234"));
        // Only the auth base moves to a path the server does not serve; the service base stays
        // valid.
        AASApiHelper.INSTANCE.createAPI(server.host() + "/none/", server.host() + "/service/"); // 404 for each call
        List<Object> answers = new ArrayList<>();
        // Each listener outcome adds to answers. Failures add only their code, so failed calls
        // leave ints in the list.
        AASLoginResult answer = new AASLoginResult() {
            @Override public void onLoginWait(LoginResponse response) { answers.add(response); }
            @Override public void onLoginSuccess(ServiceTokenResponse token) { answers.add(token); }
            @Override public void onLoginFailed(AASError error) { answers.add(error.getCode()); }
        };
        AASApiHelper.INSTANCE.loginComplete("flow", null, answer);
        AASApiHelper.INSTANCE.loginSNSComplete("flow", null, 2, "sns-id", answer);
        AASApiHelper.INSTANCE.loginWithSNS("flow", "uuid", 2, "sns-id", null, "ci", answer);
        // The three calls answer on other threads, so the test waits until all three are in.
        assertTrue(AppHost.until(() -> answers.size() == 3));
        // Each call reports failure code 102; none gives a wait or a token.
        assertEquals(List.of(102, 102, 102), answers);
    }
}

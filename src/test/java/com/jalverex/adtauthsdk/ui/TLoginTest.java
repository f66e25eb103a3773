/*
 * Tests T-ID login from the sign-in screen's simple tab, using a local T-ID server beside the
 * app's own sign-in server. signInPage plays the browser: it takes the Custom Tab's intent,
 * requests its address without following redirects, and returns the callback URI the server
 * answers with. The bridge activity receives that URI and starts an intent, which
 * AppHost.newIntent hands to the tab. After a cancelled attempt and a completed one, the test
 * checks the stored T token, its Block Store backup and guest resource requests.
 */
package com.jalverex.adtauthsdk.ui;

import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.callback;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.host;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.next;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.open;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.result;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.jalverex.adtauthsdk.ADTAuthSdk;
import com.jalverex.adtauthsdk.R;
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse;
import com.skt.tid.TidAuthLib;
import com.skt.tid.model.DatabaseManager;
import com.skt.tid.network.AuthRepository;
import com.skt.tid.network.response.AuthResult;
import com.skt.tid.network.response.ErrorResponse;
import com.skt.tid.network.response.TokenInfo;
import com.skt.tid.view.custom.CustomWebView;
import com.skt.tid.server.TidSignInServer;
import com.skt.tid.view.AppToAppBridgeActivity;
import com.skt.tid.view.customtab.TidCustomTabActivity;
import com.skshieldus.skcs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** J72: T-ID login from the sign-in screen's simple tab; the T token is kept and backed up to Block Store. */
@RunWith(RobolectricTestRunner.class)
public class TLoginTest {
    /**
     * Started inside the test and stopped after it, together with the app's sign-in server.
     */
    private TidSignInServer tid;

    @After
    public void stop() {
        tid.stop();
        ADTSignInActivityTest.server.stop();
    }

    /** The browser's part: the T-ID sign-in page answers the Custom Tab's address with the app's callback URI. */
    private static String signInPage() throws Exception {
        Intent customTab = next();
        // The Custom Tab intent's data is the sign-in address on the T-ID server.
        HttpURLConnection c = (HttpURLConnection) new URL(customTab.getData().toString()).openConnection();
        // Redirects must not be followed: the 302's Location is the app's callback URI, which a
        // plain HTTP client cannot open.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void aCancelledTSignInChangesNothingThenTheTLoginSignsInAndTheTokenIsBackedUp() throws Exception {
        ADTSignInActivityTest.start(Map.of("id", "kim01", "password", "pw-1234", "ci", "CI-KIM-01"));
        // The T-ID user's ci matches the app user's ci, which lets the T login resolve to kim01.
        tid = new TidSignInServer("t-client", Map.of("sub", "T-SUB-7", "ci", "CI-KIM-01", "name", "Kim"));
        // start returns the server's base URL, which the T-ID library then uses for its API calls.
        AuthRepository.Companion.setApiUrl(tid.start());
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "kim01", "wrong", callback);
        ADTSignInActivity screen = open(ADTSignInActivity.class);
        assertTrue(AppHost.until(() -> screen.tvError.getText().length() > 0));
        screen.tvTabSimple.performClick();
        AppHost.settle();

        // The user backs out of the T-ID page: its callback carries an error and nothing signs in.
        screen.findViewById(R.id.btn_t_login).performClick();
        TidCustomTabActivity tab = open(TidCustomTabActivity.class);
        String callbackUri = signInPage();
        // This request's state is copied into the error callback so that the callback answers the
        // same request.
        String state = Uri.parse(callbackUri).getQueryParameter("state");
        assertTrue(callbackUri, callbackUri.startsWith("tid.com.skshieldus.skcs://login?code="));
        // The bridge activity is created from a deep link with error=access_denied, as when the
        // user backs out.
        AppToAppBridgeActivity bridge = Robolectric.buildActivity(AppToAppBridgeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tid.com.skshieldus.skcs://login?error=access_denied&state=" + state))).setup().get();
        // The bridge started the next intent for the tab. Delivering it to the tab's onNewIntent
        // closes the tab without a sign-in.
        AppHost.newIntent(tab, next());
        assertTrue(tab.isFinishing());
        assertTrue(results.isEmpty());
        assertFalse(TidAuthLib.getInstance().hasToken());

        // Again; the singleTask bridge gets the page's callback in onNewIntent.
        screen.findViewById(R.id.btn_t_login).performClick();
        tab = open(TidCustomTabActivity.class);
        // The bridge already exists this time, so the real callback reaches it through
        // onNewIntent.
        AppHost.newIntent(bridge, new Intent(Intent.ACTION_VIEW, Uri.parse(signInPage())));
        AppHost.newIntent(tab, next());
        // The T login ends in a service token for the app user kim01, which is also stored as the
        // SDK's token.
        ServiceTokenResponse token = (ServiceTokenResponse) result();
        assertEquals("kim01", token.getId());
        assertEquals(token.getAccessToken(), ADTAuthSdk.getInstance().getTokenInfo().getAccessToken());

        // The T access token kept in the library's database must appear as the accessToken field
        // of the Block Store backup.
        String tAccess = new DatabaseManager(RuntimeEnvironment.getApplication()).loadTokenInfo().getAccessToken();
        byte[] backup = Blockstore.getClient(RuntimeEnvironment.getApplication()).retrieveBytes().getResult();
        assertTrue(new String(backup, StandardCharsets.UTF_8).contains("\"accessToken\":\"" + tAccess + "\""));

        // A guest resource request hands on the server's answer, and its refusal.
        TokenInfo tToken = new DatabaseManager(RuntimeEnvironment.getApplication()).loadTokenInfo();
        // A guest resource request with the stored T token returns the user's sub from the T-ID
        // server.
        AuthResult info = guestResource(tToken);
        assertEquals("T-SUB-7", info.getResultMap().get("sub"));
        tToken.setAccessToken("expired");
        // With an unusable access token, the server's refusal comes back as a result that is not
        // OK.
        assertFalse(ErrorResponse.Companion.OK(guestResource(tToken)));
        // The T-ID page's popups open: the view lets a page open windows.
        assertTrue(new CustomWebView(screen).getSettings().supportMultipleWindows());
    }

    private static AuthResult guestResource(TokenInfo token) throws Exception {
        // runBlocking bridges the suspend call from Java. done is the continuation passed as the
        // last argument, and the call blocks until the request completes.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> new AuthRepository()
                .requestResourceForGuest("t-client", "/oidc/v20/userinfo/clients/t-client", token, "POST", null,
                        new TidAuthLib.TidExceptionHandler(null), done));
    }
}

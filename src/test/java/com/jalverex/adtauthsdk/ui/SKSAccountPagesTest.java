/*
 * Checks the two account web pages that open with the signed-in user's access token. The test
 * signs in through the shared sign-in helpers, opens each page activity directly, and reads the
 * form post AppHost recorded and the page it got back. finish plays the page's MobileSDK.finish
 * call. The server used is the static one from ADTSignInActivityTest, so stop shuts that one down.
 */
package com.jalverex.adtauthsdk.ui;

import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.callback;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.host;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalverex.adtauthsdk.ADTAuthSdk;
import com.jalverex.adtauthsdk.R;
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse;
import com.skshieldus.skcs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J74: the user info and transfer id pages (library screens) open with the signed-in user's token. */
@RunWith(RobolectricTestRunner.class)
public class SKSAccountPagesTest {

    @After
    public void stop() {
        ADTSignInActivityTest.server.stop();
    }

    private static <T extends Activity> T page(Class<T> type) {
        // The page is built with a plain intent from the host activity rather than started by the
        // app. settle lets the page's form post and load run before the checks.
        T page = Robolectric.buildActivity(type, new Intent(host.activity, type)).setup().get();
        AppHost.settle();
        return page;
    }

    /** The page's script: MobileSDK.finish(true, type). */
    private static void finish(Activity page, String type) throws Exception {
        // The bridge object is looked up on the page's web view by name and invoked by reflection.
        Object sdk = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getJavascriptInterface("MobileSDK");
        sdk.getClass().getMethod("finish", boolean.class, String.class).invoke(sdk, true, type);
        AppHost.settle();
    }

    @Test
    public void userInfoAndTransferIdPagesOpenWithTheTokenAndWithoutOneTheServerRefuses() throws Exception {
        ADTSignInActivityTest.start(Map.of("id", "kim01", "password", "pw-1234", "name", "Kim"));
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "kim01", "pw-1234", callback);
        ADTSignInActivityTest.open(ADTSignInActivity.class);
        // This is the token the server issued; both pages must post this same value.
        String token = ((ServiceTokenResponse) result()).getAccessToken();

        SKSTransferIdActivity transfer = page(SKSTransferIdActivity.class);
        // The transfer id page posts the token and a redirect_uri as the form body.
        assertTrue(AppHost.page.contains("POST " + ADTSignInActivityTest.server.host()
                + "/auth/account/selecttransferid token=" + token + "&redirect_uri=naver.com"));
        finish(transfer, "CLOSE");
        // CLOSE finishes the page.
        assertTrue(transfer.isFinishing());

        SKSUserInfoActivity info = page(SKSUserInfoActivity.class);
        assertTrue(AppHost.page.contains("POST " + ADTSignInActivityTest.server.host() + "/auth/account/userinfo token=" + token + "&device_type=2"));
        // The last recorded line is the page the post got back, which carries the name given to
        // start.
        assertTrue(AppHost.page.get(AppHost.page.size() - 1).contains("\"name\":\"Kim\""));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) info.findViewById(R.id.webview)).getSettings().getMixedContentMode());
        // A page of another site cannot log out; the page's log-out button: the stored tokens go.
        ((WebView) info.findViewById(R.id.webview)).loadUrl("https://other.example/");
        finish(info, "LOGOUT");
        assertEquals(token, ADTAuthSdk.getInstance().getTokenInfo().getAccessToken());
        ((WebView) info.findViewById(R.id.webview)).loadUrl(ADTSignInActivityTest.server.host() + "/auth/account/userinfo");
        finish(info, "LOGOUT");
        assertEquals("", ADTAuthSdk.getInstance().getTokenInfo().getAccessToken());

        // Opened again without a token, the server refuses the page.
        page(SKSUserInfoActivity.class);
        // With the token cleared, the reply the server sent back to the new post holds
        // invalid_token.
        assertTrue(AppHost.page.get(AppHost.page.size() - 1).contains("invalid_token"));
    }
}

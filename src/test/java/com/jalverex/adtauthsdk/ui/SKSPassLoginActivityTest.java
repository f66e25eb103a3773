/*
 * Tests identity login started from the sign-in screen's PASS button. passPage starts the identity
 * page activity and waits for its crypto key and IV. The test checks the encrypted request form,
 * feeds an encrypted result back on the return address, and hands the page's result to the sign-in
 * screen, which turns it into an SNS login. The second test points the crypto token request at a
 * missing path and expects an error dialog that ends the page. The first test changes the default
 * time zone, so the zone is saved in a field and restored after each test.
 */
package com.jalverex.adtauthsdk.ui;

import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.callback;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.host;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.next;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.result;
import static com.jalverex.adtauthsdk.ui.ADTSignInActivityTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.jalverex.adtauthsdk.ADTAuthSdk;
import com.jalverex.adtauthsdk.R;
import com.jalverex.adtauthsdk.api.AASServiceInfo;
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse;
import com.skshieldus.skcs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** J73: PASS identity login from the sign-in screen; the identity result (phone, ci) becomes an SNS login. */
@RunWith(RobolectricTestRunner.class)
public class SKSPassLoginActivityTest {

    /**
     * Saved when the test instance is made, before the test body changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stop() {
        ADTSignInActivityTest.server.stop();
        TimeZone.setDefault(zone);
    }

    /** The PASS page the sign-in screen started for its result, with its crypto token in hand. */
    private static SKSPassLoginActivity passPage(ADTSignInActivity screen, Intent[] started) {
        screen.findViewById(R.id.btn_pass_login).performClick();
        // started is a one-element array so the caller gets the intent back; it is needed later to
        // deliver the page's result to the screen.
        started[0] = next();
        SKSPassLoginActivity pass = Robolectric.buildActivity(SKSPassLoginActivity.class, started[0]).setup().get();
        // getIv stays empty until the crypto token request answers, so the key and IV are ready
        // once this returns.
        assertTrue(AppHost.until(() -> !pass.getIv().isEmpty()));
        return pass;
    }

    @Test
    public void aClosedIdentityPageSignsNothingInThenAnAfternoonRequestsResultBecomesAnSnsLogin() throws Exception {
        // The clock reads 15:xx: the identity service gives its token only to a request made at its current time.
        int offset = Math.floorMod(15 - Instant.now().atZone(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        ADTSignInActivityTest.start(Map.of("id", "kim01", "password", "pw-1234", "ci", "CI-KIM-01"));
        ADTAuthSdk.getInstance().autoLoginForService(host.activity, "kim01", "wrong", callback);
        // The wrong password leaves the screen open with an error, ready for another way to sign
        // in.
        ADTSignInActivity screen = ADTSignInActivityTest.open(ADTSignInActivity.class);
        assertTrue(AppHost.until(() -> screen.tvError.getText().length() > 0));
        screen.tvTabSimple.performClick();

        // The identity service's page is closed by the user: the PASS page ends without a result.
        Intent[] started = new Intent[1];
        SKSPassLoginActivity pass = passPage(screen, started);
        WebView web = pass.findViewById(R.id.webview);
        // Finishing the identity service's close page ends the identity page with no result.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://nice.checkplus.co.kr/Common/close.cb");
        assertTrue(pass.isFinishing());
        // The cancelled result is delivered to the screen by hand, as the system would deliver it;
        // callback gets nothing.
        shadowOf(screen).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertTrue(results.isEmpty());

        // The identity request: the form for the identity service, its data encrypted (block mode) with the token's key and IV.
        pass = passPage(screen, started);
        web = pass.findViewById(R.id.webview);
        // The request form is loaded as Base64 data, and decoding it gives the HTML that holds the
        // encrypted field.
        String form = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        // The regex keeps only the single-quoted value of the enc_data input; (?s) lets .* span
        // line breaks.
        String sent = form.replaceAll("(?s).*name=\"enc_data\" value='([^']*)'.*", "$1");
        Cipher request = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and IV strings from the crypto token are used as raw bytes. Decrypting with them
        // shows the form was encrypted with that token.
        request.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pass.getKey().getBytes(), "AES"), new IvParameterSpec(pass.getIv().getBytes()));
        // The plaintext carries the return address and the server's client id as site code.
        assertTrue(new String(request.doFinal(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8")
                .contains("\"returnurl\":\"" + AASServiceInfo.URL_NICE_REDIRECT + "\",\"sitecode\":\"skcs-app\""));

        // The identity page's return address carries the result, encrypted with the request's key.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pass.getKey().getBytes(), "AES"), new IvParameterSpec(pass.getIv().getBytes()));
        // The result JSON is encoded as EUC-KR before encryption, then Base64 without line breaks
        // so it fits in one query value.
        String enc = Base64.encodeToString(cipher.doFinal("{\"mobileno\":\"01012345678\",\"ci\":\"CI-KIM-01\"}".getBytes("EUC-KR")), Base64.NO_WRAP);
        // URL-encoding keeps the plus, slash and equals signs of the Base64 text intact in the
        // query. The page reacts as soon as the return address starts loading.
        shadowOf(web).getWebViewClient().onPageStarted(web, AASServiceInfo.URL_NICE_REDIRECT + "?enc_data=" + URLEncoder.encode(enc, "UTF-8"), null);
        assertTrue(pass.isFinishing());
        Intent identity = shadowOf(pass).getResultIntent();
        // The page answers with result code 1, and the same code is handed to the screen below.
        assertEquals(1, shadowOf(pass).getResultCode());
        assertEquals("01012345678", identity.getStringExtra("phone"));

        shadowOf(screen).receiveResult(started[0], 1, identity);
        // The ci in the result matches the user's ci given to start, so the SNS login signs in
        // kim01 and the token is stored.
        ServiceTokenResponse token = (ServiceTokenResponse) result();
        assertEquals("kim01", token.getId());
        assertEquals(token.getAccessToken(), ADTAuthSdk.getInstance().getTokenInfo().getAccessToken());
        assertFalse(token.getAccessToken().isEmpty());
    }

    @Test
    public void aCryptoTokenRequestTheServiceAnswersWithAnErrorShowsTheErrorAndEndsThePage() throws Exception {
        ADTSignInActivityTest.start(Map.of("id", "kim01", "password", "pw-1234"));
        // Only the crypto token address changes, to a path the server answers with 404.
        AASServiceInfo.INSTANCE.setURL_NICE_CRYPTO(ADTSignInActivityTest.server.host() + "/front/sdk/none"); // 404
        // The page is built without an intent; its crypto token request runs at start-up, with no
        // sign-in screen involved.
        SKSPassLoginActivity pass = Robolectric.buildActivity(SKSPassLoginActivity.class).setup().get();
        assertTrue(AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The dialog's title is the Korean identity verification error text.
        assertEquals("본인 인증 오류", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Pressing the dialog's positive button ends the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(pass.isFinishing());
    }
}

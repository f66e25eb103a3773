/*
 * Opens a local PaymentGateway's page through the SHOW_WEB_PAYMENT plugin and checks the
 * InternalBrowserFragment that shows it. The checks cover the posted order, how the web view's
 * client routes links to apps or the market, the progress bar, back-key handling, and closing
 * through CLOSE_WEB_PAYMENT from the page's BMCManager bridge. openPayment starts the gateway and
 * the host, so each test must call it first. Results are read from AppHost's recorded page lines
 * and started intents.
 */
package com.galvetia.bizmob.plugin.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment;
import com.galvetia.bizmob.view.InternalBrowserFragment;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.R;
import com.velderia.cellfiegw.server.PaymentGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J60: SHOW_WEB_PAYMENT opens the payment page in InternalBrowserFragment, CLOSE_WEB_PAYMENT closes it. */
@RunWith(RobolectricTestRunner.class)
public class ShowWebPaymentPluginTest {
    /**
     * Null until openPayment runs, which is why stopGateway checks it before stopping.
     */
    private PaymentGateway gateway;
    private AppHost host;

    @After
    public void stopGateway() {
        if (gateway != null) gateway.stop();
    }

    /** Opens the stand-in's payment page for order A-1 of 1000 from the first page; returns the page's web view. */
    private WebView openPayment() throws Exception {
        gateway = PaymentGateway.start();
        host = AppHost.start();
        // target_page_param is posted to target_page; the first test reads it back as
        // order=A-1&amount=1000.
        host.call("{\"id\":\"SHOW_WEB_PAYMENT\",\"param\":{\"target_page\":\"" + gateway.pageUrl()
                + "\",\"target_page_param\":{\"order\":\"A-1\",\"amount\":\"1000\"},\"callback\":\"paid\"}}");
        // The newest entry in BMCInit.fragments is the one this call pushed.
        BMCBaseFragment top = BMCInit.fragments.get(BMCInit.fragments.size() - 1);
        assertTrue(top instanceof InternalBrowserFragment);
        return top.webView;
    }

    private static String last(String prefix) {
        // Holds the page list's lock while scanning, so writers that also lock it cannot change
        // the list mid-loop.
        synchronized (AppHost.page) {
            // Scans from the newest line back, so the latest matching line wins; with two POST
            // lines, the second is returned.
            for (int i = AppHost.page.size() - 1; i >= 0; i--) {
                if (AppHost.page.get(i).startsWith(prefix)) return AppHost.page.get(i);
            }
        }
        // An empty string when nothing matches, so a caller's string checks fail rather than
        // throw.
        return "";
    }

    @Test
    public void paymentPageShowsTheDeclineHandsTheIspLinkToItsAppAndClosesWithTheResult() throws Exception {
        WebView payView = openPayment();
        assertTrue(last("POST ").endsWith("/pay order=A-1&amount=1000"));
        String pageHtml = last("PAGE ");
        assertTrue(pageHtml.contains("DECLINED: order A-1, amount 1000 not paid"));
        // The host activity requests portrait while the payment page is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

        // The user taps the page's ISP link: it goes to the ISP app as an intent.
        Matcher link = Pattern.compile("href=\"(ispmobile://[^\"]+)\"").matcher(pageHtml);
        assertTrue(link.find());
        // The link comes from HTML, where & is written as &amp;; unescaping gives the url the web
        // view would pass to its client.
        String isp = link.group(1).replace("&amp;", "&");
        // true means the client handled the url itself instead of loading it; the last started
        // intent then carries the same url as its data.
        assertTrue(shadowOf(payView).getWebViewClient().shouldOverrideUrlLoading(payView, isp));
        AppHost.settle();
        assertEquals(isp, AppHost.started.get(AppHost.started.size() - 1).getDataString());

        // The page closes itself with the result; the opener's callback gets it.
        Object bridge = shadowOf(payView).getJavascriptInterface("BMCManager");
        // The bridge's type is not named here, so execPluginWithJSB is called by reflection, as
        // the page's script calls it.
        bridge.getClass().getMethod("execPluginWithJSB", String.class).invoke(bridge,
                "{\"id\":\"CLOSE_WEB_PAYMENT\",\"param\":{\"callback\":\"paid\",\"message\":\"DECLINED\"}}");
        AppHost.settle();
        // Only the opener's fragment is left after the close.
        assertEquals(1, BMCInit.fragments.size());
        assertTrue(AppHost.js("{callback:\"paid\"}").contains("{\"message\":\"DECLINED\"}"));
    }

    @Test
    public void webLinksStayInTheViewIntentLinksWithoutTheirAppGoToTheMarketAndProgressIsShown() throws Exception {
        WebView payView = openPayment();
        WebViewClient client = shadowOf(payView).getWebViewClient();
        // An https link returns false: the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(payView, "https://127.0.0.1/next"));

        // The package in this intent url is not installed, so the client starts a market search
        // for that package name instead.
        assertTrue(client.shouldOverrideUrlLoading(payView,
                "intent://pay?order=A-1#Intent;scheme=cardpay;package=com.example.cardapp;end"));
        AppHost.settle();
        assertEquals("market://search?q=pname:com.example.cardapp",
                AppHost.started.get(AppHost.started.size() - 1).getDataString());

        ProgressBar progress = host.activity.findViewById(R.id.progress);
        // Progress below 100 shows the bar at that value; 100 hides it.
        shadowOf(payView).getWebChromeClient().onProgressChanged(payView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(payView).getWebChromeClient().onProgressChanged(payView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A typed key reaches the page; one back key press (down and up) goes back once.
        shadowOf(payView).setCanGoBack(true);
        InternalBrowserFragment browser = (InternalBrowserFragment) BMCInit.fragments.get(BMCInit.fragments.size() - 1);
        // History is faked on the line above so back has somewhere to go; other keys return false
        // and are left to the page.
        assertFalse(browser.onKey(payView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(browser.onKey(payView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        browser.onKey(payView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down press returns true, and goBack is counted once across down and up, so only one
        // of the two events triggers it.
        assertEquals(1, shadowOf(payView).getGoBackInvocations());
    }
}

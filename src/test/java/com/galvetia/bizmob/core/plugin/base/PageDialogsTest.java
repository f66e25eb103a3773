/*
 * Drives the page's dialog plugins through AppHost and uses until to poll for each effect on
 * screen. The message box test presses the positive button and checks that only its callback
 * reached the page; a box without buttons and a toast must also show. The progress test checks
 * that an update is dropped while the bar is hidden and applied once it shows. The last test
 * checks that a RELOAD_WEB call without its message shows the simple wait dialog and then closes
 * it.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22 message box and toast, J23 progress (the page's and HttpPlugin's), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PageDialogsTest {

    @Test
    public void confirmBoxSecondButtonCallsBackAndToastShows() {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"PopupMessageBoxPlugin\",\"param\":{\"title\":\"T\",\"message\":\"Sure?\","
                + "\"buttons\":[{\"text\":\"No\",\"callback\":\"no\"},{\"text\":\"Yes\",\"callback\":\"yes\"}]}}");
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // The second button, Yes, is mapped to the positive button.
        assertEquals("Yes", box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AppHost.js gives null for a callback the page never received, so only yes ran and no did
        // not.
        assertTrue(AppHost.js("{callback:\"yes\"}") != null);
        assertTrue(AppHost.js("{callback:\"no\"}") == null);
        // A box without buttons still shows its text.
        host.call("{\"id\":\"PopupMessageBoxPlugin\",\"param\":{\"title\":\"T\",\"message\":\"Done\"}}");
        // The shadow's title must read as the title T directly followed by the message Done.
        assertTrue(until(() -> "TDone".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));

        host.call("{\"id\":\"ShowMessagePlugin\",\"param\":{\"message\":\"saved\",\"duration\":\"long\"}}");
        // The toast is awaited until its text matches the message sent.
        assertTrue(until(() -> "saved".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void progressIsShownUpdatedAndDismissed() {
        AppHost host = AppHost.start();
        ProgressDialog bar = (ProgressDialog) ((BMCFragmentActivity) host.activity).getFullProgressDialog();
        // An update while the bar is hidden is dropped.
        host.call("{\"id\":\"UPDATE_PROGRESS\",\"param\":{\"percent\":70,\"callback\":\"p0\"}}");
        // The p0 answer is read before checking that the hidden bar stayed at 0.
        AppHost.js("{callback:\"p0\"}");
        assertEquals(0, bar.getProgress());

        host.call("{\"id\":\"SHOW_PROGRESS\",\"param\":{\"type\":\"progress_bar\",\"title\":\"Down\",\"message\":\"m\",\"callback\":\"p1\"}}");
        // SHOW_PROGRESS answers true, and the bar's showing is then awaited separately.
        assertTrue(AppHost.js("{callback:\"p1\"}").contains("\"result\":true"));
        assertTrue(until(bar::isShowing));
        host.call("{\"id\":\"UPDATE_PROGRESS\",\"param\":{\"percent\":40}}");
        // The update's percent, 40, becomes the bar's progress.
        assertTrue(until(() -> bar.getProgress() == 40));
        host.call("{\"id\":\"DISMISS_PROGRESS\",\"param\":{\"type\":\"progress_bar\"}}");
        assertTrue(until(() -> !bar.isShowing()));
    }

    @Test
    public void httpPluginProgressControllerShowsAndClosesTheWaitDialog() {
        AppHost host = AppHost.start();
        ProgressDialog wait = (ProgressDialog) ((BMCFragmentActivity) host.activity).getSimpleProgressDialog();
        // A request without its message fails at once: HttpPlugin shows, then closes its progress.
        host.call("{\"id\":\"RELOAD_WEB\",\"param\":{\"trcode\":\"T1\",\"read_timeout\":1000,\"progress\":true,\"callback\":\"h\"}}");
        assertTrue(AppHost.js("{callback:\"h\"}").contains("\"result\":false"));
        // getShownDialogs records that the wait dialog was shown at some point, even though it is
        // already closed by the time it is checked.
        assertTrue(until(() -> ShadowDialog.getShownDialogs().contains(wait) && !wait.isShowing()));
        assertFalse(wait.isShowing());
    }
}

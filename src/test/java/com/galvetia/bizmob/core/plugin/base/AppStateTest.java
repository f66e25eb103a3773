/*
 * Each test starts the app and sends one plugin call through the page bridge. It then checks both
 * the callback answer the page gets and the native effect, polling with until where that effect
 * arrives later.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.galvetia.bizmob.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25 badge, J26 exit, J27 status bar and keyboard, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void badgeCountReachesThePage() {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"BADGE_BUTTON\",\"param\":{\"button_id\":\"mail\",\"count\":3,\"callback\":\"badge\"}}");
        // The answer echoes button_id and count back to the page.
        assertTrue(AppHost.js("{callback:\"badge\"}").contains("{\"button_id\":\"mail\",\"count\":3}"));
    }

    @Test
    public void exitGoesToTheLoginHostWhichActsOnItsKillType() {
        AppHost host = AppHost.start();
        // A second page is pushed so the exit has a stack to shrink.
        host.call("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"a.html\",\"page_name\":\"a\"}}");
        assertTrue(until(() -> BMCInit.fragments.size() == 2));
        host.call("{\"id\":\"APPLICATION_EXIT\",\"param\":{\"kill_type\":\"logout\"}}");
        // Waits for APPLICATION_EXIT to start an activity, which AppHost records.
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        Intent exit = AppHost.nextStarted();
        // The exit targets the slide login host and carries kill_type through.
        assertEquals(SlideFragmentActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("logout", exit.getStringExtra("kill_type"));
        // Delivered to the running host, the logout intent leaves one page in the stack.
        AppHost.newIntent(host.activity, exit);
        assertEquals(1, BMCInit.fragments.size());
    }

    @Test
    public void statusBarIsSetAndItsHeightAnswered() {
        AppHost host = AppHost.start();
        // bgColor is six hex digits, RRGGBB. The window gets it fully opaque, so FF0000 becomes
        // 0xFFFF0000.
        host.call("{\"id\":\"StatusBarPlugin\",\"param\":{\"type\":\"set\",\"mode\":\"DEFAULT\",\"bgColor\":\"FF0000\",\"callback\":\"sb\"}}");
        assertTrue(AppHost.js("{callback:\"sb\"}").contains("\"result\":true"));
        assertTrue(until(() -> host.activity.getWindow().getStatusBarColor() == 0xFFFF0000));
        // The mode is kept on the first page of the stack.
        assertEquals("DEFAULT", BMCInit.fragments.get(0).getStatusBarMode());

        host.call("{\"id\":\"StatusBarPlugin\",\"param\":{\"type\":\"get\",\"callback\":\"sh\"}}");
        // Only the status_height key is checked, not its value.
        assertTrue(AppHost.js("{callback:\"sh\"}").contains("\"status_height\":"));
    }

    @Test
    public void keyboardIsShownAndHidden() {
        AppHost host = AppHost.start();
        InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        host.call("{\"id\":\"KeyboardShowHidePlugin\",\"param\":{\"action\":\"show\",\"callback\":\"kb\"}}");
        assertTrue(AppHost.js("{callback:\"kb\"}").contains("\"result\":true"));
        assertTrue(until(() -> shadowOf(imm).isSoftInputVisible()));
        // A hide call needs no callback to take effect.
        host.call("{\"id\":\"KeyboardShowHidePlugin\",\"param\":{\"action\":\"hide\"}}");
        assertTrue(until(() -> !shadowOf(imm).isSoftInputVisible()));
    }
}

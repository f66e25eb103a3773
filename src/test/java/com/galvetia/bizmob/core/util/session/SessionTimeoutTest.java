package com.galvetia.bizmob.core.util.session;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvetia.bizmob.base.SlideFragmentActivity;
import com.galvetia.bizmob.core.application.BMCInit;
import com.skshieldus.skcs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J4: the page sets the session timeout; an idle user goes back to the login host. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    @After
    public void appTimeoutAgain() {
        SessionManager.Companion.setTimeoutSeconds((int) (BMCInit.sessionTimeout / 1000));
    }

    @Test
    public void idleSessionTimesOutToTheLoginHost() {
        AppHost host = AppHost.start();
        // The device's part: the foreground window has the focus.
        Object root = ReflectionHelpers.callInstanceMethod(host.activity.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged", ClassParameter.from(boolean.class, true));
        AppHost.settle();
        // Until the page sets one, the app's own timeout (BMCInit.sessionTimeout, ms) holds.
        assertEquals(BMCInit.sessionTimeout / 1000, SessionManager.Companion.getTimeoutSeconds());
        // A negative timeout is refused; the answer is the timeout in force.
        host.call("{\"id\":\"SessionTimeoutPlugin\",\"param\":{\"session_timeout\":-5,\"callback\":\"bad\"}}");
        assertTrue(AppHost.js("{callback:\"bad\"}").contains("\"session_timeout\":" + BMCInit.sessionTimeout / 1000));

        host.call("{\"id\":\"SessionTimeoutPlugin\",\"param\":{\"session_timeout\":1,\"callback\":\"st\"}}");
        assertTrue(AppHost.js("{callback:\"st\"}").contains("\"session_timeout\":1,"));
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        Intent timeout = AppHost.nextStarted();
        assertEquals(SlideFragmentActivity.class.getName(), timeout.getComponent().getClassName());
        assertTrue(timeout.getBooleanExtra("session_timeout", false));

        AppHost.newIntent(host.activity, timeout);
        assertTrue(AppHost.js("{eventname:\"onSessionTimeout\"}").contains("{\"sec\":1}"));
    }
}

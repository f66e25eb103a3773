/*
 * Drives page, side-menu, popup and back-key navigation by sending JSON commands through host.call
 * to an app that each test starts fresh with AppHost.start. It then checks the shared state the
 * app exposes: the URL text in AppHost.page, the BMCInit.fragments page stack, the slide
 * activity's left-menu flag and the flags on each page. The two helpers pass their conditions to
 * AppHost.until and return its boolean. Within a test the steps depend on order, because each
 * stack-size check counts the pages pushed or popped by the calls before it.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;
import com.galvetia.bizmob.view.SettingsActivity;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20 pages and side menus, J21 popup page, J24 back key, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    private static final String CONTENTS = "URL file:///android_asset/contents/";

    private static boolean loaded(String page) {
        return until(() -> AppHost.page.contains(CONTENTS + page));
    }

    /**
     * The start page alone gives a count of 1, so one SHOW_WEB from the start gives 2.
     */
    private static boolean pages(int count) {
        return until(() -> BMCInit.fragments.size() == count);
    }

    @Test
    public void pagesArePushedReplacedPoppedAndNavigated() {
        AppHost host = AppHost.start();
        // Pushes a.html with a JSON object as its message, which takes the stack from the start
        // page's 1 to 2.
        host.call("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"a.html\",\"page_name\":\"a\",\"message\":{\"n\":1}}}");
        assertTrue(loaded("a.html") && pages(2));
        // The pushed page sits at index 1, above the start page at 0, and must be a
        // SettingsActivity.
        assertTrue(BMCInit.fragments.get(1) instanceof SettingsActivity);
        assertNotNull(AppHost.js("{eventname:'onReady'}, {message:{\"n\":1}}"));

        // REPLACE_WEB swaps the top page instead of pushing, so the count stays at 2 and the top
        // entry's lastUrl becomes the page_name "b". Its message is a plain string, unlike the
        // object sent by SHOW_WEB.
        host.call("{\"id\":\"REPLACE_WEB\",\"param\":{\"target_page\":\"b.html\",\"page_name\":\"b\",\"message\":\"to b, now\"}}");
        assertTrue(loaded("b.html") && pages(2));
        assertNotNull(AppHost.js("{eventname:'onReady'}, {message:\"to b, now\"}"));   // plain text reaches the page whole
        assertEquals("b", BMCInit.fragments.get(1).lastUrl);

        // c.html is pushed as a third page so that POP_VIEW has one to remove.
        host.call("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"c.html\",\"page_name\":\"c\"}}");
        assertTrue(loaded("c.html"));
        // POP_VIEW carries a callback name and a message object; the test expects {"x":2} under
        // the popped callback and the stack back at 2.
        host.call("{\"id\":\"POP_VIEW\",\"param\":{\"callback\":\"popped\",\"message\":{\"x\":2}}}");
        assertTrue(AppHost.js("{callback:\"popped\"}").contains("{\"x\":2}"));
        assertTrue(pages(2));

        // By page name, then a name that is on no page: the code's own error answer.
        host.call("{\"id\":\"NavigationPlugin\",\"param\":{\"type\":\"page\",\"page_name\":\"index\",\"callback\":\"home\"}}");
        // Going by page name to index unwinds every pushed page, so the stack drops to the start
        // page alone.
        assertNotNull(AppHost.js("{callback:\"home\"}"));
        assertTrue(pages(1));
        host.call("{\"id\":\"NavigationPlugin\",\"param\":{\"type\":\"page\",\"page_name\":\"nope\"}}");
        assertNotNull(AppHost.js("page name not found"));
    }

    @Test
    public void sideMenuIsCreatedOpenedSentDataAndClosed() {
        AppHost host = AppHost.start();
        // The started activity is cast to the slide activity so that the left-menu open flag can
        // be read after each menu call.
        BMCSlideFragmentActivity slide = (BMCSlideFragmentActivity) host.activity;
        // The left menu is created at half width from a percent string and loads menu.html.
        host.call("{\"id\":\"CREATE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"target_page\":\"menu.html\",\"width_percent\":\"50%\"}}");
        assertTrue(loaded("menu.html"));

        // speed 0 travels in the message next to the data m. The test expects the onOpen event to
        // carry m and the left menu to report open.
        host.call("{\"id\":\"SHOW_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{\"speed\":0,\"m\":1}}}");
        assertTrue(AppHost.js("{eventname:'onOpen'}").contains("\"m\":1"));
        assertTrue(slide.getLeftOpened());

        host.call("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"callback\":\"menuCb\",\"message\":{\"k\":3}}}");
        assertTrue(AppHost.js("{callback:'menuCb'}").contains("{\"k\":3}"));
        // A call without its message: the code's error answer to the page.
        host.call("{\"id\":\"SEND_DATA_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"callback\":\"menuCb\"}}");
        assertNotNull(AppHost.js("{callback:\"error\"}"));

        // Closing passes its own message object to onClose and must clear the left-open flag set
        // by SHOW_MENU_VIEW.
        host.call("{\"id\":\"CLOSE_MENU_VIEW\",\"param\":{\"target_view\":\"left\",\"message\":{\"c\":4}}}");
        assertTrue(AppHost.js("{eventname:'onClose'}").contains("\"c\":4"));
        assertFalse(slide.getLeftOpened());
    }

    @Test
    public void popupPageIsShownAndDismissedWithItsCallback() {
        AppHost host = AppHost.start();
        // Neither width nor width_percent: the code shows nothing.
        host.call("{\"id\":\"SHOW_POPUP_VIEW\",\"param\":{\"target_page\":\"none.html\",\"height\":300,\"message\":{}}}");
        // Only this call gives a width (width_percent), so only pop.html may load, and none.html
        // must never appear in AppHost.page.
        host.call("{\"id\":\"SHOW_POPUP_VIEW\",\"param\":{\"target_page\":\"pop.html\",\"width_percent\":\"80\",\"height_percent\":\"100\",\"message\":{}}}");
        assertTrue(loaded("pop.html"));
        assertFalse(AppHost.page.contains(CONTENTS + "none.html"));
        // The popup is tracked by useSecondaryWebView on the bottom fragment at index 0, which
        // DISMISS_POPUP_VIEW clears again.
        assertTrue(BMCInit.fragments.get(0).useSecondaryWebView);
        host.call("{\"id\":\"DISMISS_POPUP_VIEW\",\"param\":{\"callback\":\"closed\",\"message\":{\"ok\":true}}}");
        assertTrue(AppHost.js("{callback:\"closed\"}").contains("{\"ok\":true}"));
        assertFalse(BMCInit.fragments.get(0).useSecondaryWebView);
        // The message is optional.
        host.call("{\"id\":\"SHOW_POPUP_VIEW\",\"param\":{\"target_page\":\"pop.html\",\"width\":200,\"height\":300}}");
        // With no message and pixel sizes, the popup still opens, which is seen through the same
        // flag.
        assertTrue(until(() -> BMCInit.fragments.get(0).useSecondaryWebView));
        host.call("{\"id\":\"DISMISS_POPUP_VIEW\",\"param\":{\"callback\":\"shut\"}}");
        assertNotNull(AppHost.js("{callback:\"shut\"}"));
    }

    @Test
    public void backKeyPopsOrGoesToThePageThatAskedForIt() {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"a.html\",\"page_name\":\"a\"}}");
        assertTrue(pages(2));
        // With useBackEvent true on the top page, the test expects a back press to raise
        // onBackButton and to leave both pages in place.
        host.call("{\"id\":\"HARDWARE_BACKBUTTON\",\"param\":{\"useBackEvent\":true}}");
        assertTrue(until(() -> BMCInit.fragments.get(1).useBackEvent));
        host.activity.onBackPressed();
        assertNotNull(AppHost.js("{eventname:\"onBackButton\"}"));
        assertEquals(2, BMCInit.fragments.size());

        // With the flag off again, the back press is handled by the app, which pops the top page
        // and leaves a count of 1.
        host.call("{\"id\":\"HARDWARE_BACKBUTTON\",\"param\":{\"useBackEvent\":false}}");
        assertTrue(until(() -> !BMCInit.fragments.get(1).useBackEvent));
        host.activity.onBackPressed();
        assertTrue(pages(1));
    }
}

/*
 * Checks NativeNavigationPlugin by the size of BMCInit.fragments. Under the launcher's slide host
 * it leaves the stack alone. Under NativeSlideFragmentActivity it pops back to a named page or by
 * an index.
 */
package com.galvetia.bizmob.base.ntv;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28: NativeNavigationPlugin moves the page stack inside NativeSlideFragmentActivity only. */
@RunWith(RobolectricTestRunner.class)
public class NativeNavigationTest {

    /**
     * Goes through the same bridge entry a page uses, then lets posted work run.
     */
    private static void call(String json) {
        BMCManager.INSTANCE.execPluginWithJSB(json);   // as the page's bridge does
        AppHost.settle();
    }

    private static void push(String page, int count) {
        // SHOW_WEB adds a page, and the call waits until the stack holds count pages.
        call("{\"id\":\"SHOW_WEB\",\"param\":{\"target_page\":\"" + page + ".html\",\"page_name\":\"" + page + "\"}}");
        assertTrue(until(() -> BMCInit.fragments.size() == count));
    }

    @Test
    public void navigatesByPageNameAndByIndex() {
        AppHost.start();
        // Inside the slide login host the call changes nothing.
        push("a", 2);
        call("{\"id\":\"NativeNavigationPlugin\",\"param\":{\"page_name\":\"index\"}}");
        assertEquals(2, BMCInit.fragments.size());

        // Emptying the stack first makes the new host's index page the only entry.
        BMCInit.fragments.clear();
        Robolectric.buildActivity(NativeSlideFragmentActivity.class).setup();
        AppHost.settle();
        push("a", 2);
        push("b", 3);
        push("c", 4);
        // With index, a, b and c stacked, going to a pops b and c and leaves 2 pages. The message
        // reaches the callback unchanged.
        call("{\"id\":\"NativeNavigationPlugin\",\"param\":{\"page_name\":\"a\",\"callback\":\"nav\",\"message\":{\"to\":\"a\"}}}");
        assertTrue(AppHost.js("{callback:\"nav\"}").contains("{\"to\":\"a\"}"));
        assertEquals(2, BMCInit.fragments.size());

        push("b", 3);
        // From index, a and b, index 2 leaves one page, the index page.
        call("{\"id\":\"NativeNavigationPlugin\",\"param\":{\"type\":\"index\",\"index\":2,\"callback\":\"back2\"}}");
        assertNotNull(AppHost.js("{callback:\"back2\"}"));
        assertEquals(1, BMCInit.fragments.size());
        assertEquals("index", BMCInit.fragments.get(0).lastUrl);
    }
}

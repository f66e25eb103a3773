/*
 * Checks under Robolectric that SamplePlugin returns the whole bridge call to the page's named
 * callback, and sends the page nothing when the call has no callback.
 */
package com.galvetia.bizmob.plugin.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: SamplePlugin echoes the whole call to the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class SamplePluginTest {

    @Test
    public void theCallComesBackWhole() throws Exception {
        AppHost host = AppHost.start();
        String call = "{\"id\":\"SamplePlugin\",\"param\":{\"items\":[1,\"two\"],\"callback\":\"echo\"}}";
        host.call(call);
        // Both sides go through JSONObject, so only the content is compared and not the raw
        // string's spacing or escaping.
        assertEquals(new JSONObject(call).toString(), AppHost.answer("echo").toString());
        // Without a callback nothing is sent.
        host.call("{\"id\":\"SamplePlugin\",\"param\":{\"items\":[3]}}");
        // AppHost.page holds every URL and script sent to any web view, so no entry with items [3]
        // means no answer went out.
        assertFalse(AppHost.page.toString().contains("\"items\":[3]"));
    }
}

/*
 * Drives CommonFlagStoragePlugin through FilePluginTest.call. setAll stores two flags, get and
 * getAll read them back, remove answers the value it removed, and a later get of that key and a
 * remove without a key answer their messages.
 */
package com.galvetia.bizmob.plugin.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.plugin.base.FilePluginTest;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: CommonFlagStoragePlugin on SlideFragmentActivity's flag storage. */
@RunWith(RobolectricTestRunner.class)
public class CommonFlagStoragePluginTest {

    private static JSONObject flags(AppHost host, String param) {
        // The callback name carries System.nanoTime so that each call's answer is told apart from
        // earlier ones.
        return FilePluginTest.call(host, "flags" + System.nanoTime(), "{'id':'CommonFlagStoragePlugin','param':{" + param + "}}");
    }

    @Test
    public void twoFlagsSetReadAndOneRemoved() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(flags(host, "'type':'setAll','keyValueList':[{'_sKey':'m_codeApproval','_vValue':'Y'},{'_sKey':'m_notice','_vValue':'N'}]")
                .getBoolean("result"));
        assertEquals("N", flags(host, "'type':'get','key':'m_notice'").getString("value"));
        JSONObject all = flags(host, "'type':'getAll'").getJSONObject("value");
        assertEquals("Y", all.getString("m_codeApproval"));
        assertEquals("N", all.getString("m_notice"));

        assertEquals("N", flags(host, "'type':'remove','key':'m_notice'").getString("remove_value"));
        JSONObject gone = flags(host, "'type':'get','key':'m_notice'");
        // Once removed, the key is gone, so get answers result false.
        assertFalse(gone.getBoolean("result"));
        assertEquals("The key 'm_notice' does not exist.", gone.getString("resultMessage"));
        assertEquals("Key value must be exist.", flags(host, "'type':'remove'").getString("resultMessage"));
    }
}

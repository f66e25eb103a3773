package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: SET_FSTORAGE, REMOVE_FSTORAGE, CLEAR_FSTORAGE; the next page load sees the store as bizMOB.FStorage. */
@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

    /**
     * The store the page gets when it loads again (the engine's part). The storage calls answer
     * nothing and run on plugin threads: the page reloads until it sees the expected store, or a
     * while has passed.
     */
    private static String storeOnNextLoad(AppHost host, String call, String expected) {
        host.call(call.replace('\'', '"'));
        String store = null;
        for (int i = 0; i < 20 && !expected.equals(store); i++) {
            host.webView.loadUrl("file:///android_asset/contents/index.html");
            AppHost.settle();
            String js = AppHost.js("bizMOB.FStorage = ");
            store = js.substring(js.indexOf(" = ") + 3).replace('"', '\'');
        }
        return store;
    }

    @Test
    public void whatThePageStoresItGetsOnItsNextLoad() {
        AppHost host = AppHost.start();
        assertEquals("{'count':'3','user':'홍길동'}", storeOnNextLoad(host,
                "{'id':'SET_FSTORAGE','param':{'data':[{'key':'user','value':'홍길동'},{'key':'count','value':3}]}}", "{'count':'3','user':'홍길동'}"));
        // At rest the values are encrypted.
        assertNotEquals("홍길동", RuntimeEnvironment.getApplication()
                .getSharedPreferences("fstorage", Context.MODE_PRIVATE).getString("user", null));

        assertEquals("{'count':'3'}", storeOnNextLoad(host, "{'id':'REMOVE_FSTORAGE','param':{'data':['user']}}", "{'count':'3'}"));
        // A call without its data list changes nothing.
        assertEquals("{'count':'3'}", storeOnNextLoad(host, "{'id':'SET_FSTORAGE','param':{'list':[{'key':'x','value':'y'}]}}", "{'count':'3'}"));
        assertEquals("{}", storeOnNextLoad(host, "{'id':'CLEAR_FSTORAGE','param':{}}", "{}"));
    }
}

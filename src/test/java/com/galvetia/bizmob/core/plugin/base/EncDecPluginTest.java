package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: aes256enc/dec, des256enc/dec, sha256/sha512 through both registered EncDecPlugins. */
@RunWith(RobolectricTestRunner.class)
public class EncDecPluginTest {

    private static JSONObject encDec(AppHost host, String id, String type, String value, String more) throws Exception {
        return FilePluginTest.call(host, type + System.nanoTime(),
                "{'id':'" + id + "','param':{'type':'" + type + "','value':" + JSONObject.quote(value).replace('"', '\'') + more + "}}");
    }

    private static String value(AppHost host, String id, String type, String value, String more) throws Exception {
        return encDec(host, id, type, value, more).getString("result_value");
    }

    /** The same text through each enc then dec, with the config's key and the page's own key. */
    public static void roundTrips(String id) throws Exception {
        AppHost host = AppHost.start();
        String text = "카드 1234-5678 & ünï";
        for (String key : new String[] {"", ",'key':'0123456789abcdef0123456789abcdef'"}) {
            String enc = value(host, id, "aes256enc", text, key);
            assertNotEquals(text, enc);
            assertEquals(text, value(host, id, "aes256dec", enc, key));
        }
        assertEquals(text, value(host, id, "des256dec", value(host, id, "des256enc", text, ""), ""));
        // The salt goes after the text: "a" + "bc" hashes as "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", value(host, id, "sha256", "a", ",'salt':'bc'"));
        assertTrue(value(host, id, "sha512", "ab", ",'salt':'c'").startsWith("ddaf35a193617aba"));
    }

    /** A text that is no cipher text and an unknown type answer false with the plugin's message. */
    public static void mistakesAnswerFalse(String id) throws Exception {
        AppHost host = AppHost.start();
        JSONObject dec = encDec(host, id, "aes256dec", "not a cipher text", "");
        assertFalse(dec.getBoolean("result"));
        assertFalse(dec.getString("error_message").isEmpty());
        JSONObject unknown = encDec(host, id, "md5", "abc", "");
        assertFalse(unknown.getBoolean("result"));
        assertEquals("type이 잘못 정의 되었습니다.", unknown.getString("error_message"));
    }

    @Test
    public void sameTextThroughEncThenDec() throws Exception {
        roundTrips("EncDecPlugin");
    }

    @Test
    public void mistakesAnswerFalse() throws Exception {
        mistakesAnswerFalse("EncDecPlugin");
    }
}

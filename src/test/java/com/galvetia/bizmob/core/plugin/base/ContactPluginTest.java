/*
 * Fills a fake contacts provider with Data rows for three people, then asks GET_CONTACT by name
 * and checks how the rows come back grouped into contacts. Rows answers every query with all
 * stored rows and ignores selection and sort order. So matching kim to the two Kim contacts and
 * leaving out Lee Hana happens outside the provider. Contact 1 spreads over four rows that must
 * merge into one entry, with each field under its own key.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.skshieldus.skcs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J31: GET_CONTACT finds the device's contacts by name, each key holding its own field. */
@RunWith(RobolectricTestRunner.class)
public class ContactPluginTest {
    /** A device content provider (contacts, media): rows as inserted. */
    public static class Rows extends ContentProvider {
        /**
         * Kept in insertion order, whatever Uri each row was inserted under.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the Uri it was given rather than one naming the new row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        /**
         * Selection, its arguments and sort order are ignored: every stored row comes back, cut to
         * the asked columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows) {
                Object[] row = new Object[projection.length];
                // A column the row lacks reads as null. For a projection of contact_id and a
                // column never stored, a row gives its id and null.
                for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }
        /**
         * getType, delete and update are bare stubs: no type, and nothing removed or changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * One Data row: data1 holds the number, name or company, data2 the phone type, and data4 the
     * organization title.
     */
    private static void add(long id, String name, String mime, String data1, int data2, String data4) {
        ContentValues v = new ContentValues();
        v.put(Data.CONTACT_ID, id);
        v.put(Data.DISPLAY_NAME, name);
        v.put(Data.MIMETYPE, mime);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2);
        v.put(Data.DATA4, data4);
        // Lands in Rows because Data.CONTENT_URI lies under the contacts authority Rows is
        // registered for.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, v);
    }

    @Test
    public void twoContactsFoundByNameAndNoneForAnotherName() throws Exception {
        // Registered before the rows are added so the inserts reach it.
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        add(1, "Kim Minsu", StructuredName.CONTENT_ITEM_TYPE, "Kim Minsu", 0, null);
        // The mobile and work fax numbers must come back as mobile_number and fax_number.
        add(1, "Kim Minsu", Phone.CONTENT_ITEM_TYPE, "010-1111-2222", Phone.TYPE_MOBILE, null);
        add(1, "Kim Minsu", Phone.CONTENT_ITEM_TYPE, "02-333-4444", Phone.TYPE_FAX_WORK, null);
        add(1, "Kim Minsu", Organization.CONTENT_ITEM_TYPE, "SKCS", 0, "Manager");
        // A work phone is answered as company_telphone.
        add(2, "Kim Jiyeon", Phone.CONTENT_ITEM_TYPE, "02-555-6666", Phone.TYPE_WORK, null);
        add(3, "Lee Hana", Phone.CONTENT_ITEM_TYPE, "010-7777-8888", Phone.TYPE_MOBILE, null);
        AppHost host = AppHost.start();
        // The contacts permission is granted after start but before the first call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        JSONObject kim = call(host, "kim", "{'id':'GET_CONTACT','param':{'search_type':'name','search_text':'kim'}}");
        // Five rows carry a Kim name but only two contact ids, so the count is 2; the lowercase
        // kim still matches.
        assertEquals(2, kim.getInt("contact_count"));
        JSONArray list = kim.getJSONArray("list");
        JSONObject minsu = list.getJSONObject(0);
        assertEquals("Kim Minsu", minsu.getString("full_name"));
        assertEquals("010-1111-2222", minsu.getString("mobile_number"));
        assertEquals("02-333-4444", minsu.getString("fax_number"));
        assertEquals("SKCS", minsu.getString("company_name"));
        assertEquals("Manager", minsu.getString("title"));
        // contact_uid is present but empty for these rows.
        assertEquals("", minsu.getString("contact_uid"));
        assertEquals("02-555-6666", list.getJSONObject(1).getString("company_telphone"));

        // A name with no match answers 0, here read from total_count rather than contact_count.
        assertEquals(0, call(host, "park", "{'id':'GET_CONTACT','param':{'search_type':'name','search_text':'Park'}}").getInt("total_count"));
    }
}

package com.galvetia.bizmob.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J82: the README's LoadingDialog example, on the app's own host. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsItsMessageAndDismisses() {
        AppHost host = AppHost.start();
        LoadingDialog loading = new LoadingDialog(host.activity, android.R.style.Theme_Dialog, null);
        loading.setMessage("Loading…");
        loading.show();
        TextView message = loading.findViewById(host.activity.getResources()
                .getIdentifier("message", "id", host.activity.getPackageName()));
        assertEquals("Loading…", message.getText().toString());
        assertTrue(loading.isShowing());
        loading.dismiss();
        assertFalse(loading.isShowing());
    }
}

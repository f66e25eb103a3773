/*
 * Grants the location permissions, sends a location request that shows the progress dialog, feeds
 * a GPS fix through the shadow LocationManager, and checks that the page gets its coordinates and
 * that the dialog closes. A second request gets no fix. Once the main looper is advanced past its
 * 5-second timeout, it answers false with ERR0002 and also closes the dialog. A final check-type
 * call must report gps_enabled true.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J32: a GPS fix reaches the page as lat/long; with no fix the call answers the timeout error. */
@RunWith(RobolectricTestRunner.class)
public class GMSLocationPluginTest {
    @Test
    public void fixReachesThePageAndNoFixTimesOut() throws Exception {
        AppHost host = AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The simple progress dialog is fetched once so both requests check the same dialog
        // object.
        android.app.Dialog wait = ((BMCFragmentActivity) host.activity).getSimpleProgressDialog();

        host.call("{\"id\":\"GMSLocationPlugin\",\"param\":{\"type\":\"location\",\"timeout\":5,\"progress\":true,\"callback\":\"here\"}}");
        // The dialog must already show before any fix arrives.
        assertTrue(wait.isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow manager;
        // settle runs before the answer is read, as after each event here.
        shadowOf(lm).simulateLocation(fix);
        AppHost.settle();
        JSONObject here = AppHost.answer("here");
        assertEquals(37.5665, here.getDouble("latitude"), 1e-9);
        assertEquals(126.978, here.getDouble("longitude"), 1e-9);
        assertFalse(wait.isShowing());

        // This call has no type and no fix is simulated, so only its timeout can produce the
        // answer.
        host.call("{\"id\":\"GMSLocationPlugin\",\"param\":{\"timeout\":5,\"progress\":true,\"callback\":\"late\"}}");
        // Six seconds of main-looper time is one more than the 5 given as timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppHost.settle();
        JSONObject late = AppHost.answer("late");
        assertFalse(late.getBoolean("result"));
        assertEquals("ERR0002", late.getString("error_code"));
        assertFalse(wait.isShowing());

        assertEquals(true, call(host, "gps", "{'id':'GMSLocationPlugin','param':{'type':'check'}}").getBoolean("gps_enabled"));
    }
}

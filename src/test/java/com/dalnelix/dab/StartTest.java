/*
 * Checks what starting the app leaves in place: a fullscreen window, the main layout, the service
 * in the foreground with notification id 1, and a receiver for USB attach. A separate test opens
 * the database helper on its own and checks that it creates its table on first open.
 */
package com.dalnelix.dab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Job 1: the app starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void job1_startShowsMainScreenAndRunsServiceInForeground() {
        Host host = Host.start();

        // FLAG_FULLSCREEN is one bit in the window's flags, so it is masked out of the rest.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(host.activity.findViewById(R.id.slideshow_image));
        assertEquals(1, shadowOf(host.service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        boolean watchesUsb = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.activity.getApplication()).getRegisteredReceivers()) {
            // Any one registered receiver whose filter has the USB attach action is enough.
            watchesUsb |= wrapper.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        }
        assertTrue(watchesUsb);
    }

    /** The database helper makes its table on the first open. */
    @Test
    public void databaseHelperCreatesItsTable() {
        SQLiteDatabase db = new DabSQLite(RuntimeEnvironment.getApplication(), "dab.db", null, 1).getWritableDatabase();
        // queryNumEntries throws if the table does not exist, so a count of 0 shows the table was
        // made and is still empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "dablist"));
    }
}

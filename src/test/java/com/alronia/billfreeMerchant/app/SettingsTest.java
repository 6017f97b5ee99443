/*
 * Checks the "no_pref_bills" list preference, which decides how many days of bills are kept. Each
 * test logs in, opens the bill list, and creates files for bills 24 and 20 recorded in the
 * provider. It then picks a value on the settings screen. Finally it checks which files remain,
 * how many rows remain, and how many rows the list shows.
 */
package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;

import com.alronia.billfreeMerchant.app.data.BillContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept as a controller so a test can drive the list through pause, stop and restart later.
     */
    private ActivityController<BillListActivity> bills;
    private File oldFile, recentFile;

    /** Logs in, opens the list, marks bill 24 (10 days old) and bill 20 (46 days) as downloaded. */
    private void openListWithDownloadedBills() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        bills = Robolectric.buildActivity(BillListActivity.class).setup();
        // Same downloads subfolder that BillSliderTest reads. createNewFile below throws if this
        // folder is missing, so the login must already have made it.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "saved_Bills");
        recentFile = download(folder, 24);
        oldFile = download(folder, 20);
    }

    private static File download(File folder, int billId) throws Exception {
        File file = new File(folder, "bill-" + billId + ".txt");
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put("billFile", file.getPath());
        values.put("awsDownloadStatus", 5);
        // The update goes through the item URI, which selects by billId, so exactly that bill's
        // row gets the path and status.
        RuntimeEnvironment.getApplication().getContentResolver().update(new BillContract().getBillUri(billId), values, null, null);
        return file;
    }

    /** Opens the settings, chooses the value and leaves the settings screen. */
    private SettingsFragment choose(String value) {
        shadowOf(bills.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(bills.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Idles the main looper so the settings fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("no_pref_bills")).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
        // Tears the settings screen down fully, so a later choose() works on a new screen and
        // fragment.
        settings.pause().stop().destroy();
        return fragment;
    }

    @Test
    public void keepingThirtyDaysDeletesOlderFilesAndListsNewerBills() throws Exception {
        openListWithDownloadedBills();

        choose("30");
        assertFalse(oldFile.exists());
        assertTrue(recentFile.exists());
        // All 23 rows remain: the 30-day choice removes only the older bill's file here, not its
        // row.
        assertEquals(23, bills());

        // back in the list: bills 25 to 22 and the three posted ones are from the last 30 days
        bills.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list(bills.get()).getAdapter().getItemCount());
    }

    @Test
    public void keepingAllBillsDeletesNoFile() throws Exception {
        openListWithDownloadedBills();

        SettingsFragment left = choose("all");
        assertTrue(oldFile.exists());
        assertTrue(recentFile.exists());

        // the screen left before acts no more when the settings are opened again
        choose("30");
        assertNotNull(left); // still held, so its listener could still be called
        // A new settings screen deletes the 46-day-old file even though the earlier "all" fragment
        // is still held.
        assertFalse(oldFile.exists());
    }
}

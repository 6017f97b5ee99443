/*
 * Drives the bill preview slider opened from the bill list. It covers paging between bills,
 * starring, downloading and opening a bill's file, the messages for files that can't be had, and
 * the icon chosen for each file type. Pages are read through the slider's static pager adapter and
 * ViewPager, so a slider must be set up before page() is called. Downloads run off the main
 * thread, so the tests use waitUntil on provider rows, drawables or toasts.
 */
package com.alronia.billfreeMerchant.app.data;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronia.billfreeMerchant.app.BillListActivity;
import com.alronia.billfreeMerchant.app.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillSliderTest {

    /** Taps the list row at position and opens the slider it starts. */
    private static BillSliderActivity tapRow(BillListActivity list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so the row must be
        // on screen; missingFilesSayWhy scrolls first for that reason.
        list(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(BillSliderActivity.class.getName(), intent.getComponent().getClassName());
        BillSliderActivity slider = Robolectric.buildActivity(BillSliderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return slider;
    }

    private static BillPreviewFragment page(BillSliderActivity slider) {
        // Reads the page at the ViewPager's current item through the static adapter.
        return (BillPreviewFragment) BillSliderActivity.pagerAdapter.instantiateItem(BillSliderActivity.viewPager,
                BillSliderActivity.viewPager.getCurrentItem());
    }

    private static String text(BillPreviewFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static int imageResource(BillPreviewFragment page) {
        // Returns the resource id the ImageView's drawable was created from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) page.getView().findViewById(R.id.preview_ivBill)).getDrawable()).getCreatedFromResId();
    }

    private static void tapImage(BillPreviewFragment page) {
        page.getView().findViewById(R.id.preview_ivBill).performClick();
    }

    private static File saved(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "saved_Bills/" + name);
    }

    @Test
    public void fileIsDownloadedShownAndOpened() throws Exception {
        // bill 24, a text file on the server, is the fifth row
        BillSliderActivity slider = tapRow(openBillList(), 4);
        BillPreviewFragment page = page(slider);
        assertEquals("bill-24.txt", text(page, R.id.preview_tvFileName));
        // Before the download, the preview shows the download icon.
        assertEquals(R.drawable.download_icon, imageResource(page));

        // the folder, removed since the login, is made again
        saved("").delete();
        tapImage(page);
        // Waits until the row records status 5 together with the path in the saved folder.
        waitUntil(() -> count(BillContract.BillTable.contentUri, "billId=24 AND awsDownloadStatus=5 AND billFile=?",
                saved("bill-24.txt").getPath()) == 1);
        // The saved file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/bill-24.txt")), Files.readAllBytes(saved("bill-24.txt").toPath()));
        // Once downloaded, the image turns into the icon for text files.
        waitUntil(() -> imageResource(page) == R.drawable.ic_file_txt);

        // a viewer for the file opens it through the FileProvider
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The viewer matches only the "application/txt" type, so the slider's view intent must
        // carry that type to be resolved.
        filter.addDataType("application/txt");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(slider.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(slider.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tapImage(page);
        Intent open = shadowOf(slider).getNextStartedActivity();
        // A content URI on the app's provider authority under "saved_bills", not a file path, is
        // passed to the viewer.
        assertEquals("content://com.alronia.billfreeMerchant.app.provider/saved_bills/bill-24.txt", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sliderOpensAtTheTappedBillAndSwipesToTheNext() {
        // Row 1 is bill 25, as its file name below shows.
        BillSliderActivity slider = tapRow(openBillList(), 1);
        BillPreviewFragment page = page(slider);
        assertEquals("Priya Sharma", text(page, R.id.name));
        assertEquals("9811111111", text(page, R.id.phone_no));
        // The amount is shown with a thousands separator.
        assertEquals("3,825", text(page, R.id.preview_tvBillAmount));
        assertEquals("Electronics repair", text(page, R.id.bill_heading_desc));
        assertEquals("bill-25.png", text(page, R.id.preview_tvFileName));
        assertEquals("99 B", text(page, R.id.preview_tvFileSize));

        // Page 2 is a bill posted with a bad phone number, shown with placeholder name and phone
        // texts.
        BillSliderActivity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        page = page(slider);
        assertEquals("Customer with invalid phone number", text(page, R.id.name));
        assertEquals("An invalid phoneNo was found.", text(page, R.id.phone_no));
        assertEquals("Posted bill with a wrong phone", text(page, R.id.bill_heading_desc));
    }

    @Test
    public void starOfThePreviewFlipsTheBill() {
        BillSliderActivity slider = tapRow(openBillList(), 1);
        RoboMenuItem star = new RoboMenuItem(R.id.action_star_particular);

        // Calling onMenuItemSelected with a RoboMenuItem lets the test read back the icon the
        // activity sets on the item.
        slider.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=25 AND starred=1"));
        assertEquals(R.drawable.ic_star_filled_white, shadowOf(star.getIcon()).getCreatedFromResId());

        // A second tap flips the bill back, so the action toggles rather than only setting the
        // star.
        slider.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, star);
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=25 AND starred=0"));
        assertEquals(R.drawable.ic_star_unfilled_white, shadowOf(star.getIcon()).getCreatedFromResId());
    }

    @Test
    public void missingFilesSayWhy() throws Exception {
        BillListActivity list = openBillList();
        // bill 22 is marked uploaded, but the server holds no file: it answers 500
        list(list).scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        BillPreviewFragment page = page(tapRow(list, 6));
        assertEquals("bill-22.png", text(page, R.id.preview_tvFileName));
        tapImage(page);
        waitUntil(() -> "File not present on server.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed download, the status is reset to 0.
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=22 AND awsDownloadStatus=0"));

        // bill 23's file was never uploaded (status 8)
        page = page(tapRow(list, 5));
        assertEquals(R.drawable.empty_photo, imageResource(page));
        tapImage(page);
        // The toast is checked without waiting, since a file never uploaded starts no download.
        assertEquals("File not available", ShadowToast.getTextOfLatestToast());

        // bill 24's file can't be written where a file stands in place of the folder: no download
        saved("").delete();
        // A plain file now stands at the folder's path, so the folder can't be made and the write
        // fails.
        saved("").createNewFile();
        page = page(tapRow(list, 4));
        tapImage(page);
        waitUntil(() -> list.getString(R.string.ResponseCannotProcessTryAgain).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog shown for the download is dismissed on failure as well.
        assertFalse(page.progressDialog.isShowing());
        assertEquals(1, count(BillContract.BillTable.contentUri, "billId=24 AND awsDownloadStatus=0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the host decodes an image file only with native graphics
    public void savedFilesShowByTheirType() throws Exception {
        // Logs in only; this test inserts its own bills instead of opening the list.
        login();
        saved("a.docx").getParentFile().mkdirs();
        // A real PNG is copied under a jpeg name, so decoding it gives a bitmap preview.
        Files.copy(Paths.get("stubs/files/bill-25.png"), saved("a.jpeg").toPath());
        // Each entry holds a billId, the file name, and the MIME type stored for it.
        String[][] bills = {{"901", "a.docx", "docx"}, {"902", "a.xls", "application/vnd.ms-excel"}, {"903", "a.jpeg", "jpeg"}};
        for (String[] bill : bills) {
            saved(bill[1]).createNewFile();
            ContentValues values = new ContentValues();
            values.put("billId", bill[0]);
            values.put("userId", "1");
            values.put("billType", "1");
            values.put("customerPhoneNumber", "9800000000");
            values.put("billAmount", 1);
            // The third digit of the id picks the day: 901 gives 2999-01-01 and 903 gives
            // 2999-01-03, so 903 is newest.
            values.put("billDate", "2999-01-0" + bill[0].charAt(2) + " 10:00:00");
            values.put("starred", 0);
            values.put("original_name", bill[1]);
            values.put("billMimeType", bill[2]);
            values.put("billFileSize", "1");
            RuntimeEnvironment.getApplication().getContentResolver().insert(BillContract.BillTable.contentUri, values);
        }
        // newest first: the jpeg, the xls, the docx
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillSliderActivity.class).putExtra("displayList", 1);
        BillSliderActivity slider = Robolectric.buildActivity(BillSliderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Drawable image = ((ImageView) page(slider).getView().findViewById(R.id.preview_ivBill)).getDrawable();
        assertTrue(image instanceof BitmapDrawable);
        tapImage(page(slider));
        // No activity handles the jpeg, so the tap shows a toast instead of starting one.
        assertEquals("No app available", ShadowToast.getTextOfLatestToast());

        BillSliderActivity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // only the last part of a MIME type counts: "vnd.ms-excel" is no known extension
        assertEquals(R.drawable.empty_photo, imageResource(page(slider)));
        BillSliderActivity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // "docx" maps to the Word icon.
        assertEquals(R.drawable.ic_file_word, imageResource(page(slider)));
    }
}

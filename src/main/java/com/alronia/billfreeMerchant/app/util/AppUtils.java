package com.alronia.billfreeMerchant.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alronia.billfreeMerchant.app.DateFormats;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: form bodies, input checks, connectivity, dates and sizes.
 */
public class AppUtils {

    /**
     * Writes every key of the object as a form-encoded POST body, e.g. "username=a%40b.com&os=android".
     */
    public static String encodeParams(JSONObject params) throws JSONException, UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (result.length() > 0)
                result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Hides the soft keyboard of the focused view. Only an Activity has one, so any other context
     * does nothing.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // A mobile number is 10 digits
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches("[0-9]{10}");
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The first day of bills to show: today less the days chosen in the "no_pref_bills" setting,
     * mapped as SettingsFragment maps it, so that with no choice all bills show.
     */
    public static String getStartDate(Context context) {
        String choice = PreferenceManager.getDefaultSharedPreferences(context).getString("no_pref_bills", "");
        int days;
        switch (choice) {
            case "15":
            case "30":
            case "90":
            case "180":
                days = Integer.parseInt(choice);
                break;
            default:
                days = 100000;
        }
        return DateFormats.dateFormat.format(subtractDays(new Date(), days));
    }

    public static Date subtractDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    /**
     * A stored bill date as a person reads it, e.g. "2026-11-16 10:00:00" as "16 Nov 2026". Text
     * that is not such a date is shown as it is.
     */
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(DateFormats.serverDateFormat.parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    // e.g. 512 as "512 B", 2048 as "2.0 KB"
    public static String formatFileSize(long size) {
        if (size < 1024)
            return size + " B";
        if (size < 1024 * 1024)
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The first page of the PDF at path, drawn at its own size. Needs Lollipop.
     */
    public static Bitmap loadBitmap(String path) throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(descriptor);
        PdfRenderer.Page page = renderer.openPage(0);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        renderer.close();
        return bitmap;
    }
}

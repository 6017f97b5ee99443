package com.alronia.billfreeMerchant.app;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the app. Stored bill dates keep the server's text, so a day in
 * dateFormat compares as text with them: "2026-11-16" sorts before "2026-11-16 10:00:00".
 */
public class DateFormats {

    // The server's bill_date and date_added, e.g. "2026-11-16 10:00:00"
    public static final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // A day bound to "billDate >=?" and "billDate <=?"
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}

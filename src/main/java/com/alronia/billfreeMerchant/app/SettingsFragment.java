/*
 * Shows the settings screen from a preference resource and listens for changes to the default
 * shared preferences while its view exists. On every change it reads the retention setting, finds
 * bills dated on or before today minus that many days, and deletes each one's stored file from
 * disk; the database rows themselves stay. The static fields hold the last computed period, count
 * and path across instances.
 */
package com.alronia.billfreeMerchant.app;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alronia.billfreeMerchant.app.util.AppUtils;
import com.alronia.billfreeMerchant.app.data.BillDatabaseHelper;

import java.io.File;
import java.util.Date;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener  {
    /**
     * Number of days of bills to keep; recomputed on each preference change before it is used.
     */
    private static int retentionDays = 0;
    /**
     * Rows with a non-null billFile path in the last cleanup, counted even when the file was
     * already missing from disk.
     */
    private static int deletedCount;
    private static String lastFilePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings, parent, false);
        addPreferencesFromResource(R.xml.pref_headers);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // A screen that is left no longer acts on changes.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null) {
            Object parent = getView().getParent();

            // Removes the container's padding each time the screen resumes.
            if (parent != null) {
                ((View) parent).setPadding(0, 0, 0, 0);
            }

        }
    }



    /**
     * Runs for any changed key, not only the retention one, so changing any preference repeats the
     * cleanup.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // "15", "30", "90" and "180" map to that many days. Any other value, or none, uses
                // 100000 days, about 273 years, so almost no bill counts as old.
                if ("15".equals(sharedPreferences.getString("no_pref_bills",null))){
                    retentionDays = 15;
                }
                else if ("30".equals(sharedPreferences.getString("no_pref_bills",null))){
                    retentionDays = 30;
                }
                else if ("90".equals(sharedPreferences.getString("no_pref_bills",null))){
                    retentionDays = 90;
                }
                else if ("180".equals(sharedPreferences.getString("no_pref_bills",null))){
                    retentionDays = 180;
                }
                else {
                    retentionDays = 100000;
                }

                String selection = "billDate <=? ";
                // With "30", the cutoff is the current date minus 30 days, formatted with
                // DateFormats.dateFormat and matched against billDate by the query's <= condition.
                String[] selectionArgs = {DateFormats.dateFormat.format(AppUtils.subtractDays(new Date(), retentionDays))};
                BillDatabaseHelper billDatabaseHelper = new BillDatabaseHelper(getActivity());

                SQLiteDatabase database = billDatabaseHelper.getWritableDatabase();
                // delete the stored files of bills older than the retention period
                Cursor deleteCursor = database.query("billTable", null, selection,
                        selectionArgs, null, null, null);

                deletedCount = 0;
                // Visits every matching row; an empty result skips the loop because moveToFirst
                // returns false.
                if (deleteCursor.moveToFirst()) do {
                    lastFilePath = deleteCursor.getString(deleteCursor.getColumnIndexOrThrow("billFile"));
                    if (lastFilePath != null) {
                        File file = new File(lastFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        deletedCount += 1;
                    }
                } while (deleteCursor.moveToNext());
                deleteCursor.close();
                // Closing the helper also closes the writable database it opened above.
                billDatabaseHelper.close();

    }


}

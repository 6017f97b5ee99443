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

/**
 * Preferences screen. On a preference change, it deletes the stored files of bills older than the
 * chosen retention period.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private static int retentionDays = 0;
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
        // The listener fires for every preference key, not only "no_pref_bills".
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null) {
            Object parent = getView().getParent();

            if (parent != null) {
                ((View) parent).setPadding(0, 0, 0, 0);
            }

        }
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // "15", "30", "90" and "180" map to that many days. Any other value uses 100000
                // days, about 273 years, so almost no bill counts as old.
                if (sharedPreferences.getString("no_pref_bills",null).equals("15")){
                    retentionDays = 15;
                }
                else if (sharedPreferences.getString("no_pref_bills",null).equals("30")){
                    retentionDays = 30;
                }
                else if (sharedPreferences.getString("no_pref_bills",null).equals("90")){
                    retentionDays = 90;
                }
                else if (sharedPreferences.getString("no_pref_bills",null).equals("180")){
                    retentionDays = 180;
                }
                else {
                    retentionDays = 100000;
                }

                String selection = "billDate <=? ";
                // The cutoff is today minus retentionDays. With 30, bills dated on or before 30
                // days ago are selected.
                String[] selectionArgs = {DateFormats.dateFormat.format(AppUtils.subtractDays(new Date(), retentionDays))};
                BillDatabaseHelper billDatabaseHelper = new BillDatabaseHelper(getActivity());

                SQLiteDatabase database = billDatabaseHelper.getWritableDatabase();
                // delete the stored files of bills older than the retention period
                Cursor deleteCursor = database.query("billTable", null, selection,
                        selectionArgs, null, null, null);

                // Counts rows that have a non-null billFile, whether or not the file existed or
                // was deleted. Rows stay in billTable; only the files are removed.
                deletedCount = 0;
                if (deleteCursor.moveToFirst()) do {
                    lastFilePath = deleteCursor.getString(deleteCursor.getColumnIndexOrThrow("billFile"));
                    if (lastFilePath != null) {
                        File file = new File(lastFilePath);
                        if (file.exists()) {
                            if (new File(lastFilePath).delete()) {
                            }
                        }
                        deletedCount += 1;
                    }
                } while (deleteCursor.moveToNext());
                deleteCursor.close();

    }


}

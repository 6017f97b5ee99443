/*
 * Main bill list screen. On a fresh start it puts BillListFragment into the content area, and on
 * every restart it reloads that fragment's list from the database. Menu choices start
 * FilteredBillsActivity with a list kind and an optional query, open SettingsActivity, or start a
 * logout through LogoutLoaderCallbacks with this activity as the callback. When onComplete runs,
 * it clears the stored email and token and opens LoginActivity as the only activity of a new task.
 */
package com.alronia.billfreeMerchant.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.alronia.billfreeMerchant.app.data.FilteredBillsActivity;
import com.alronia.billfreeMerchant.app.data.LogoutLoaderCallbacks;

/**
 * Hosts BillListFragment. Its menu opens the starred bills, a search, the settings and logout.
 */
public class BillListActivity extends AppCompatActivity implements LogoutLoaderCallbacks.LogoutCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, and a second replace
        // would swap it for an empty new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new BillListFragment()).commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The settings may have changed the start date, so the list is shown again from the
        // database.
        ((BillListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).showBillsFromDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bill_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Only a submitted query opens results; returning false from onQueryTextChange leaves
        // typing to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // 5 selects FilteredBillsActivity's full-text search branch, with the submitted
                // text as the query.
                showBills(5, query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_starred) {
            // 2 is the starred list; that branch does not query with the search, so null is
            // passed.
            showBills(2, null);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_logout) {
            new LogoutLoaderCallbacks(this, this).startLogout(getLoaderManager());
        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    // displayList 2 lists the starred bills, 5 the bills matching search
    private void showBills(int displayList, String search) {
        Intent intent = new Intent(this, FilteredBillsActivity.class);
        // These keys must match the ones FilteredBillsActivity reads: "displayList" and "search".
        intent.putExtra("displayList", displayList);
        intent.putExtra("search", search);
        startActivity(intent);
    }

    @Override
    public void onComplete() {
        SessionManager.getInstance(this).setEmail(null);
        SessionManager.getInstance(this).setAuthToken(null);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back on the login screen
        // cannot return to the list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}

package com.alronia.billfreeMerchant.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen. Hosts LoginFragment and hands it the intent's extras as arguments, so a start
 * with "emailAddress" and "password" logs in at once.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            LoginFragment fragment = new LoginFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}

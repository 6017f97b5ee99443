/*
 * One activity serves both recovery screens, and the "Purpose" extra picks which one on each
 * create.
 */
package com.alronia.billfreeMerchant.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * "Purpose" 100 asks for the username (ForgotPasswordFragment); 101 shows the prompt sentence
 * carried in the "user_email" extra.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as 100, so any value other than 101 gets the fragment.
        if (getIntent().getIntExtra("Purpose", 100) == 101) {
            TextView prompt = new TextView(this);
            prompt.setPadding(32, 32, 32, 32);
            prompt.setText(getIntent().getStringExtra("user_email"));
            setContentView(prompt);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ForgotPasswordFragment()).commit();
        }
    }
}

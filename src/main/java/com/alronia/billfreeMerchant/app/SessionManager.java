/*
 * Keeps one shared instance that reads and writes small user settings, each in its own private
 * SharedPreferences file: email, tag token, auth token and a first-time flag. Callers get it
 * through getInstance, and every getter and setter works through the context passed most recently.
 */
package com.alronia.billfreeMerchant.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static SessionManager instance = null;
    private SessionManager(Context context) {
        appContext = context;
    }

    private static Context appContext;

    public static synchronized SessionManager getInstance(Context context) {
        if(instance == null){
            instance = new SessionManager(context);
        }
        // Runs on every call, not just the first, so the stored context is always the one from the
        // latest getInstance call.
        appContext = context;
        return instance;
    }

    public String getEmail() {
        SharedPreferences sp = appContext.getSharedPreferences("User_Email", Context.MODE_PRIVATE);
        // Returns null when nothing has been stored yet; the other getters behave the same way.
        String email = sp.getString("email", null);
        return email;
    }


    public boolean setEmail(String email) {
        SharedPreferences settings = appContext.getSharedPreferences("User_Email", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", email);
        // apply updates the in-memory values at once and writes to disk in the background, so this
        // method returns true without waiting for the write.
        editor.apply();
        return true;
    }
    public String getTagToken() {
        SharedPreferences sp = appContext.getSharedPreferences("SharedPref", Context.MODE_PRIVATE);
        String tagtoken = sp.getString("tagtoken", null);
        return tagtoken;
    }
    public boolean setAuthToken(String auth_token) {
        SharedPreferences settings = appContext.getSharedPreferences("Auth_Token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("auth_token", auth_token);
        editor.apply();
        return true;
    }

    public String getAuthToken() {
        SharedPreferences sp = appContext.getSharedPreferences("Auth_Token", Context.MODE_PRIVATE);
        String authToken = sp.getString("auth_token", null);
        return authToken;
    }

    public boolean clearFirstTimeFlag(){
        SharedPreferences settings = appContext.getSharedPreferences("IsFirstTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_icon_created", false);
        editor.apply();
        return true;
    }

}

/*
 * Shows the merchant login screen and signs in using two AsyncTaskLoaders, one after the other.
 * Pressing login, or opening the fragment with email and password arguments, starts the login
 * loader. It posts the credentials and device details, then hands the response text to
 * handleLoginResponse. Response code 6 wipes the local tables, stores the user's id and auth token
 * in SessionManager, and starts the bill loader. The bill loader's JSON reply (code 30 or 31)
 * stores the bills and the user, then opens BillListActivity. Both loaders report through the same
 * onLoadFinished and share one progress dialog, and each caches its last text in a fragment field
 * that onStartLoading reads.
 */
package com.alronia.billfreeMerchant.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alronia.billfreeMerchant.app.util.AppUtils;
import com.alronia.billfreeMerchant.app.data.BillDatabaseHelper;
import com.alronia.billfreeMerchant.app.data.BillSyncer;
import com.alronia.billfreeMerchant.app.data.UserSaver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw LoaderCallbacks type lets one onLoadFinished serve both the login loader and the bill
 * loader. handleLoginResponse tells their replies apart only by the JSON "response" code, not by
 * which loader delivered it.
 */
public class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    Button loginButton;
    AutoCompleteTextView emailInput;
    EditText passwordInput;

    String email;
    String password;
    String authToken;
    /**
     * Cache read by the login loader's onStartLoading. Null means start a new request. The text
     * "in progress" means a request returned null and must not be redelivered. Any other value is
     * the last response body, which is redelivered without a network call.
     */
    String loginResult = null;
    /**
     * Last bill response, null included. When it is null, the bill loader's onStartLoading fetches
     * again; otherwise it redelivers this text.
     */
    String billResult = null;
    Bundle loginArgs = null;
    String cachedString = null;
    Bundle cachedBundle =  null;
    /**
     * Set from the code 6 login reply and read again when the bill reply (code 30 or 31) arrives.
     * The bill handling therefore depends on the login reply having been handled first by this
     * same fragment instance.
     */
    JSONObject userInfo = null;
    private ProgressDialog progressDialog;
    /**
     * The two ids select which anonymous loader onCreateLoader builds. initLoader and
     * restartLoader use the same ids to find an existing loader.
     */
    private int loginLoaderId = 100;
    private int billLoaderId = 101;

    static {
        // Runs once when the class loads, before any view is inflated. It lets support-library
        // widgets in this fragment's layout use vector drawables from resources.
        AppCompatDelegate
                .setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * errorType picks the buttons. 0 is a plain Ok, 1 opens the contact page, 2 clears and
     * refocuses the password, and 4 shows buttons that do nothing. Any other value shows the
     * fixed generic text and ignores message.
     */
    private void showErrorDialog(int errorType, String message)
    {
        // Every branch builds a new AlertDialog from getContext(), so it must be called while the
        // fragment is attached. Case 2's button touches passwordInput, which exists only after
        // onCreateView.
        switch (errorType)
        {
            case 0:
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            case 1:
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // ACTION_VIEW with an https Uri hands the page to whatever app on
                                // the device handles web links.
                                intent.setData(Uri.parse("https://shop.example/contact.html"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            case 2:
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the field and moving focus back to it lets the user
                                // retype the password straight away.
                                passwordInput.setText("");
                                passwordInput.requestFocus();
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            case 4:
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            default:
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage("Cannot process the request. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Get email input
        emailInput = (AutoCompleteTextView)view.findViewById(R.id.email);
        //Get password input
        passwordInput = (EditText)view.findViewById(R.id.password);

        // Create the progress dialog
        progressDialog = new ProgressDialog(getContext());
        // The progress dialog is created here, before onViewCreated can start any loader. Both
        // loaders call show and setMessage on it in onStartLoading, so this order must hold.
        return view;
    }

    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args)
    {
        if (id == loginLoaderId)
        return new AsyncTaskLoader<String>(getContext()) {
            // Runs on the loader's background thread. It returns the response body only for HTTP
            // 200. Any other status, and any exception from JSON building, connecting, writing or
            // reading, yields null, which handleLoginResponse shows as a generic error.
            public String doLogin()
            {
                // Get email
                String loginUsername = args.getString("LoginForm[username]");
                // Get password
                String loginPassword = args.getString("LoginForm[password]");
                // Get device id
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                HttpURLConnection urlConnection = null;

                try {
                    // Create JSONObject to send the login parameters
                    JSONObject loginForm = new JSONObject();
                    // These keys match the Bundle keys written in onViewCreated and in the login
                    // button listener. Changing one side without the other sends null values.
                    loginForm.put("LoginForm[username]", loginUsername);
                    loginForm.put("LoginForm[password]", loginPassword);
                    loginForm.put("dev_info", deviceId);
                    loginForm.put("dev_token", "testDeviceTokenABCD");
                    loginForm.put("os", "android");
                    loginForm.put("user_type", "merchant");

                    // Setup connection parameters
                    URL url = new URL("https://shop.example/api/login");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    // Only the connect phase is limited, to 60000 ms or 60 seconds. No read
                    // timeout is set here.
                    urlConnection.setConnectTimeout(60000);

                    // Send the data
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                    // The form is turned into the request body by AppUtils.encodeParams and
                    // written as UTF-8. It is flushed before getResponseCode, which sends the
                    // request.
                    out.write(AppUtils.encodeParams(loginForm));
                    out.flush();

                    // Read the response
                    StringBuilder sb = new StringBuilder();
                    String line;

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            // Each line gets a trailing newline back. JSONObject parsing in
                            // handleLoginResponse ignores this surrounding whitespace.
                            sb.append(line+"\n");
                        }
                        br.close();
                        return sb.toString();
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    // The finally block runs on every return path, including the success return,
                    // so each connection is disconnected once the body has been read or the call
                    // has failed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Reached when the status is not 200. Without this line the method would not
                // compile, since the try can complete without returning.
                return null;
            }

            public void deliverLoginResult(String loginResult)
            {
                // A null result is recorded as the marker "in progress", so onStartLoading sees a
                // non-null value and does not load again. The listener still receives the original
                // null from this call.
                if (loginResult != null)
                    LoginFragment.this.loginResult = loginResult;
                else
                    LoginFragment.this.loginResult = "in progress";
                // Loader delivery happens on the main thread. The listener is called only while
                // the loader is started, so the fragment field above is the copy that survives a
                // stopped loader.
                super.deliverResult(loginResult);
            }

            @Override
            public void deliverResult(String data) {
                deliverLoginResult(data);
            }

            @Override
            public String loadInBackground() {
                return doLogin();
            }

            @Override
            protected void onReset() {
                super.onReset();

                // Stops any background task still running when the loader is reset. A reply that
                // arrives later is then not delivered.
                cancelLoad();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // loginResult here is the fragment's field, since the anonymous loader declares no
                // field of that name. Setting it to null before initLoader or restartLoader is
                // what makes this branch start a new request.
                if (loginResult != null)
                {
                    // The marker of a failed request is not JSON, so it is not redelivered.
                    if (!loginResult.equals("in progress"))
                        deliverLoginResult(loginResult);
                }
                else
                {
                    // forceLoad queues doLogin on a background thread and returns at once. The
                    // dialog is then shown on the main thread, and it cannot be cancelled, so the
                    // user cannot act until handleLoginResponse dismisses it.
                    forceLoad();
                    progressDialog.setMessage(getString(R.string.dialog_please_wait));
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
            }
        };

        if (id == billLoaderId)
        return new AsyncTaskLoader<String>(getContext()) {

            // Posts a JSON body built from the auth token that the code 6 reply stored in
            // SessionManager just before this loader started. On a new key, accumulate acts like
            // put. The body is
            // {"auth_token":…,"mode":"fetch","BfBills":{"id":"0"},"bill_id":"0",…,"order":"after","temp_order":"after"}.
            // It returns the body for HTTP 200, and null otherwise or on any exception.
            public String fetchBills()
            {
                HttpURLConnection urlConnection = null;

                try {
                    // Create JSONObject to send the fetch parameters
                    JSONObject fetchForm = new JSONObject();
                    JSONObject billIdForm = new JSONObject();
                    fetchForm.accumulate("auth_token", SessionManager.getInstance(getContext()).getAuthToken());
                    fetchForm.accumulate("mode", "fetch");
                    fetchForm.accumulate("BfBills", billIdForm.accumulate("id","0"));
                    fetchForm.accumulate("bill_id", "0");
                    fetchForm.accumulate("temp_bill_id", "0");
                    fetchForm.accumulate("last_temp_bill_id", "0");
                    fetchForm.accumulate("order", "after");
                    fetchForm.accumulate("temp_order", "after");
                    String data = fetchForm.toString();

                    // Setup connection parameters
                    URL url = new URL("https://shop.example/m-api/bill");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(60000);

                    // Set Headers
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Request headers must be set before connect. After connect,
                    // setRequestProperty throws IllegalStateException.
                    urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    urlConnection.connect();

                    // Send the data
                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    // getBytes uses the platform default charset, which is UTF-8 on Android. The
                    // JSON is written raw, unlike the login's form-encoded body.
                    os.write(data.getBytes());
                    os.flush();

                    // Read the response
                    StringBuilder sb = new StringBuilder();
                    String line;

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line+"\n");
                        }
                        br.close();
                        return sb.toString();
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return null;
            }

            public void deliverBillResult(String billResult)
            {
                // Unlike the login loader, a null result is stored as is. The next start of this
                // loader therefore fetches again instead of keeping a marker.
                LoginFragment.this.billResult = billResult;
                super.deliverResult(billResult);
            }

            @Override
            public void deliverResult(String data) {
                deliverBillResult(data);
            }

            @Override
            public String loadInBackground() {
                return fetchBills();
            }

            @Override
            protected void onReset() {
                super.onReset();

                // Cancels an unfinished fetch when the loader is reset, so a late reply is
                // dropped.
                cancelLoad();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // A cached reply is redelivered with no dialog and no network call. restartLoader
                // in handleLoginResponse clears billResult first, so each new login fetches fresh
                // bills.
                if (billResult != null)
                    deliverBillResult(billResult);
                else
                {
                    // The dialog is already showing from the login request. Here its text changes
                    // while the bill fetch runs, and it stays non-cancellable until a later
                    // response dismisses it.
                    progressDialog.setMessage("Logging you in");
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    forceLoad();
                }
            }
        };

        // Reached for any id other than the two loader ids.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Both loaders deliver here, so the login reply and the bill reply go through the same
        // handler.
        handleLoginResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Called when either loader is reset. Only the login cache is cleared; billResult is left
        // as it was.
        loginResult = null;
    }

    /**
     * Parses the reply and dispatches on its "response" integer. Codes 0, 5 and 7 to 11 come from
     * the login request, and 30 and 31 come from the bill request. getBoolean requires an "error"
     * key holding a boolean, so a reply without one goes to the JSONException branch. The progress
     * dialog is closed on each path except code 6 when the user is a merchant, where it stays up
     * for the bill fetch.
     */
    public void handleLoginResponse(Loader<String> loader, String data)
    {
        // Null comes from either loader after a non-200 status or an exception.
        if (data == null)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            showErrorDialog(0, getString(R.string.ResponseCannotProcessTryAgain));
        }
        else
        {
            // Only the length is logged, so the body, which can carry the auth token, stays out of
            // logcat.
            Log.d("loginResponse", "response length " + data.length());
            try
            {
                JSONObject jsonObj = new JSONObject(data);
                Boolean isError = jsonObj.getBoolean("error");
                int loginStatus = jsonObj.getInt("response");

                switch (loginStatus)
                {
                    case 0:
                        // Response 0 only hides the keyboard and closes the progress dialog.
                        AppUtils.hideKeyboard(getContext());
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    case 5:
                        String errorMessage = jsonObj.getString("message");
                        showErrorDialog(1, errorMessage);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    // Logged in. Save user details and auth key, then fetch the bills.
                    case 6:
                            // Delete old values from databases
                            userInfo = jsonObj.getJSONObject("userInfo");
                            // The four tables are deleted before the merchant check. A reply with
                            // is_merchant other than "y" still clears them.
                            BillDatabaseHelper dbHelper = new BillDatabaseHelper(getContext());
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.delete("billTable", null, null);
                            db.delete("userTable", null, null);
                            db.delete("requestTable", null, null);
                            db.delete("ftsTable", null, null);
                            db.close();

                            // Only merchants may log in here
                            if (userInfo.getString("is_merchant").equals("y"))
                            {
                                // Store login details
                                SessionManager.getInstance(getContext()).setEmail(userInfo.getString("id"));
                                // The token must be stored before the bill loader starts, because
                                // fetchBills reads it from SessionManager on its background
                                // thread.
                                SessionManager.getInstance(getContext()).setAuthToken(jsonObj.getString("auth_token"));

                                // Start loader for fetching bills
                                LoaderManager loaderManager = getLoaderManager();
                                // initLoader alone would reuse an existing bill loader and could
                                // redeliver its old reply. restartLoader creates a new one, and
                                // billResult = null makes its onStartLoading fetch rather than
                                // redeliver.
                                Loader billLoader = loaderManager.getLoader(billLoaderId);
                                billResult = null;
                                if (billLoader == null)
                                    loaderManager.initLoader(billLoaderId, null, this);
                                else
                                    loaderManager.restartLoader(billLoaderId, null, this);
                            }
                            else
                            {
                                showErrorDialog(1, "You are not a merchant. Contact us to become one.");
                                progressDialog.dismiss();
                            }
                        break;
                    // Clears the password input on retry
                    case 7:
                        String errorMessage7 = jsonObj.getString("message");
                        showErrorDialog(2, errorMessage7);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    case 8:
                        String errorMessage8 = jsonObj.getString("message");
                        // getString throws JSONException when auth_token is missing. In that case
                        // the dialog below is never shown and the catch branch reports the generic
                        // error.
                        authToken = jsonObj.getString("auth_token");
                        // The token is kept only in this fragment's field.
                        showErrorDialog(4, errorMessage8);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    case 9:
                        String errorMessage9 = jsonObj.getString("message");
                        showErrorDialog(1, errorMessage9);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    case 10:
                        String errorMessage10 = jsonObj.getString("message");
                        showErrorDialog(0, errorMessage10);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    case 11:
                        String errorMessage11 = jsonObj.getString("message");
                        showErrorDialog(0, errorMessage11);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    // Bills fetched: store them, save the user and open the bill list
                    case 30:
                        // A missing billInfo or tempBills array throws JSONException. Everything
                        // after that point is skipped and the catch shows the generic error, so no
                        // user is saved and no navigation happens.
                        JSONArray userBillArray = jsonObj.getJSONArray("billInfo");
                        BillSyncer billSyncer = new BillSyncer(getContext());
                        billSyncer.insertSyncedBills(userBillArray);
                        JSONArray userTempBillArray = jsonObj.getJSONArray("tempBills");
                        if (userTempBillArray.length()>0)
                        {
                            JSONObject obj = userTempBillArray.getJSONObject(0);
                            Log.d("tempBills", userTempBillArray.toString());
                            // post_data of the first temp bill must parse as JSON. If it does not,
                            // the JSONException stops processing before insertPostedBills, the
                            // user save and the activity start.
                            JSONObject object = new JSONObject(obj.getString("post_data"));
                            billSyncer.insertPostedBills(userTempBillArray);
                        }
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // userInfo is the object kept from the code 6 reply. The saved id and user
                        // record therefore come from the login reply, not from the bill reply.
                        SessionManager.getInstance(getContext()).setEmail(userInfo.getString("id"));
                        UserSaver userSaver = new UserSaver(getContext());
                        userSaver.saveUser(userInfo);
                        Intent intent = new Intent(getContext(), BillListActivity.class);
                        // NEW_TASK together with CLEAR_TASK finishes every activity in the task,
                        // including the one hosting this fragment, so Back from the bill list does
                        // not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                    // No bills stored: save the user and open the bill list
                    case 31:
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Same steps as code 30 but with nothing to insert. It relies on userInfo
                        // kept from the code 6 reply.
                        SessionManager.getInstance(getContext()).setEmail(userInfo.getString("id"));
                        UserSaver userSaver1 = new UserSaver(getContext());
                        userSaver1.saveUser(userInfo);
                        Intent intent1 = new Intent(getContext(), BillListActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent1);
                        break;
                    default:
                        // Any code not listed, including login codes 1 to 4, closes the dialog and
                        // shows the fixed message.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        showErrorDialog(0, "Cannot reach servers right now. Please Try again.");
                        break;
                }
            }
            catch(JSONException jsonEx)
            {
                // Reached for malformed text or for any missing or mistyped key read above. The
                // stack trace goes to logcat, and the user sees the generic resource message.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                jsonEx.printStackTrace();
                showErrorDialog(0, getString(R.string.ResponseCannotProcessTryAgain));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // Runs after onCreateView, so emailInput, passwordInput and progressDialog already exist
        // when the code below uses them.
        super.onViewCreated(view, savedInstanceState);

        // Get arguments
        Bundle args = getArguments();
        String emailAddress;
        String savedPassword;

        // With arguments present, the fragment logs in right away. Unlike the button path, these
        // values are not trimmed, lowercased or validated before they are sent.
        if (args != null)
        {
            emailAddress = args.getString("emailAddress");
            savedPassword = args.getString("password");

            // Set email and password
            emailInput.setText(emailAddress);
            passwordInput.setText(savedPassword);

            email = emailInput.getText().toString();
            password = passwordInput.getText().toString();

            loginArgs = new Bundle();
            loginArgs.putString("LoginForm[username]", email);
            loginArgs.putString("LoginForm[password]", password);

            // Call login Loader Callbacks to login from email and password.
            LoaderManager loaderManager = getLoaderManager();
            Loader loginLoader = loaderManager.getLoader(loginLoaderId);
            // Clearing the cache makes the login loader's onStartLoading send a new request
            // instead of redelivering an earlier reply.
            loginResult = null;
            if (loginLoader == null)
                loaderManager.initLoader(loginLoaderId, loginArgs, this);
            else
                loaderManager.restartLoader(loginLoaderId, loginArgs, this);
        }

        // Apply SpanableString for Forgot password
        SpannableString ss = new SpannableString("Forgot Password? Get help logging in");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent forgotPassword = new Intent(getContext(), ForgotPasswordActivity.class);
                // Extra read by ForgotPasswordActivity. The value 100 is passed as given.
                forgotPassword.putExtra("Purpose", 100);
                startActivity(forgotPassword);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the clickable text without the default link underline; the bold StyleSpan
                // marks it instead.
                ds.setUnderlineText(false);
            }
        };

        // Offsets select "Get help logging in". "Forgot Password? " is 17 characters, so the span
        // starts at 17, and 17 + 19 characters reaches the string's end at 36.
        ss.setSpan(clickableSpan, 17, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 17, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView forgotPassword = (TextView)view.findViewById(R.id.forgot_password);
        forgotPassword.setText(ss);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colored flash the TextView would draw behind the span
        // when it is tapped.
        forgotPassword.setHighlightColor(Color.TRANSPARENT);

        // Set Listener to login button
        loginButton = (Button)view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                ConnectivityManager connMgr =
                        (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no default network. The null
                // test comes first so isConnected is never called on null.
                Boolean isConnected = (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected());
                if (isConnected)
                {
                    // Get Input Entries
                    email = emailInput.getText().toString().trim().toLowerCase();
                    password = passwordInput.getText().toString();

                    // Check if inputs are valid, else show proper response. (Check Null, Empty and length)
                    if (email == null || email.isEmpty() || password == null || password.isEmpty())
                    {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Invalid Input")
                                .setMessage("One or more inputs are missing. Please check.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(R.drawable.billfreelogo)
                                .show();
                        return;
                    }

                    // The same field accepts either an email or a phone number. Input is rejected
                    // only when both AppUtils validators fail, and the error is shown on the field
                    // itself.
                    if (!AppUtils.isValidEmail(email) && !AppUtils.isValidPhoneNumber(email))
                    {
                        emailInput.requestFocus();
                        emailInput.setError("Invalid Email address!");
                        return;
                    }

                    if (!AppUtils.isValidPassword(password))
                    {
                        showErrorDialog(2, "Please enter a password of minimum 6 characters.");
                        return;
                    }

                    // If all OK, call for Login through email and password
                    Bundle loginBundle = new Bundle();
                    loginBundle.putString("LoginForm[username]", email);
                    loginBundle.putString("LoginForm[password]", password);

                    // Call the AsyncLoader for loggin in this user...
                    LoaderManager loaderManager = getLoaderManager();
                    Loader loginLoader = loaderManager.getLoader(loginLoaderId);
                    // The cache is cleared so a second press starts a new request. restartLoader
                    // replaces an existing login loader so the new credentials in loginBundle are
                    // used.
                    loginResult = null;
                    if (loginLoader == null)
                        loaderManager.initLoader(loginLoaderId, loginBundle, LoginFragment.this);
                    else
                        loaderManager.restartLoader(loginLoaderId, loginBundle, LoginFragment.this);
                }
                else {
                    // Nothing is sent and no loader starts while offline. A short toast is the
                    // only feedback.
                    Toast.makeText(getContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

/*
 * Lets a merchant start a password reset by entering an email or mobile number, which is posted to
 * the server on a background loader, and then routes the reply. A click on the proceed button
 * checks the input, clears loadResult and starts or restarts loader 100. The loader posts the
 * username, stores the reply in loadResult and delivers it to onLoadFinished, where handleResponse
 * picks a branch from the JSON "response" code. That branch either opens ForgotPasswordActivity
 * with purpose 101 and a bundle holding a prompt and an auth token, or shows a dialog from
 * showDialog.
 */
package com.alronia.billfreeMerchant.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alronia.billfreeMerchant.app.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ForgotPasswordFragment extends Fragment implements LoaderManager.LoaderCallbacks {


    /**
     * Read on each click; its trimmed, lower-cased text becomes the username sent to the server.
     */
    EditText emailField;
    /**
     * username holds the input from the latest valid click and is reused by response 87.
     * loadResult is null before a request, the raw reply body after a successful one, or "in
     * progress" after a failed one; onStartLoading uses it to choose between replaying and
     * loading.
     */
    String username, loadResult;
    /**
     * Created in onViewCreated and used by the loader callbacks, so a load must not start before
     * the view exists. It is shown when a load starts and dismissed in handleResult and in the
     * unknown-code branch.
     */
    private ProgressDialog progressDialog;

    public ForgotPasswordFragment() {
    }

    /**
     * Key 0 shows the given message. Keys 1 to 3 show fixed text, and any other key shows a
     * generic failure. Key 1 also offers the OTP screen with the given bundle.
     */
    private void showDialog(int key, String message, Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (key) {
            case 0:
                builder.setTitle("Error").setMessage(message)
                        .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.billfreelogo).show();
                break;
            case 1:
                // The positive button only closes the dialog, leaving the user on this screen to
                // edit the input.
                builder.setTitle("OTP Sent").setMessage("You are not a merchant!")
                        .setCancelable(false).setPositiveButton("Re-enter email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton("Enter OTP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OTP screen gets the reply's prompt and auth token, as for 46 and 87.
                        Intent intent = new Intent(getContext(), ForgotPasswordActivity.class);
                        intent.putExtra("Purpose", 101);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }).setIcon(R.drawable.billfreelogo).show();
                break;
            case 2:
                builder.setTitle("Error").setMessage("Your account is deactivated right now. Contact Support for further information")
                        .setCancelable(false).setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.billfreelogo).show();
                break;
            case 3:
                builder.setTitle("Error").setMessage("Username does not exist. Please check.")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.billfreelogo).show();
                break;
            default:
                builder.setTitle("Error").setMessage("Cannot process the request. Please try again later.")
                        .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.billfreelogo).show();
        }

    }

    /**
     * Parses the body delivered by the loader; the loader argument is not read. A null body, text
     * that is not JSON, or a missing "error", "response" or other key read by the chosen case all
     * end in the generic error dialog. Example: {"error":false,"response":53,"message":"x"} shows
     * the "Username does not exist" dialog.
     */
    public void handleResponse(Loader<String> loader, String message) {
        String messages = message;
        if (messages != null) {
            try {
                JSONObject jsonObject = new JSONObject(messages);
                // getBoolean makes the "error" key required, but its value does not steer the
                // branch.
                Boolean error = jsonObject.getBoolean("error");
                int response = jsonObject.getInt("response");

                switch (response) {
                    // Any code not listed, such as 50, dismisses the progress dialog and shows the
                    // server-unreachable message.
                    default:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showDialog(0, "Cannot reach servers right now. Try again later. Also try updating app", null);
                        break;
                    case 0:
                        break;
                    case 46:
                        // getString requires a "message" key; without it the catch shows the error
                        // dialog instead of opening the OTP screen.
                        String messageReceived = jsonObject.getString("message");
                        messages = "Enter OTP sent to your email " + jsonObject.getString("user_email");
                        String authToken = jsonObject.getString("auth_token");
                        Bundle bundle = new Bundle();

                        bundle.putString("user_email", messages);
                        bundle.putString("auth_token", authToken);
                        Intent intent1 = new Intent(getContext(), ForgotPasswordActivity.class);
                        intent1.putExtra("Purpose", 101);
                        intent1.putExtras(bundle);
                        startActivity(intent1);
                        break;
                    case 47:
                        Bundle bundle2 = new Bundle();
                        // Unlike 46, code 47 first shows the key 1 dialog with a "Step 1/2."
                        // prompt, and the OTP screen opens only if the user picks Enter OTP.
                        messages = "Step 1/2. Enter OTP sent to your email " + jsonObject.getString("user_email");
                        bundle2.putString("auth_token", jsonObject.getString("auth_token"));
                        bundle2.putString("user_email", messages);
                        showDialog(1, null, bundle2);
                        break;
                    case 48:
                        String message1 = jsonObject.getString("message");
                        // Key 2 shows fixed text, and only key 0 displays the message argument.
                        showDialog(2, message1, null);
                        break;
                    case 53:
                        String message2 = jsonObject.getString("message");
                        showDialog(3, message2, null);
                        break;
                    case 87:
                        // The prompt is built from the username the user typed, so only
                        // "auth_token" must be present in the reply.
                        messages = "Enter OTP sent to your mobile no.: " + username;
                        String authToken2 = jsonObject.getString("auth_token");

                        Bundle bundle3 = new Bundle();
                        bundle3.putString("user_email", messages);
                        bundle3.putString("auth_token", authToken2);
                        Intent intent2 = new Intent(getContext(), ForgotPasswordActivity.class);
                        intent2.putExtra("Purpose", 101);
                        intent2.putExtras(bundle3);
                        startActivity(intent2);
                }
            } catch (JSONException e) {
                showDialog(0, getString(R.string.ResponseCannotProcessTryAgain), null);
            }
        } else {
            // A null body means the request threw or returned a status other than 200.
            showDialog(0, getString(R.string.ResponseCannotProcessTryAgain), null);
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Only id 100 builds a loader; any other id returns null.
        Loader<String> loader = null;
        switch (id) {
            case 100:
                loader = new AsyncTaskLoader(getContext()) {

                    // Posts {"username": ...}, encoded by AppUtils.encodeParams and written as
                    // UTF-8, with a 60 second connect timeout. It returns the body only for HTTP
                    // 200 and returns null for any other status or any exception. The connection
                    // is disconnected in finally on every path.
                    public String postForgotPassword() {
                        // Read from the loader args rather than the field, so the request uses the
                        // value captured when the loader was started.
                        String username = args.getString("username");
                        String result = null;
                        HttpURLConnection http = null;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username", username);

                            URL url = new URL("https://merchant-api.example/api/forgot-password");

                            http = (HttpURLConnection) url.openConnection();
                            http.setDoOutput(true);
                            http.setDoInput(true);
                            http.setRequestMethod("POST");
                            http.setConnectTimeout(60000);

                            OutputStreamWriter streamWriter = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
                            streamWriter.write(AppUtils.encodeParams(jsonObject));
                            streamWriter.flush();

                            StringBuilder builder = new StringBuilder();
                            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader bf = new BufferedReader(new InputStreamReader(http.getInputStream()));
                                String temp;
                                while ((temp = bf.readLine()) != null) {
                                    // readLine drops line terminators, so each line gets "\n"
                                    // back; JSON parsing ignores the extra whitespace.
                                    builder.append(temp + "\n");
                                }
                                bf.close();
                                result = builder.toString();
                            }
                        } catch (Exception e) {
                            return null;
                        } finally {
                            if (http != null) {
                                http.disconnect();
                            }
                        }
                        return result;
                    }

                    // Stores the result so a restarted loader can replay it. It then passes the
                    // result to super.deliverResult, which forwards it to onLoadFinished while the
                    // loader is started, and finally dismisses the progress dialog.
                    public void handleResult(String s) {
                        if (s != null) {
                            loadResult = s;
                        } else {
                            // A failed request is recorded as the marker rather than null, so
                            // onStartLoading neither replays it nor starts another request.
                            loadResult = "in progress";
                        }
                        super.deliverResult(s);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void deliverResult(Object data) {
                        // Results from loadInBackground arrive here on the main thread; replays in
                        // onStartLoading call handleResult directly.
                        handleResult((String) data);
                    }

                    @Override
                    public Object loadInBackground() {
                        return postForgotPassword();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        // Asks AsyncTaskLoader to cancel any running request when the loader is
                        // reset.
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        // Three cases: a stored reply is replayed without network access, null
                        // starts a new request behind the progress dialog, and the failure marker
                        // does nothing.
                        super.onStartLoading();
                        if (loadResult != null) {
                            // The marker of a failed request is not JSON, so it is not replayed.
                            if (!loadResult.equals("in progress"))
                                handleResult(loadResult);
                        } else {
                            // forceLoad is needed because AsyncTaskLoader does not load by itself
                            // when started.
                            forceLoad();
                            progressDialog.setMessage(getString(R.string.dialog_please_wait));
                            progressDialog.show();
                        }
                    }
                };
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_enter_user_name_fp, container, false);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw Loader type makes data an Object, so it is cast back to the String returned by
        // postForgotPassword.
        handleResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clearing the stored reply makes the next start send a fresh request.
        loadResult = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        emailField = (EditText) view.findViewById(R.id.etForgetPassword);
        progressDialog = new ProgressDialog(getContext());

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the task, so pressing Back from the
                // login screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is removed; the bold span set below marks the link instead.
                ds.setUnderlineText(false);
            }
        };
        String linkText = "Go back to logging in";
        SpannableString output = new SpannableString(linkText);
        // "Go back to " is 11 characters and "logging in" is 10, so offsets 11 to 21 make only
        // "logging in" clickable and bold.
        output.setSpan(span, 11, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //String to be clickable
        output.setSpan(new StyleSpan(Typeface.BOLD), 11, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = (TextView) view.findViewById(R.id.tv_loginForgotPassword);
        textView.setText(output);
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the press colour.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);

        Button button = (Button) view.findViewById(R.id.bForgotPasswordProceed);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network counts as offline and leads to the toast.
                Boolean isConnected = (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
                if (isConnected) {
                    // Lower-casing means an email typed with capitals is sent in the same form as
                    // one typed in lower case.
                    username = emailField.getText().toString().trim().toLowerCase();
                    if (!username.isEmpty()) {
                        if (AppUtils.isValidEmail(username) || AppUtils.isValidPhoneNumber(username)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("username", username);
                            LoaderManager manager = getLoaderManager();
                            Loader loader = manager.getLoader(100);
                            // Reset before starting so onStartLoading sends a fresh request
                            // instead of replaying the previous reply or stopping at the failure
                            // marker.
                            loadResult = null;
                            // initLoader is used the first time. After that, restartLoader
                            // replaces the old loader so the new bundle is used; initLoader with
                            // an existing id would keep the old loader and its old args.
                            if (loader == null) {
                                manager.initLoader(100, bundle, ForgotPasswordFragment.this);

                            } else {
                                manager.restartLoader(100, bundle, ForgotPasswordFragment.this);
                            }
                        } else {
                            emailField.requestFocus();
                            emailField.setError("Enter a valid email or mobile number");
                        }
                    } else {
                        // Empty input gets a dialog, while non-empty invalid input gets an error
                        // on the field.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext()).setTitle("Invalid Input")
                                .setMessage("Enter valid email or mobile number")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(R.drawable.billfreelogo);
                        alertDialog.show();
                    }
                } else {
                    Toast.makeText(getContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

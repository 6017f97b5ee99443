/*
 * Runs a logout POST on a loader's background thread behind a non-cancelable "Please wait" dialog,
 * then calls LogoutCallback.onComplete when the loader delivers. startLogout must run first,
 * because it creates the dialog the loader uses, clears cachedResponse, and starts or restarts
 * loader 100. The response body is cached on this object, so a loader that starts again redelivers
 * it without a new request. onComplete is called whatever the result, since the delivered data is
 * never checked.
 */
package com.alronia.billfreeMerchant.app.data;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.alronia.billfreeMerchant.app.SessionManager;
import com.alronia.billfreeMerchant.app.util.AppUtils;

/**
 * Raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to String.
 */
public class LogoutLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    private LogoutCallback callback;
    private Context context;
    private String cachedResponse;

    private ProgressDialog progressDialog;
    private int LOADER_ID = 100;

    public LogoutLoaderCallbacks(Context mContext, LogoutCallback callback) {
        this.callback = callback;
        this.context = mContext;
    }

    public void startLogout(LoaderManager manager) {
        // The loader shows and dismisses this dialog, so calling startLogout first is what keeps
        // progressDialog non-null there.
        progressDialog = new ProgressDialog(context);
        // A new logout is sent, not the answer to an earlier one.
        cachedResponse = null;
        Loader loader = manager.getLoader(LOADER_ID);

        // initLoader reuses an existing loader and its result, while restartLoader replaces it, so
        // a second logout sends a new request.
        if (loader == null) {
            manager.initLoader(LOADER_ID, null, this);
        } else {
            manager.restartLoader(LOADER_ID, null, this);
        }
    }

    public void onLogoutLoaded(Loader<String> loader, String data) {
        callback.onComplete();
    }


    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<String>(context) {
            // Sends the session's auth token with a POST, form-encoded by AppUtils.encodeParams,
            // with a 60-second connect timeout. It returns the body, with each line ending in
            // "\n", only for HTTP 200. Any other code, and any exception, gives null. The
            // connection is disconnected in finally on every path.
            public String logout() {
                String result = null;
                StringBuilder sb = null;
                String line = null;
                HttpURLConnection connection = null;
                try {
                    JSONObject params = new JSONObject();
                    params.put("auth_token", SessionManager.getInstance(context).getAuthToken());
                    URL apiEndPoint = new URL("https://merchant-api.example/api/logout");
                    connection = (HttpURLConnection) apiEndPoint.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(60000);
                    OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    osw.write(AppUtils.encodeParams(params));
                    osw.flush();
                    sb = new StringBuilder();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        br.close();

                        result = sb.toString();
                    }
                    return result;
                } catch (Exception ex) {
                    return null;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            public void deliverLogoutResult(String data) {
                if (data != null) {
                    // cachedResponse lives on the callbacks object, so loaders created here deliver
                    // it without a new request until startLogout clears it.
                    cachedResponse = data;
                }
                // super.deliverResult passes the data on to onLoadFinished only while the loader
                // is started.
                super.deliverResult(data);

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void deliverResult(String data) {
                deliverLogoutResult(data);
            }

            @Override
            public String loadInBackground() {
                return logout();
            }

            @Override
            protected void onReset() {
                super.onReset();
                // Cancels any request still running in the background when the loader is reset.
                cancelLoad();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // A cached body is delivered at once, with no dialog and no new request.
                if (cachedResponse != null) {
                    deliverLogoutResult(cachedResponse);
                } else {
                    forceLoad();

                    // The dialog is cancelable neither by touch nor by back, so the user waits for
                    // delivery, which dismisses it.
                    progressDialog.setMessage("Please wait");
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLogoutLoaded(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public interface LogoutCallback {
        void onComplete();
    }
}

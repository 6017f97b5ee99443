/*
 * Shows one bill whose details arrive in the fragment arguments, reads that bill's row from the
 * bill content provider by billId, and uses whether the saved file exists plus the row's
 * awsDownloadStatus to choose what the preview image shows and what tapping it does. A download
 * runs through two loaders that share downloadCallbacks: loader 1 posts to the file-path API, a
 * code 76 reply makes handleResult start loader 2 to fetch the returned URL into saved_Bills, and
 * a 200 result updates the row with the saved path and status 5. The fields pendingResponse and
 * downloadResult cache each loader's last result; they are set to null before each new load so
 * that load runs instead of replaying. The single progressDialog is shown by startDownload and
 * closed by whichever result or pause comes first.
 */
package com.alronia.billfreeMerchant.app.data;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alronia.billfreeMerchant.app.R;
import com.alronia.billfreeMerchant.app.SessionManager;
import com.alronia.billfreeMerchant.app.StarredManager;
import com.alronia.billfreeMerchant.app.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps its state in package-level fields because the anonymous loader callbacks and
 * click listeners read and write them long after onViewCreated returns.
 */
public class BillPreviewFragment extends Fragment {

    TextView nameView;
    TextView phoneView;
    TextView billIdView;
    TextView amountView;
    TextView dateView;
    TextView descView;
    TextView headingDescView;
    TextView fileNameView,fileSizeView;
    ImageView billImageView;
    long itemId;
    ProgressDialog progressDialog;
    StarredManager starredManager;
    /**
     * fileName is the bare name taken from the arguments; bindCursor, the download loader and
     * handleResult each append it to getExternalFilesDir(DIRECTORY_DOWNLOADS)/saved_Bills to get
     * the full path.
     */
    String fileName,fileSize,awsFilePath,filePath;
    Long billId;
    Uri fileUri;
    Drawable fileIcon,typeIcon;
    /**
     * Each loader replays its cached value here from onStartLoading instead of running again, so
     * both must be reset to null before a new request is started.
     */
    String pendingResponse = null,downloadResult = null;
    /**
     * downloadCallbacks accepts only billFileLoaderId and s3LoaderId, and the bill row itself is
     * loaded under the separate id 100.
     */
    private int defaultLoaderId = 0,billFileLoaderId = 1,s3LoaderId = 2;
    String fileExtension,mimeType;
    String cacheBuster = String.valueOf(new Date().getTime()/1000%2147483647);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // One dialog is created per fragment instance and reused, so every place that closes it
        // checks isShowing first.
        progressDialog = new ProgressDialog(getContext());
    }

    /**
     * Runs when the download icon is tapped and the network is up; the result arrives in
     * downloadCallbacks.handleResult.
     */
    private void startDownload(){
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(true);
        // Because setCancelable(false) runs after setCanceledOnTouchOutside(true), the back key
        // does not cancel the dialog; it stays up until a loader result, a handled error or
        // onPause closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        LoaderManager loaderManager = getLoaderManager();
        Loader<String> loader = loaderManager.getLoader(billFileLoaderId);
        Bundle args = new Bundle();
        // Clearing the cache first makes the loader's onStartLoading call forceLoad, so a second
        // tap sends a new request instead of redelivering the previous reply.
        pendingResponse = null;
        // initLoader on an existing id would keep that loader and its data, so a loader that
        // already exists is restarted to force a fresh request.
        if(loader == null){
            getLoaderManager().initLoader(billFileLoaderId,args,downloadCallbacks);
        }else {
            getLoaderManager().restartLoader(billFileLoaderId,args,downloadCallbacks);
        }
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_particular_bill,menu);

        starredManager = new StarredManager(getContext());
        // getStarred returns 0 for a bill that is not starred; any other value shows the filled
        // star.
        int isStarred = starredManager.getStarred(billId);

        if(isStarred == 0){
            menu.findItem(R.id.action_star_particular).setIcon(R.drawable.ic_star_unfilled_white);
        }else {
            menu.findItem(R.id.action_star_particular).setIcon(R.drawable.ic_star_filled_white);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bill_preview_format,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_star_particular) {
            starredManager = new StarredManager(getContext());
            // toggleStarred returns the new state, so the icon follows it with the same rule as
            // onCreateOptionsMenu, for example 0 gives the unfilled star.
            int starred = starredManager.toggleStarred(billId);

            if (starred == 0){
                item.setIcon(R.drawable.ic_star_unfilled_white);
            }else {
                item.setIcon(R.drawable.ic_star_filled_white);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The dialog belongs to this fragment's context, so it is closed whenever the fragment
        // pauses; a loader that finishes later only closes it if it is still showing.
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The caller must set arguments; every value below is read from this bundle.
        Bundle extras = getArguments();
        // The argument keys must match the ones the caller puts in the bundle.
        itemId = extras.getLong("itemId");
        billId = extras.getLong("billId");
        int listType = extras.getInt("listType");
        fileName = extras.getString("fileName");
        fileSize = extras.getString("fileSize");

        nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(extras.getString("name"));

        phoneView = (TextView) view.findViewById(R.id.phone_no);
        phoneView.setText(extras.getString("phone"));

        billIdView = (TextView) view.findViewById(R.id.bill_id);

        amountView = (TextView) view.findViewById(R.id.preview_tvBillAmount);
        amountView.setText(extras.getString("amount"));

        dateView = (TextView) view.findViewById(R.id.preview_tvBillDate);
        dateView.setText(extras.getString("date"));
        awsFilePath = extras.getString("awsFilePath");

        descView = (TextView) view.findViewById(R.id.bill_desc);

        // setCompoundDrawables draws a drawable only within its own bounds, so the bounds are set
        // to 24dp square first; the same is done for every file-type icon below.
        Drawable currencyDrawable = getContext().getResources().getDrawable(R.drawable.ic_currency_inr);
        currencyDrawable.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
        amountView.setCompoundDrawables(currencyDrawable,null,null,null);

        headingDescView = (TextView) view.findViewById(R.id.bill_heading_desc);
        String headingDesc = extras.getString("description");
        // The description key must be present, even if empty, because equals is called on its
        // value; an empty string shows the placeholder text instead.
        if(headingDesc.equals("")){
            headingDescView.setText("No description available");
        }else {
            headingDescView.setText(extras.getString("description"));
        }
        fileNameView = (TextView) view.findViewById(R.id.preview_tvFileName);
        fileSizeView = (TextView) view.findViewById(R.id.preview_tvFileSize);
        billImageView = (ImageView) view.findViewById(R.id.preview_ivBill);

        mimeType = extras.getString("mimeType");
        // The stored type is reduced to the text after its last slash and rebuilt: "image/jpeg"
        // stays "image/jpeg", "application/pdf" stays "application/pdf", and a bare "png" becomes
        // "image/png" because lastIndexOf returns -1 and substring(0) keeps the whole string.
        if (mimeType != null){
            String type = mimeType.substring(mimeType.lastIndexOf("/")+ 1);
            if (type.equals("jpg") || type.equals("jpeg") || type.equals("png") || type.equals("bmp")){
                mimeType = "image/" + type;
            }else {
                mimeType = "application/" + type;
            }
            // fileExtension is the subtype just built, so for "application/docx" it is "docx";
            // bindCursor switches on it and passes it to MimeTypeMap.
            fileExtension = mimeType.substring(mimeType.lastIndexOf("/")+ 1);
        }

        Bundle args = new Bundle();
        args.putInt("listType",listType);

        // The list type is passed in the args, but the loader built in cursorCallbacks selects the
        // row by billId alone.
        getLoaderManager().initLoader(100,args,cursorCallbacks);

    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The query matches on billId, so the cursor is expected to hold this bill's single
            // row.
            String[] selectionArgs = new String[]{String.valueOf(billId)};

            return new CursorLoader(getContext(),
                    BillContract.BillTable.contentUri,
                    BillContract.billColumns,
                    "billId=?",
                    selectionArgs,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            bindCursor(loader,data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        // Picks one of two routes: if the file already exists under saved_Bills it is shown and
        // opened through FileProvider, otherwise awsDownloadStatus decides between a download
        // button, a placeholder or showing the stored path.
        public void bindCursor(Loader<Cursor> loader, Cursor data) {

            int downloadStatus = 0;

            if (data != null){
                // Only the first row is read; filePath is rebuilt only when a cursor arrives.
                data.moveToFirst();
                downloadStatus = data.getInt(data.getColumnIndexOrThrow("awsDownloadStatus"));
                // The path is rebuilt from fileName in the directory the s3 loader writes to,
                // getExternalFilesDir(DIRECTORY_DOWNLOADS)/saved_Bills.
                filePath = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/saved_Bills/"+fileName;
            }

            // fileUri is a plain file Uri used to show an image in the ImageView and by the status
            // 5 branch below; openers in the exists branch use a FileProvider content Uri instead.
            fileUri = Uri.parse("file://"+filePath);
            final File savedFile = new File(filePath);

            fileNameView.setText(fileName);
            fileSizeView.setText(fileSize);

            // An existing file wins over the database status, so a file that is still on disk is
            // shown even if awsDownloadStatus is 0.
            if (savedFile.exists()){

                if (mimeType.equals("image/jpg") || mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/bmp")){
                    // ImageView skips setImageURI when the Uri equals the current one, so clearing
                    // it first makes the view decode the file again after a new download.
                    billImageView.setImageURI(null);
                    billImageView.setImageURI(fileUri);
                    billImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The authority string must match the FileProvider declared for this
                            // app, or getUriForFile throws; it also throws if the file lies
                            // outside the paths that provider shares.
                            Uri path = FileProvider.getUriForFile(getContext(),"com.alronia.billfreeMerchant.app.provider",savedFile);
                            Intent imageIntent = new Intent(Intent.ACTION_VIEW);
                            imageIntent.setDataAndType(path,mimeType);
                            // The grant lets the receiving viewer read the content Uri, which this
                            // app would otherwise not expose.
                            imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // resolveActivity returns null when no installed app handles the type,
                            // in which case startActivity would throw, so a toast is shown
                            // instead.
                            if (imageIntent.resolveActivity(getContext().getPackageManager()) != null){
                                startActivity(imageIntent);
                            }else {
                                Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }else {
                    billImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri path = FileProvider.getUriForFile(getContext(),"com.alronia.billfreeMerchant.app.provider",savedFile);
                            Intent docIntent = new Intent(Intent.ACTION_VIEW);
                            docIntent.setDataAndType(path,mimeType);
                            docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (docIntent.resolveActivity(getContext().getPackageManager()) != null){
                                startActivity(docIntent);
                            }else if (!TextUtils.isEmpty(fileExtension)){
                                if (fileExtension != null){
                                    String extension = fileExtension;
                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                                    String type = mime.getMimeTypeFromExtension(extension);
                                    docIntent.setDataAndType(path,type);
                                    docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if(docIntent.resolveActivity(getContext().getPackageManager()) != null){
                                        startActivity(docIntent);
                                    }
                                }else {
                                    Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // fileExtension must be set here, which needs the mimeType argument; the
                    // extension picks both a small icon beside the file name and a large icon in
                    // the preview, with empty_photo for anything not listed.
                    switch (fileExtension.toLowerCase()){
                        case "pdf" :
                            typeIcon = getContext().getResources().getDrawable(R.drawable.ic_pdf);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_pdf);
                            billImageView.setImageDrawable(fileIcon);

                            try {
                                // On API 21 and up the PDF icon is replaced by the bitmap
                                // AppUtils.loadBitmap builds from the file; an IOException leaves
                                // the PDF icon in place, and older devices always keep it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    Bitmap bitmap = AppUtils.loadBitmap(filePath);
                                    billImageView.setImageBitmap(bitmap);
                                }
                            } catch (IOException e) {

                            }
                            break;

                        case "doc" :
                        case "docx" :
                            typeIcon = getContext().getResources().getDrawable(R.drawable.ic_word);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_word);
                            billImageView.setImageDrawable(fileIcon);
                            break;

                        case "ppt" :
                        case "pptx" :
                            typeIcon = getContext().getResources().getDrawable(R.drawable.ic_ppt);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_ppt);
                            billImageView.setImageDrawable(fileIcon);
                            break;

                        case "xls" :
                        case "xlsx" :
                            typeIcon = getContext().getResources().getDrawable(R.drawable.ic_microsoft_excel);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_excel);
                            billImageView.setImageDrawable(fileIcon);
                            break;

                        case "txt" :
                            typeIcon = getContext().getResources().getDrawable(R.drawable.ic_txt);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_txt);
                            billImageView.setImageDrawable(fileIcon);
                            break;

                        default:
                            typeIcon = getContext().getResources().getDrawable(R.drawable.empty_photo);
                            typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                            fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                            fileIcon = getContext().getResources().getDrawable(R.drawable.empty_photo);
                            billImageView.setImageDrawable(fileIcon);
                    }
                }
            }else {
                // Reached only when the file is not on disk; a status not handled below leaves the
                // preview as it is.
                switch (downloadStatus){
                    // Status 0 is the only case that offers a download: a tap starts one if
                    // AppUtils reports a network, otherwise it shows a toast.
                    case 0 :
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        // The icon is looked up by its resource name at run time rather than
                        // through an R field.
                        int resId = getResources().getIdentifier("drawable/download_icon",null,getContext().getPackageName());
                        Drawable downloadIcon = getResources().getDrawable(resId);
                        billImageView.setImageDrawable(downloadIcon);
                        billImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppUtils.isNetworkAvailable(getContext())){
                                    startDownload();
                                }else {
                                    Toast.makeText(getContext(),"No internet connectivity",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    // Status 1 shows the same download icon as status 0 but sets no new click
                    // listener.
                    case 1 :
                        resId = getResources().getIdentifier("drawable/download_icon",null,getContext().getPackageName());
                        downloadIcon = getResources().getDrawable(resId);
                        billImageView.setImageDrawable(downloadIcon);
                        break;
                    case 5 :
                        // marked as downloaded in the database
                        if (filePath!=null && !filePath.equals("none") && !filePath.isEmpty()){
                            // The row says the file was saved, so the dialog from a download still
                            // in progress is closed before the preview is drawn.
                            if (progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }

                            // This branch mirrors the exists branch above but hands viewers the
                            // file Uri directly and adds no read grant.
                            if (mimeType.equals("image/jpg") || mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/bmp")){
                                billImageView.setImageURI(null);
                                Uri imageUri = Uri.parse(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/saved_Bills/"+fileName);
                                billImageView.setImageURI(imageUri);
                                billImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent imageIntent = new Intent(Intent.ACTION_VIEW);
                                        // fileUri was built from filePath in this same bind, so it
                                        // points at the same saved_Bills path as imageUri.
                                        imageIntent.setDataAndType(fileUri,mimeType);
                                        if (imageIntent.resolveActivity(getContext().getPackageManager()) != null){
                                            startActivity(imageIntent);
                                        }else {
                                            Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }else {
                                billImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent docIntent = new Intent(Intent.ACTION_VIEW);
                                        docIntent.setDataAndType(fileUri,mimeType);
                                        if (docIntent.resolveActivity(getContext().getPackageManager()) != null){
                                            startActivity(docIntent);
                                        }else if (!TextUtils.isEmpty(fileExtension)){
                                            if (fileExtension != null){
                                                String extension = fileExtension;
                                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                String type = mime.getMimeTypeFromExtension(extension);
                                                docIntent.setDataAndType(fileUri,type);
                                                if(docIntent.resolveActivity(getContext().getPackageManager()) != null){
                                                    startActivity(docIntent);
                                                }
                                            }else {
                                                Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                                            }
                                        }else {
                                            Toast.makeText(getContext(),"No app available",Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });
                                // The same extension table as in the exists branch picks the name
                                // icon and preview icon, again with empty_photo as the default.
                                switch (fileExtension.toLowerCase()){
                                    case "pdf" :
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.ic_pdf);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_pdf);
                                        billImageView.setImageDrawable(fileIcon);

                                        try {
                                            Bitmap bitmap = null;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                                bitmap = AppUtils.loadBitmap(filePath);
                                                billImageView.setImageBitmap(bitmap);
                                            }
                                        } catch (IOException e) {

                                        }
                                        break;

                                    case "doc" :
                                    case "docx" :
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.ic_word);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_word);
                                        billImageView.setImageDrawable(fileIcon);
                                        break;

                                    case "ppt" :
                                    case "pptx" :
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.ic_ppt);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_ppt);
                                        billImageView.setImageDrawable(fileIcon);
                                        break;

                                    case "xls" :
                                    case "xlsx" :
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.ic_microsoft_excel);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_excel);
                                        billImageView.setImageDrawable(fileIcon);
                                        break;

                                    case "txt" :
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.ic_txt);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.ic_file_txt);
                                        billImageView.setImageDrawable(fileIcon);
                                        break;

                                    default:
                                        typeIcon = getContext().getResources().getDrawable(R.drawable.empty_photo);
                                        typeIcon.setBounds(0,0,AppUtils.dpToPx(24),AppUtils.dpToPx(24));
                                        fileNameView.setCompoundDrawables(typeIcon,null,null,null);
                                        fileIcon = getContext().getResources().getDrawable(R.drawable.empty_photo);
                                        billImageView.setImageDrawable(fileIcon);
                                }
                            }
                        }else {
                            // A status 5 row whose filePath is null, empty or "none" gets the
                            // placeholder image and no click action.
                            resId = getResources().getIdentifier("drawable/empty_photo",null,getContext().getPackageName());
                            downloadIcon = getResources().getDrawable(resId);
                            billImageView.setImageDrawable(downloadIcon);
                        }
                        break;

                    // Status 8 shows the placeholder and a tap only reports that the file is not
                    // available.
                    case 8 :
                        resId = getResources().getIdentifier("drawable/empty_photo",null,getContext().getPackageName());
                        downloadIcon = getResources().getDrawable(resId);
                        billImageView.setImageDrawable(downloadIcon);
                        billImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(),"File not available",Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                }
            }
        }
    };

    /**
     * Both network loaders report to this one object, and handleResult tells their results apart
     * only by the JSON response code, so each must return a string whose code handleResult knows.
     */
    public LoaderManager.LoaderCallbacks<String> downloadCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, final Bundle args) {

            // The id chooses which loader is built; args is final so the second loader can read
            // the URL from it on its background thread.
            if (id == billFileLoaderId){
                return new AsyncTaskLoader<String>(getContext()) {
                    public String loadInBackgroundString() {
                        String response = null;
                        String fileApiUrl = "https://merchant-api.example/m-api/get-file-path";
                        HttpURLConnection urlConnection = null;

                        try {
                            // The request body is JSON naming the stored awsFilePath and carrying
                            // the session auth token; content_id is always sent as 0.
                            JSONObject postData = new JSONObject();
                            postData.put("type","download");
                            postData.put("file_type","bill");
                            postData.put("auth_token",SessionManager.getInstance(getContext()).getAuthToken());
                            postData.put("file_path",awsFilePath);
                            postData.put("content_id",0);

                            URL url = new URL(fileApiUrl);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestMethod("POST");
                            // The connect timeout is 60000 ms, that is 60 seconds.
                            urlConnection.setConnectTimeout(60000);
                            urlConnection.connect();

                            BufferedOutputStream out  = new BufferedOutputStream(urlConnection.getOutputStream());
                            out.write(postData.toString().getBytes());
                            out.flush();

                            StringBuilder result = new StringBuilder();

                            // Only HTTP 200 passes the server body through unchanged; HTTP 500 is
                            // turned into a response code of 201, which handleResult shows as a
                            // missing file, and any other status leaves response null.
                            int status = urlConnection.getResponseCode();
                            switch (status){
                                case HttpURLConnection.HTTP_OK :
                                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                    String line;

                                    while ((line = in.readLine())!= null){
                                        result.append(line+"\n");
                                    }
                                    in.close();
                                    response = result.toString();
                                    break;
                                case HttpURLConnection.HTTP_INTERNAL_ERROR :
                                    response = "{\"response\":" + 201 + "}"; // Internal server error
                            }

                        }catch (Exception e){

                        }finally {
                            // The connection is closed on every path, and an exception anywhere
                            // above returns null, which handleResult reports as a failure.
                            if (urlConnection != null){
                                urlConnection.disconnect();
                            }

                        }
                        return response;
                    }

                    // The result is cached before delivery so onStartLoading can replay it; a null
                    // result is cached as "in progress", which is not JSON, so a replay of it
                    // reaches handleResult and is dropped there.
                    public void deliverString(String data) {

                        if (data != null){
                            pendingResponse = data;
                        }else {
                            pendingResponse = "in progress";
                        }
                        super.deliverResult(data);
                    }

                    @Override
                    public void deliverResult(String data) {
                        deliverString(data);
                    }

                    @Override
                    public String loadInBackground() {
                        return loadInBackgroundString();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // A cached result is delivered again instead of sending a second request,
                        // for example when the fragment starts again with the loader still alive.
                        if (pendingResponse != null){
                            deliverString(pendingResponse);
                        }else {
                            forceLoad();
                        }

                    }
                };
            }else if (id == s3LoaderId){
                // The second loader fetches the URL returned with code 76 and writes it to
                // saved_Bills under fileName.
                return new AsyncTaskLoader<String>(getContext()) {
                    public String loadInBackgroundString() {
                        File file = null,directory = null;
                        // Success is reported with the same JSON shape as the API reply, so
                        // handleResult treats a finished download as code 200.
                        String response = "{\"response\":" + 200 + "}";

                        try {
                            URL url = new URL(args.getString("s3_file_url"));
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            urlConnection.setRequestMethod("GET");

                            // bindCursor and handleResult build the same directory, so all three
                            // must agree.
                            directory = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/saved_Bills");
                            directory.mkdirs();
                            file = new File(directory,fileName);
                            // The name must resolve inside saved_Bills: for example a fileName of
                            // "../x.pdf" has a canonical path outside the directory, so the
                            // IOException is caught and the loader returns null.
                            if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                                throw new IOException("Invalid file name");
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            InputStream inputStream = urlConnection.getInputStream();

                            byte[] buffer = new byte[4096];
                            int bufferLength = 0;

                            // The body is copied in 4096-byte chunks; the loop ends once read
                            // returns a value of 0 or less, and -1 marks the end of the stream.
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, bufferLength);
                            }

                            fileOutputStream.flush();
                            fileOutputStream.close();
                            inputStream.close();

                            // The response code and message are read after the copy but do not
                            // change the returned value, which depends only on whether the copy
                            // threw.
                            urlConnection.getResponseCode();
                            urlConnection.getResponseMessage();
                            urlConnection.disconnect();

                        } catch (Exception e) {
                            // A failed download reports null, not success.
                            response = null;
                        }
                        return response;
                    }

                    public void deliverString(String data) {

                        if (data != null){
                            downloadResult = data;
                        }else {
                            downloadResult = "in progress";
                        }
                        super.deliverResult(data);

                        // This loader's result is the end of a download, so the dialog is closed
                        // after the result is handed to handleResult, which does not close it on
                        // code 200.
                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void deliverResult(String data) {
                        deliverString(data);
                    }

                    @Override
                    public String loadInBackground() {
                        return loadInBackgroundString();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if (downloadResult != null){
                            deliverString(downloadResult);
                        }else {
                            forceLoad();
                        }

                    }
                };
            }

            // An id other than the two above gives no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Both loaders end here, so a code 200 from the API reply or from the finished second
            // loader both mark the bill as downloaded.
            handleResult(loader,data);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }

        // A null result, from a failed request, closes the progress dialog and says so. A
        // non-JSON result, or a code other than 200, 76 or 201, is ignored. After a 76 the
        // progress dialog stays up until the s3 loader delivers.
        public void handleResult(Loader<String> loader, String data){
            try {

                if (data == null){
                    if (progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getContext(),R.string.ResponseCannotProcessTryAgain,Toast.LENGTH_SHORT).show();
                }
                else {
                    JSONObject jsonObject = new JSONObject(data);
                    int responseCode = jsonObject.getInt("response");

                    switch (responseCode){
                        case 200 :
                            Toast.makeText(getContext(),"Bill downloaded.",Toast.LENGTH_SHORT).show();
                            ContentValues values = new ContentValues();
                            // The saved path must match the one the second loader writes and
                            // bindCursor rebuilds, otherwise the row and the file on disk would
                            // disagree.
                            values.put("billFile",getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/saved_Bills/"+fileName);
                            values.put("awsDownloadStatus",5);
                            values.put("billId",billId);
                            Uri uriWithId = new BillContract().getBillUri(billId);
                            // The row is updated through the bill's own Uri with status 5, the
                            // value bindCursor treats as downloaded.
                            getContext().getContentResolver().update(uriWithId,values,null,null);
                            break;

                        case 76 :
                            // server returned the file's download url
                            Bundle args = new Bundle();
                            args.putString("s3_file_url",jsonObject.getString("url"));

                            LoaderManager loaderManager = getLoaderManager();
                            Loader<String> s3Loader = loaderManager.getLoader(s3LoaderId);
                            // Clearing the cache makes the second loader's onStartLoading call
                            // forceLoad instead of replaying a previous download result.
                            downloadResult = null;
                            // As in startDownload, an existing loader is restarted so it uses the
                            // new URL in args instead of keeping its earlier result.
                            if (s3Loader == null){
                                loaderManager.initLoader(s3LoaderId,args,downloadCallbacks);
                            }else {
                                loaderManager.restartLoader(s3LoaderId,args,downloadCallbacks);
                            }
                            break;

                        case 201 :
                            if (progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            // Code 201 comes either from the server itself or from the first
                            // loader's HTTP 500 mapping, and both end the download with this
                            // message.
                            Toast.makeText(getContext(),"File not present on server.",Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

            } catch (JSONException e) {

            }

        }
    };
}

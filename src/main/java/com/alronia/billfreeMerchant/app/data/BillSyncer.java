/*
 * Converts JSON arrays of bills from the server into rows for the bill content provider, building
 * one ContentValues per element and inserting them all with a single bulkInsert. insertSyncedBills
 * reads records whose customer and file fields sit at the top level and stores them with billType
 * "1". insertPostedBills reads records whose details sit in a JSON string under post_data and
 * stores them with billType "0". Both check the app's external Downloads folder "saved_Bills" for
 * an already downloaded file, and this check decides the file path and download status. Errors are
 * caught for each element, so a malformed element still yields a row holding only the fields put
 * before the failure.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alronia.billfreeMerchant.app.DateFormats;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillSyncer {

    private Context context;

    private String defaultUserName = "temp user";

    public BillSyncer(Context context) {
        this.context = context;
    }

    public void insertSyncedBills(JSONArray data){
        ContentValues[] billValues = new ContentValues[data.length()];
        String storePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();//Download Directory
        // mkdir creates only the last folder and returns false if it already exists; the result is
        // not needed, because later code only checks whether files exist.
        File mediaStorageDir = new File(storePath + "/" + "saved_Bills");
        mediaStorageDir.mkdir();

        // Every slot of billValues is filled, even after a parse error, because the assignment
        // comes after the catch; the array length always equals data.length().
        for(int i=0;i<data.length();i++){

            ContentValues values = new ContentValues();

            try {
                JSONObject jsonObject= data.getJSONObject(i);


                // getString throws JSONException when a key is missing, which stops this element
                // at that point while keeping the fields already put.
                values.put("customerPhoneNumber",jsonObject.getString("user_phone"));

                values.put("billId",jsonObject.getString("id"));
                values.put("billType","1");

                values.put("userId", jsonObject.getString("user_id"));

                defaultUserName = jsonObject.getString("user_id");
                values.put("billAmount", jsonObject.getString("bill_amount"));

                values.put("billDate", jsonObject.getString("bill_date"));
                // starred is reset to 0 for each inserted row.
                values.put("starred",0);
                values.put("billDescription", jsonObject.getString("description"));
                values.put("customerName",jsonObject.getString("user_name"));

                JSONArray filesArray = jsonObject.getJSONArray("files");
                // Only the first file entry is used; any further entries are ignored.
                if (filesArray.length() != 0) {
                    JSONObject file = filesArray.getJSONObject(0);
                    String uniqueName = file.getString("unique_name");
                    // Only the part after the last 'µ' is kept: "aµreceipt.pdf" is stored as
                    // "receipt.pdf", and "aµbµc.pdf" as "c.pdf".
                    if(uniqueName.contains("µ"))
                        values.put("unique_name", uniqueName.substring(uniqueName.lastIndexOf('µ')+1));
                    else
                        values.put("unique_name", file.getString("unique_name") );
                    values.put("original_name", file.getString("file_name"));
                    values.put("billFileFormat", file.getString("file_extension"));
                    values.put("billMimeType", file.getString("mime_type"));
                    values.put("billFileSize", file.getString("size"));
                    values.put("awsAddress", file.getString("file_path"));
                    // A downloaded file is saved under the stored unique_name, after any 'µ'.
                    File internalPath = new File(mediaStorageDir, values.getAsString("unique_name"));
                    // A file already on disk gives status 5 and its full path. Otherwise
                    // upload_status decides: "n" gives status 8 and billFile "none", and "y" gives
                    // status 0 and billFile "pending". Any other value leaves both unset.
                    if (internalPath.exists()) {
                        values.put("awsDownloadStatus", 5);
                        values.put("awsAddress", file.getString("file_path"));
                        // Builds the path from the same trimmed name that internalPath checked.
                        if(uniqueName.contains("µ"))
                            values.put("billFile",mediaStorageDir.toString() + "/" + uniqueName.substring(uniqueName.lastIndexOf('µ')+1));
                        else
                            values.put("billFile", mediaStorageDir.toString() + "/" + file.getString("unique_name"));
                    } else {
                        if (file.getString("upload_status").equals("n")) {
                            values.put("awsDownloadStatus", 8);
                            values.put("billFile", "none");
                            values.put("awsAddress", file.getString("file_path"));
                        }
                        if (file.getString("upload_status").equals("y")) {
                            values.put("billFile", "pending");
                            values.put("awsDownloadStatus", 0);
                            values.put("awsAddress", file.getString("file_path"));
                        }
                    }

                } else {
                    // With no files, empty placeholders and status 8 are stored, the same status
                    // as a file that was not uploaded; original_name is left unset.
                    values.put("billFile", "none");
                    values.put("unique_name", "");
                    values.put("billFileFormat", "");
                    values.put("billMimeType", "");
                    values.put("awsAddress", "");
                    values.put("awsDownloadStatus", 8);
                    values.put("billFileSize", "");
                }
                Date tempDate;

                // The parsed date is not stored. A bill_date the server format rejects throws
                // ParseException, which is caught below after every field has already been put, so
                // the row is kept.
                tempDate = DateFormats.serverDateFormat.parse(jsonObject.getString("bill_date"));
                

            } catch (JSONException e) {

            }catch(ParseException err) {

            }
            billValues[i] = values;
        }
        // All rows go to the provider in one call; an empty input array yields an empty insert.
        context.getContentResolver().bulkInsert(BillContract.BillTable.contentUri,
                billValues);
    }

    /**
     * Differs from insertSyncedBills in where fields come from: the date is date_added, post_data
     * is a string parsed into its own JSONObject, userId comes from merchant_id, and file details
     * sit under files[0].BfContentRepository. unique_name is used as given, with no 'µ' trimming,
     * and customerName is not set.
     */
    public void insertPostedBills(JSONArray data){
        ContentValues[] billValues = new ContentValues[data.length()];
        String storePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();//Download Directory
        File mediaStorageDir = new File(storePath + "/" + "saved_Bills");
        mediaStorageDir.mkdir();
        for(int i=0;i<data.length();i++){

            ContentValues values = new ContentValues();

            try {
                JSONObject jsonObject= data.getJSONObject(i);
                values.put("customerPhoneNumber",jsonObject.getString("user_phone"));

                values.put("billId",jsonObject.getString("id"));
                values.put("billType","0");
                values.put("billDate", jsonObject.getString("date_added"));
                values.put("starred",0);
                String post_data = jsonObject.getString("post_data");
                JSONObject tempPostData = new JSONObject(post_data);
                Log.d("put table post data",tempPostData.toString());
                values.put("userId", tempPostData.getString("merchant_id"));
                values.put("billDescription", tempPostData.getString("description"));
                // getInt also accepts a numeric string, so the amount is stored as an integer
                // whichever form the server sends.
                values.put("billAmount", tempPostData.getInt("bill_amount"));
                JSONArray filesArray = tempPostData.getJSONArray("files");
                if (filesArray.length() != 0) {
                    JSONObject file = filesArray.getJSONObject(0);
                    Log.d("put table files",file.toString());
                    JSONObject bfContentRepository = file.getJSONObject("BfContentRepository");
                    Log.d("put table Bf repo",bfContentRepository.toString());
                    values.put("unique_name", bfContentRepository.getString("unique_name"));
                    values.put("billFileFormat", bfContentRepository.getString("file_extension"));
                    values.put("original_name", bfContentRepository.getString("file_name"));
                    values.put("billMimeType", bfContentRepository.getString("mime_type"));
                    values.put("billFileSize", bfContentRepository.getString("size"));
                    values.put("awsAddress", bfContentRepository.getString("file_path"));
                    File internalPath = new File(mediaStorageDir, bfContentRepository.getString("unique_name"));
                    if (internalPath.exists()) {
                        values.put("awsDownloadStatus", 5);
                        values.put("awsAddress", bfContentRepository.getString("file_path"));
                        values.put("billFile", mediaStorageDir.toString() + "/" + bfContentRepository.getString("unique_name"));
                    } else {
                        if (bfContentRepository.getString("upload_status").equals("n")) {
                            values.put("awsDownloadStatus", 8);
                            values.put("billFile", "none");
                            values.put("awsAddress", bfContentRepository.getString("file_path"));

                        }
                        if (bfContentRepository.getString("upload_status").equals("y")) {
                            values.put("billFile", "pending");
                            values.put("awsDownloadStatus",0);
                            values.put("awsAddress", bfContentRepository.getString("file_path"));
                        }
                    }

                } else {
                    values.put("billFile", "none");
                    values.put("unique_name", "");
                    values.put("billFileFormat", "");
                    values.put("billMimeType", "");
                    values.put("awsAddress", "");
                    values.put("awsDownloadStatus", 8);
                    values.put("billFileSize", "");
                }
                Date tempDate;

                tempDate = DateFormats.serverDateFormat.parse(jsonObject.getString("date_added"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception err){

            }
            billValues[i] = values;
        }
        context.getContentResolver().bulkInsert(BillContract.BillTable.contentUri,
                billValues);
    }
}

/*
 * Turns a user JSON object into a userTable row, inserts it through the content resolver and shows
 * a toast reporting the result.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alronia.billfreeMerchant.app.data.BillContract.UserTable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSaver {
    Context context;


    public UserSaver(Context con){
        this.context=con;
    }
    /**
     * Every key is read with getString or getLong, which throw JSONException when the key is
     * missing, so one absent field aborts the save before any insert. The row reaches userTable
     * through the provider's insert, and a non-null returned URI shows a welcome naming the first
     * name.
     */
    public void saveUser(JSONObject userObject) throws JSONException  {

    ContentValues contentValues= new ContentValues();
        // Add the object according to the content Values
        contentValues.put(UserTable.USER_SERIAL_ID,userObject.getLong("id"));
        contentValues.put(UserTable.USER_FIRST_NAME,userObject.getString("user_fname"));
        contentValues.put(UserTable.USER_LAST_NAME,userObject.getString("user_lname"));


        contentValues.put(UserTable.USER_EMAIL,userObject.getString("user_email"));
        contentValues.put(UserTable.USER_TOKEN,userObject.getString("token"));
        contentValues.put(UserTable.USER_PHONE_COLUMN,userObject.getString("user_phone"));
        contentValues.put(UserTable.USER_SUMMARY_COLUMN,userObject.getString("user_summary"));
        contentValues.put(UserTable.USER_DISPLAY_PIC_COLUMN,userObject.getString("user_profile_image"));

        contentValues.put(UserTable.USER_EMAIL_VERIFIED_COLUMN,userObject.getString("user_email_verified"));
        contentValues.put(UserTable.USER_PHONE_VERIFIED_COLUMN,userObject.getString("user_phone_verified"));

        contentValues.put(UserTable.DATE_ADDED_COLUMN,userObject.getString("date_added"));
        contentValues.put(UserTable.DATE_UPDATED_COLUMN,userObject.getString("date_updated"));
        contentValues.put(UserTable.USER_STATUS_COLUMN,userObject.getString("status"));

        Uri uri = context.getContentResolver().insert(BillContract.UserTable.contentUri, contentValues);



        if(uri!=null){
            Toast.makeText(context,"Welcome, "+userObject.getString("user_fname")+"!",Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context,"Login Unsuccessful",Toast.LENGTH_SHORT).show();
        }
    }

}
